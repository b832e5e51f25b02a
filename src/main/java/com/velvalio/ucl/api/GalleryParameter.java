/*
 * Holds a parameter whose value is the text of one item from a VelvalioAdapter and shows it as an
 * Android Gallery. getAndroidField takes the label container from Parameter, then adds either a
 * gallery with the current value preselected or a grey "No item found" text when there is no
 * adapter. After the user picks an item, setValue(View) reads the selection back into the string
 * value, which getStringValue and isValid then use.
 */
package com.velvalio.ucl.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.host.VelvalioActivity;

public class GalleryParameter extends Parameter {
	private String value;
	private VelvalioAdapter adapter;
	private String defaultValue;

	public GalleryParameter(VelvalioAdapter imageAdapter,boolean mandatory) {
		super(Parameter.TYPE_GALLERY,mandatory);
		this.adapter = imageAdapter;
	}

	@Override
	public String getStringValue() {
		return this.value;
	}

	@Override
	protected String getInvalidValue() {
		return " -1";
	}

	@Override
	protected String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public View getAndroidField(Context context,String label) {
		LinearLayout cont = (LinearLayout) super.getAndroidField(context,label);
		Gallery g = new Gallery(context);
		if(adapter != null){
			g.setAdapter(adapter);
			// Preselects the item that matches the current value; getLayoutIndex gives -1 when no
			// item matches.
			g.setSelection(this.getLayoutIndex());
			g.setBackgroundResource(R.drawable.gallery_background);
			g.setSpacing(3);
			g.setTag(label);
			cont.addView(g);
		}
		else{
			TextView tv = new TextView(context);
			tv.setText("No item found");
			tv.setBackgroundColor(Color.argb(255, 230, 230, 230));
			cont.addView(tv);
		}
		return cont;
	}
	
	/**
	 * Finds the value by a linear, case-insensitive scan of each item's toString. For items
	 * "a","B","c" and value "b" it returns 1, and for "x" it runs past the end and returns -1. It
	 * needs a non-null adapter and is only called from the branch that checks this.
	 */
	private int getLayoutIndex(){
		int index = 0;
		while (index < this.adapter.getCount() && !this.adapter.getItem(index).toString().equalsIgnoreCase(this.value)) {
			++index;
		}
		if (this.adapter.getCount() <= index) {
			return -1;
		}
		return index;
	}

	@Override
	public void setValue(View v) {
		// Takes the Gallery built by getAndroidField; if nothing is selected, getSelectedItem
		// gives null and toString throws.
		this.value = ((Gallery)v).getSelectedItem().toString();
		VelvalioActivity.debug("JUST MAKING SURE IT LOOKS LIKE IT SHOULD: "+this.value);
	}

	public SpinnerAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(VelvalioAdapter adapter) {
		this.adapter = adapter;
	}

}
