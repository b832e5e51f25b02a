/*
 * Holds a true/false setting whose constructor value is also kept as its default, converts it to
 * and from strings, and shows it as a CheckBox whose checked state is read back through
 * setValue(View).
 */
package com.velvalio.ucl.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

public class BooleanParameter extends Parameter {
	boolean value;
	boolean defaultValue;
	
	public BooleanParameter(boolean value, boolean mandatory) {
		super(TYPE_BOOLEAN, mandatory);
		this.value = value;
		this.defaultValue = value;
	}
	
	public String getStringValue() {
		return  String.valueOf(value);
	}
	
	public boolean getBooleanValue() {
		return  value;
	}
	
	public void setValue(String value) {
		// Boolean.valueOf(String) yields true only for "true" in any letter case; null, "" or
		// "yes" all give false.
		this.value = Boolean.valueOf(value);
	}
	
	public void setValue(boolean value) {
		this.value = value;
	}
	
	public View getAndroidField(Context ctx, String label) {
		CheckBox cb = new CheckBox(ctx);
		cb.setText(label);
		cb.setTag(label);
		cb.setTextColor(Color.argb(0xff, 0x16, 0x2d, 0x50));
		// The box starts from the current value, not from the default.
		cb.setChecked(getBooleanValue());

		return cb;
	}

	@Override
	protected String getInvalidValue() {
		return null;
	}

	@Override
	protected String getDefaultValue() {
		// Stays at the constructor value even after setValue changes value.
		return String.valueOf(defaultValue);
	}

	@Override
	public void setValue(View view) {
		// The view must be a CheckBox, such as the one built by getAndroidField, or the cast
		// throws ClassCastException.
		if (((CheckBox)view).isChecked())
			value = true;
		else
			value = false;
	}
}
