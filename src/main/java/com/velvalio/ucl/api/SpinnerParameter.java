/*
 * Holds a spinner-backed setting whose value is either the selected item's text or, in id mode,
 * the item's numeric id kept as a decimal string. Items come from a string array or from a
 * VelvalioAdapter, and an array is turned into an adapter the first time the Android view is
 * built. getAndroidField builds the Spinner and preselects the stored value, and setValue(View)
 * reads the selection back. storedValueIsId must not change between those two calls.
 */
package com.velvalio.ucl.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvalio.ucl.R;

public class SpinnerParameter extends Parameter {
	/**
	 * When true, value holds an id string that getId parses. When false, value holds item text,
	 * and getId looks ids up through the adapter.
	 */
	boolean storedValueIsId;
	VelvalioAdapter adapter;
	String value;
	String defaultValue;
	String[] items;
	
	
	public SpinnerParameter(boolean isMandatory, String... items) {
		super(TYPE_SPINNER, isMandatory);
		storedValueIsId = false;
		adapter = null;
		this.items = items;
		if(items != null && items.length > 0) {
			// The first item becomes both the current and the default value; for example, items
			// "A", "B" give value "A".
			value = items[0];
			defaultValue = value;
		} else {
			value = null;
			defaultValue = null;
		}
	}
	
	
	public SpinnerParameter(VelvalioAdapter adapter, boolean isMandatory) {
		super(TYPE_SPINNER, isMandatory);
		this.adapter = adapter;
		storedValueIsId = false;
		if(adapter.getCount() > 0) {
			// Item values are cast to String, so the adapter must hold string values.
			value = (String)adapter.getItemValue(0);
			defaultValue = value;
		} else {
			value = null;
			defaultValue = null;
		}
	}
	

	@Override
	public String getStringValue() {
		return value;
	}
	
	/**
	 * In id mode this parses value, and a non-numeric or null value throws NumberFormatException.
	 * In text mode it scans the adapter for the first item whose value equals value and returns
	 * that item's id. With no adapter or no match, it returns -1.
	 */
	public long getId() {
		if(storedValueIsId) {
			return Long.valueOf(value);
		} else {
			if (adapter != null) {
				for(int i=0; i<adapter.getCount(); i++) {
					if(adapter.getItemValue(i).equals(value)) {
						return adapter.getItemId(i);
					}
				}
			}
		}
		
		// Not found
		return -1;
	}
	
	/**
	 * Switches to id mode. For example, setId(42) stores "42", and getId then returns 42 without
	 * consulting the adapter.
	 */
	public void setId(long id) {
		value = String.valueOf(id);
		storedValueIsId = true;
	}
	
	/**
	 * A null value becomes "-1", which getId then reports as not found. Only the id mode turns an
	 * item's text into its id.
	 */
	public void setStoreId(boolean isId) {
		if(value == null) {
			value = "-1";
			defaultValue = value;
		} else if(isId && adapter != null) {
			// Maps the text to its adapter position and then to that row's id; for example, "B" at
			// position 1 becomes that row's id. defaultValue follows, so it also stays in id form.
			value = String.valueOf(adapter.getItemId(adapter.getPositionFromValue(value)));
			defaultValue = value;
		}
		// Turning id mode off leaves an existing id string in value unchanged.
		storedValueIsId = isId;
	}
	
	
	@Override
	protected String getInvalidValue() {
		return "";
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
	public View getAndroidField(Context ctx, String label) {
		// Configure adapter
		if(adapter == null) {
			// The adapter is built only on the first call, because the array constructor has no
			// Context; later calls reuse the same adapter.
			adapter = new VelvalioAdapter(ctx, R.layout.spinner_item);
			if(items != null && items.length > 0) {
				for(String item: items) {
					adapter.add(item);
				}
			}
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// The base class supplies a LinearLayout, and the spinner or the no-data view is appended
		// to it.
		LinearLayout container = (LinearLayout) super.getAndroidField(ctx, label);
		
		// Configure views
		if (adapter.getCount() > 0) {
			Spinner sp = new Spinner(ctx);
			sp.setPrompt("Select");
			sp.setAdapter(adapter);
			sp.setTag(label);
			// In id mode the stored string is parsed and matched by id. Otherwise it is matched by
			// text, including a null value.
			if (storedValueIsId && value != null) {
				sp.setSelection(adapter.getPositionFromId(Long.valueOf(value)));
			} else {
				sp.setSelection(adapter.getPositionFromValue(value));
			}
			container.addView(sp);
		} else if (getNoDataView() != null){
			container.addView(getNoDataView());
		} else {
			TextView noParamTxt = new TextView(ctx);
			noParamTxt.setText("No data available");
			noParamTxt.setTextColor(Color.BLACK);
			noParamTxt.setGravity(Gravity.CENTER_HORIZONTAL);
			container.addView(noParamTxt);
		}
		
		return container;
	}
	
	
	@Override
	public void setValue(View view) {
		// When the spinner has no child views, the current value is kept unchanged.
		if(((Spinner)view).getChildCount() >= 1) {			
			if(storedValueIsId) {
				// Id mode stores the selected row's id, for example "7", while text mode stores
				// the selected item's toString.
				value = String.valueOf(((Spinner)view).getSelectedItemId());
			} else {
				value = ((Spinner)view).getSelectedItem().toString();
			}
		}
		
	}
	
	/**
	 * Replaces the adapter without recomputing value or defaultValue.
	 */
	public void setAdapter(VelvalioAdapter adapter) {
		this.adapter = adapter;
	}
	
	public VelvalioAdapter getAdapter() {
		return adapter;
	}
}
