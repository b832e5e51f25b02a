package com.velvalio.ucl.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * One row of a VelvalioAdapter: an id, a value (a String, a PluginResource or a View), two more
 * texts and an icon. Its text is the value's text; a View value is named by its tag. Only the id and
 * the texts cross a Parcel.
 */
public class AdapterItem implements Parcelable {
	private long id;
	private Object value;
	private String text2;
	private String text3;
	private PluginResource icon;

	public AdapterItem(long id, Object value, String text2, String text3, PluginResource icon) {
		this.id = id;
		this.value = value;
		this.text2 = text2;
		this.text3 = text3;
		this.icon = icon;
	}

	public long getId() { return id; }

	public Object getValue() { return value; }

	public String getText2() { return text2; }

	public String getText3() { return text3; }

	public PluginResource getIcon() { return icon; }

	public String toString() {
		return String.valueOf(value instanceof View ? ((View) value).getTag() : value);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(toString());
		dest.writeString(text2);
		dest.writeString(text3);
	}

	public static final Parcelable.Creator<AdapterItem> CREATOR = new Parcelable.Creator<AdapterItem>() {
		public AdapterItem createFromParcel(Parcel in) {
			return new AdapterItem(in.readLong(), in.readString(), in.readString(), in.readString(), null);
		}

		public AdapterItem[] newArray(int size) {
			return new AdapterItem[size];
		}
	};
}
