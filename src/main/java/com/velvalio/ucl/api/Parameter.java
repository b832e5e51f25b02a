/*
 * Forms the common base for typed form parameters: flags, label and description, a shared
 * label-and-container view, and validity against a per-subclass invalid value. The TYPE_ constants
 * pick the subclass and also tag the parcel. writeToParcel writes the type first and then fields
 * in a per-type order, and CREATOR reads the type and must read those fields back in exactly that
 * order, or every later read in the parcel shifts. Subclasses supply the value handling through
 * the abstract methods.
 */
package com.velvalio.ucl.api;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class Parameter implements Parcelable{
	public static final int TYPE_SPINNER = 2;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_BOOLEAN = 3;
	public static final int TYPE_GALLERY = 4;
	public static final int TYPE_BROWSER = 5;
	
	private boolean mandatory;
	private boolean hidden;
	private int type;
	private String label;
	private String description;
	private View noDataView;
	
	Parameter(int type, boolean mandatory){
		this.mandatory = mandatory;
		this.hidden = false;
		this.noDataView = null;
		this.type = type;
	}
	
	public abstract String getStringValue();
	public abstract void setValue(String value);
	public abstract void setValue(View v);
	protected abstract String getInvalidValue();
	protected abstract String getDefaultValue();
	/**
	 * Sets the value through setValue(String), so each subclass parses its default in the same way
	 * as any other string value.
	 */
	public void resetToDefaultValue(){this.setValue(this.getDefaultValue());}
	
	public void setHidden(boolean hidden){this.hidden = hidden;}
	public boolean isHidden(){return this.hidden;}
	
	public boolean isMandatory(){return this.mandatory;}
	
	public String getLabel() {return label;}
	public void setLabel(String label) {this.label = label;}

	public String getDescription() {return description;}
	public int getType(){return this.type;}
	public void setDescription(String description) {this.description = description;}
	
	public String toString(){return this.getStringValue();}

	/**
	 * Builds a full-width vertical container tagged label+"_container", holding only the label
	 * text; subclasses call this and then append their own input view below the label.
	 */
	public View getAndroidField(Context context,String label){
		LinearLayout cont = new LinearLayout(context);
		cont.setTag(label+"_container");
		cont.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		cont.setLayoutParams(lp);
		TextView tvLabel = new TextView(context);
		tvLabel.setText(label);
		tvLabel.setTextColor(Color.argb(255, 22, 45, 80));
		cont.addView(tvLabel);
		return cont;
	}

	/**
	 * Only a mandatory parameter with a non-null value can fail, when its string equals
	 * getInvalidValue exactly. An optional parameter, or one whose value is null, always counts as
	 * valid. For example, a mandatory GalleryParameter holding " -1" is invalid, while "-1"
	 * without the space is valid.
	 */
	public boolean isValid() {
		boolean valid = true;
		if(this.isMandatory() && this.getStringValue() != null){
			valid = !this.getStringValue().equals(this.getInvalidValue());
		}
		return valid;
	}
	

	// Implementing the Parcelable
	public static final Parcelable.Creator<Parameter> CREATOR 
				= new Parcelable.Creator<Parameter>(){
		public Parameter createFromParcel(Parcel in){
			Parameter param = null;
			boolean checked;
			// The first int is the type written by writeToParcel; an unknown type falls to the
			// default case and the result is null.
			switch(in.readInt()){
				case TYPE_BOOLEAN:
					checked = (in.readByte() == 0x01);
					boolean mandBool = (in.readByte() == 0x01);
					param = new BooleanParameter(checked,mandBool); 
					break;
				case TYPE_BROWSER:
					IBinder pluginBinder[] = new IBinder[1];
					// The flag byte shows whether a binder array follows; with 0x00,
					// pluginBinder[0] stays null and is passed as-is to asInterface.
					if(in.readByte() == 0x01){
						in.readBinderArray(pluginBinder);
					}
					String browsablePath = in.readString();
					boolean mandatory = (in.readByte() == 0x01);
					param = new BrowserParameter(BrowsableAPI.Stub.asInterface(pluginBinder[0]),browsablePath,mandatory);
					break;
				case TYPE_GALLERY:
					// Consumes the mandatory byte so the stream stays aligned; the rebuilt gallery
					// parameter gets no adapter and mandatory false.
					in.readByte();
					param = new GalleryParameter(null, false);
					break;
				case TYPE_SPINNER:
					boolean mand = (in.readByte() == 0x01);
					String value = in.readString();
					// The length is read first so the array can be sized before readStringArray,
					// which fills an array of matching length. The value is applied after
					// construction through setValue.
					int length = in.readInt();
					String items[] = new String[length];
					in.readStringArray(items);
					param = new SpinnerParameter(mand, items);
					param.setValue(value);
					break;
				case TYPE_TEXT:
					value = in.readString();
					mand = (in.readByte() == 0x01);
					int textType = in.readInt();
					param = new TextParameter(value,mand,textType);
					break;
				default:
					param = null;
					break;
			}
			return param;
		}
		

		public Parameter[] newArray(int size){
			return new Parameter[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Each case here mirrors one case in createFromParcel; the casts rely on type matching the
	 * real subclass. Writes nothing after the type for a value with no case.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		switch(this.type){
		case Parameter.TYPE_BROWSER:
			BrowsableAPI bapi = ((BrowserParameter)this).getBrowsable();
			if(bapi != null){
				dest.writeByte((byte) 0x01);
				dest.writeBinderArray(new IBinder[]{bapi.asBinder()});
			}
			else{
				dest.writeByte((byte) 0x00);
			}
				dest.writeString(this.getStringValue());
				dest.writeByte((byte) (mandatory?0x01:0x00));
				break;
		case Parameter.TYPE_BOOLEAN:
			dest.writeByte((byte) (((BooleanParameter)this).getBooleanValue()?0x01:0x00));
			dest.writeByte((byte) (mandatory?0x01:0x00));
			break;
		case Parameter.TYPE_GALLERY:
			dest.writeByte((byte) (mandatory?0x01:0x00));
			break;
		case Parameter.TYPE_SPINNER:
			dest.writeByte((byte) (mandatory?0x01:0x00));
			dest.writeString(this.getStringValue());
			dest.writeInt(((SpinnerParameter)this).items.length);
			dest.writeStringArray(((SpinnerParameter)this).items);
			break;
		case Parameter.TYPE_TEXT:
			dest.writeString(this.getStringValue());
			dest.writeByte((byte) (mandatory?0x01:0x00));
			dest.writeInt(((TextParameter)this).type);
			break;
		}
	}
	
	public void setNoDataView(View v){
		this.noDataView = v;
	}
	
	public View getNoDataView(){return this.noDataView;}

}
