/*
 * Stores a selected path or item as its string value and edits it through a button that opens a
 * browser dialog. The dialog browses through a BrowsableAPI, using a LocalFilePicker when none was
 * given, and on a selection stores getLastSelectedItem, updates the button text and closes; its
 * "Clear value" button resets the value to "".
 */
package com.velvalio.ucl.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvalio.ucl.host.VelvalioActivity;
import com.velvalio.ucl.plugin.LocalFilePicker;
import com.velvalio.ucl.plugin.Profile;
import com.velvalio.ucl.widget.BrowserView;

public class BrowserParameter extends Parameter {
	BrowsableAPI browsable;
	String value;

	public BrowserParameter(BrowsableAPI listhandler, boolean mandatory) {
		// An empty starting value makes the button show "Select".
		this(listhandler, "", mandatory);
	}

	public BrowserParameter(BrowsableAPI listhandler, String currentDir, boolean mandatory) {
		super(TYPE_BROWSER, mandatory);
		this.value = currentDir;
		this.browsable = listhandler;
		setLabel("Select");
	}

	public String getStringValue() {
		return  value;
	}
	
	@Override
	protected String getDefaultValue() {
		return null;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setValue(View view) {
	}

	@Override
	protected String getInvalidValue() {
		return null;
	}

	protected BrowsableAPI getBrowsable() {
		return browsable;
	}
	
	public View getAndroidField(final Context ctx, String label) {
		// The base field is cast to a LinearLayout, so the base getAndroidField must return one
		// for this to work.
		final LinearLayout ll = (LinearLayout)super.getAndroidField(ctx, label);
		final Button b = new Button(ctx);
		
		// An empty or null value shows "Select" instead of a blank button.
		if(value == null || value.equals(""))
			b.setText("Select");
		else
			b.setText(value);
		
		b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker is created on first click and stored in the field, so later clicks
				// reuse it.
				if(browsable == null)
					browsable = new LocalFilePicker();
				
				BrowserView bv = new BrowserView(ctx, browsable);
				
				final Dialog d = VelvalioActivity.showBasicDialogNoScroll(ctx, bv, getLabel(), "Close", "Clear value", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing stores "" rather than null, so getStringValue then returns an
						// empty string.
						setValue("");
						b.setText("Select");
					}
				});
				
				bv.setOnItemSelectedCallback(new BrowserView.Callback() {
	 					@Override
	 					public void execute(String item) {
	 						try {
	 							Profile.debug("item: " +item+" - "+browsable.getLastSelectedItem());
	 							// The stored value comes from getLastSelectedItem, not from the
	 							// item passed to the callback. On RemoteException the old value
	 							// stays and the dialog stays open.
	 							setValue(browsable.getLastSelectedItem());
	 						} catch (RemoteException e) {
	 							e.printStackTrace();
	 							return;
	 						}
	 						
	 						// Reached only after a successful read, so the button shows the newly
	 						// stored value.
	 						b.setText(value);
	 						VelvalioActivity.infoMessage(ctx, value+"   selected");
	 						d.dismiss();
	 					}
	 				});
			}
		});

		ll.addView(b);
		return ll;
	}
}
