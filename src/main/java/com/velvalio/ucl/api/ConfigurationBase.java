/*
 * Keeps named Parameters in insertion order along with a numeric id, and carries both across
 * processes as a Parcelable. writeToParcel writes the id, the entry count, then each name and
 * parameter in iteration order, and CREATOR reads them back in that same order into a new
 * instance.
 */
package com.velvalio.ucl.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

public class ConfigurationBase extends LinkedHashMap<String, Parameter> implements Parcelable{
	private static final long serialVersionUID = 1L;
	/**
	 * -1 stands for an id that was never set.
	 */
	private long id = -1L;

	public ConfigurationBase(){
		super();
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	public long getId(){
		return id;
	}
	
	public int describeContents() { return 0; }
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeInt(size());
		// LinkedHashMap iteration follows insertion order, so the rebuilt map keeps the original
		// entry order.
		for(String s : keySet()){
			dest.writeString(s);
			dest.writeParcelable(get(s), 0);
		}
	}
	
	public static final Parcelable.Creator<ConfigurationBase> CREATOR
	= new Parcelable.Creator<ConfigurationBase>(){
		public ConfigurationBase createFromParcel(Parcel in){
			ConfigurationBase conf = new ConfigurationBase();
			conf.setId(in.readLong());
			
			int size = in.readInt();
			
			
			for(int i=0; i<size; i++){
				String name = in.readString();
				// Parameter's class loader is passed so readParcelable can find the concrete
				// Parameter subclasses.
				conf.put(name, in.readParcelable(Parameter.class.getClassLoader()));
			}
			return conf;
		}
		
		public ConfigurationBase[] newArray(int size){
			return null;
		}
	};
	
	LinkedHashMap <String, Parameter> getHashMap(){ return this; }
}
