/*
 * Base activity that loads the control set named by an intent extra and offers static dialog,
 * message and logging helpers. Without the extra it builds a new, unsaved control set with id -1;
 * a negative extra closes the activity with an error. onPause unbinds that set's targets. The
 * dialog helpers wrap content in a ScrollView and limit the width to 480 pixels. showEditDialog
 * runs a Configuration's form check before saving it.
 */
package com.velvalio.ucl.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class VelvalioActivity extends Activity {

    /**
     * Intent extra key holding the id of the control set to open.
     */
    protected static final String CONTROL_SET_ID = "controlSetId";

	protected ControlSet controlSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays -1 when the extra is absent, and ControlSet skips loading for negative ids, so a
		// new set is built.
		long controlSetId = -1;
		Intent intent = getIntent();
		if (intent.hasExtra(CONTROL_SET_ID)) {
			controlSetId = intent.getExtras().getLong(CONTROL_SET_ID);
			if (controlSetId < 0) {
				// finish only schedules closing; controlSet stays null here, which onPause checks
				// for.
				finish();
				VelvalioActivity.errorMessage(this, "Invalid Control Set ID");			
				return;
			}
		}
		controlSet = new ControlSet(this, controlSetId);
	}

	public void showEditDialog(final String title, Configuration conf) {
		VelvalioActivity.showEditDialog(this, title, conf);
	}

	/**
	 * The scroll view takes the full display height and a width capped at 480. A null form shows
	 * no dialog. Both buttons share one listener; only the positive button acts.
	 */
	public static void showEditDialog(final Context ctx, final String title, final Configuration conf) {
		int height = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight(); //To make the dialog take all the screen heigth				
		int width = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		if (width > 480) width = 480;

		ScrollView sv = new ScrollView(ctx);
		View ll = conf.getEditForm(ctx);
		if (ll != null) {
			sv.addView(ll);
			sv.setFillViewport(true);
			sv.setMinimumHeight(height);
			sv.setMinimumWidth(width);

			DialogInterface.OnClickListener click = new AlertDialog.OnClickListener() {				

				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						try {
							// checkForm returns the name of a field that is not set, or null when
							// the form passes.
							String failedCheck = conf.checkForm();
							if (failedCheck != null) {
								VelvalioActivity.errorMessage(ctx, "The field " + failedCheck + " has to be set");									
							} else {
								// Only exceptions thrown before save returns are caught here;
								// ControlSet.save reports later results itself.
								conf.save();
							}
						} catch (Exception e) {
							VelvalioActivity.errorMessage(ctx, "A problem occured during saving:\n\n" + e.getMessage());
							e.printStackTrace();
						}
					}  
				}
			}; 
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			builder.setTitle(title);
			builder.setView(sv);
			builder.setNegativeButton("Cancel", click);
			builder.setPositiveButton("Save", click);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	public Dialog showBasicDialog(View v,String title,String negBtnCaption, String posBtnCaption,DialogInterface.OnClickListener onYes){
		return VelvalioActivity.showBasicDialog(this, v, title, negBtnCaption, posBtnCaption, onYes);
	}

	public static Dialog showBasicDialog(Context ctx, View v,String title,String negBtnCaption, String posBtnCaption,DialogInterface.OnClickListener onYes){
		ScrollView sv = new ScrollView(ctx);
		sv.addView(v);
		//Workaround to enable scrollable content: 
		// - the actual view to be presented must be added to an external view...
		return showBasicDialogNoScroll(ctx, sv, title, negBtnCaption, posBtnCaption, onYes);
	}

	/**
	 * Omits any button whose caption is null. The negative button has no listener, so it only
	 * dismisses. The width is applied after show by copying the window's current attributes and
	 * changing only the width.
	 */
	public static Dialog showBasicDialogNoScroll(Context ctx, View v,String title,String negBtnCaption, String posBtnCaption,DialogInterface.OnClickListener onYes){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);		
		int width = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		if (width > 480) width = 480;
		if (negBtnCaption != null) {
			builder.setNegativeButton(negBtnCaption, null);
		}
		if (posBtnCaption != null) {
			builder.setPositiveButton(posBtnCaption, onYes);
		}
		v.setPadding(5, 5, 5, 5);
		builder.setView(v);
		AlertDialog dialog = builder.create();
		dialog.show();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = width;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	public static void showYesNoDialog(Context ctx, String message, DialogInterface.OnClickListener onYes) {
		TextView tv = new TextView(ctx);
		tv.setText(message);
		tv.setPadding(5, 5, 5, 5);
		tv.setTextSize(20);
		// onYes runs only for Yes; No just dismisses.
		showBasicDialog(ctx, tv, "Confirmation", "No", "Yes", onYes);		
	}

	public static void errorMessage(Context ctx, String msg) {
		simpleMessage(ctx, "Error", msg);
	}
	
	/**
	 * Renders msg as HTML with clickable links and a single Dismiss button that has no listener,
	 * then logs it as an error.
	 */
	public static void htmlErrorMessage(Context ctx, String msg) {
		TextView tv = new TextView(ctx);
		tv.setPadding(5, 5, 5, 5);
		tv.setText(Html.fromHtml(msg));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		showBasicDialog(ctx, tv, "Error", null, "Dismiss", null);		
		Log.e("Velvalio error --> ", msg);
	}	

	/**
	 * Same as htmlErrorMessage, but onclick runs when Dismiss is pressed.
	 */
	public static void errorMessage(Context ctx, String msg, DialogInterface.OnClickListener onclick) {
		TextView tv = new TextView(ctx);
		tv.setPadding(5, 5, 5, 5);
		tv.setText(Html.fromHtml(msg));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		showBasicDialog(ctx, tv, "Error", null, "Dismiss", onclick);
		Log.e("Velvalio error --> ", msg);
	}	
	
	public static void infoMessage(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		Log.i("Hocolib Info --> ", msg);
	}	

	public static void simpleMessage(Context ctx, String title, String msg) {
		TextView tv = new TextView(ctx);
		tv.setText(msg);
		tv.setPadding(5, 5, 5, 5);		
		// Only a negative Dismiss button is shown, so closing runs no listener.
		showBasicDialog(ctx, tv, title, "Dismiss", null, null);		
		Log.i("Hocolib Info --> ", msg);
	}	

	public static void debug(String msg) {
		// A null message is logged as the text "null" so Log.d always gets a string.
		Log.d("Velvalio Debug --> ", msg==null?"null":msg);
	}

	protected void onDestroy() {
		// Drops the reference so onPause and later code see no control set.
		controlSet = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Null when onCreate ended early on an invalid id.
		if (controlSet != null) {
			controlSet.unbindTargets();
		}
	}


	/**
	 * Puts newView at original's index in the same parent, using original's layout params; does
	 * nothing if either is null. original must already have a parent.
	 */
	public static void switchViews(View original, View newView) {
		if ((original != null) && (newView != null)) {
			ViewGroup parent = (ViewGroup)original.getParent();
			int idx = parent.indexOfChild(original);
			parent.removeView(original);
			parent.addView(newView, idx, original.getLayoutParams());
		}
	}
}
