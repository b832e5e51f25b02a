/*
 * Holds the targets that belong to one control set, keyed by target id, and builds the Android
 * views used to list, add, configure and delete them. The constructor loads each target child of
 * the control set. getAdapter turns the map into list rows. A target being created waits in
 * newTarget until saveNewTarget stores it under the control set and moves it into the map. A
 * pending target that is replaced is unbound first. Role changes and deletions update the control
 * set's browsable and playable target ids, then rebuild the list adapter and the keymap edit form
 * so both show the new state.
 */
package com.velvalio.ucl.host;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.api.PluginResource;
import com.velvalio.ucl.plugin.LocalFilePicker;
import com.velvalio.ucl.widget.BrowserView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TargetList extends Configuration {
	private static final long serialVersionUID = 1L;
	/**
	 * Control set whose targets are listed here. Its id is the parent id used for saving, and its
	 * browsable and playable ids mark the default targets.
	 */
	ControlSet controlset = null;
	/**
	 * Keys are target ids. The constructor fills it, saveNewTarget adds to it, removeSession
	 * removes from it, and duplicate rekeys it.
	 */
	private HashMap<Long, Target> targetList; 
	/**
	 * Target chosen in the add form but not yet saved. It is not in targetList until saveNewTarget
	 * runs.
	 */
	private Target newTarget;
	/**
	 * Spinner id of the entry that opens the file picker. It is kept apart from the -1 given to
	 * profile entries and the -2 checked for the plugin manager.
	 */
	private final static int FROM_XML_FILE = -3;

	public TargetList(ControlSet controlSet) {
		super(TYPE_UNDEFINED, controlSet.getContext());
		setDescription("Target list");

		controlset = controlSet;
		targetList = new HashMap<Long, Target>();
		
		// Selects the target children of the control set
		Cursor cursor = controlSet.getChildIdCursor(TYPE_TARGET);
		// Column 0 is read as the target id and column 1 as its description. With zero rows the
		// count check skips the loop, and the cursor is still closed.
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			do {
				// If the cursor yields the same id twice, the later row replaces the earlier
				// Target in the map.
				targetList.put(Long.valueOf(cursor.getLong(0)), new Target(getContext(), cursor.getLong(0)));
				targetList.get(Long.valueOf(cursor.getLong(0))).setDescription(cursor.getString(1));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * Returns the map field itself, so changes made by callers change this list.
	 */
	HashMap<Long, Target> getTargets() {
		return targetList;
	}
	
	@Override
	public View getEditForm(Context ctx) {
		// Stored in the inherited editForm field because the add-dialog callback later finds the
		// list inside it by its tag.
		editForm = new LinearLayout(ctx);
		editForm.setOrientation(LinearLayout.VERTICAL);
		editForm.setPadding(2, 2, 2, 2);
		
		View view;
		// When the control set id is negative, only the add-target form is returned. Otherwise the
		// form is a hint row, a divider at least 3 pixels high, and the target list filling the
		// rest.
		if (controlset.getId() < 0) {
			view = addNewTarget(ctx, 0, null);
		}
		else {
			LinearLayout ll = new LinearLayout(ctx);
			ll.setBackgroundColor(Color.WHITE);
			TextView tv = new TextView(ctx);
			tv.setText("[Select a target for more options]");
			tv.setTextColor(0xFFB0B0B0);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			lp.gravity = Gravity.CENTER_VERTICAL;
			ll.addView(tv, lp);
			ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			editForm.addView(ll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			ImageView iv = new ImageView(getContext());
			iv.setImageDrawable(new ColorDrawable(0xFF404040));
			iv.setMinimumHeight(3);
			editForm.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			editForm.addView(targetListView(ctx), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			view = editForm;
		}
		
		return view;
	}
	
	/**
	 * Appends a divider image and then a clickable text row to parent. A null parent adds nothing.
	 */
	private void addMenuItem(ViewGroup parent, String name, View.OnClickListener click) {
		if (parent == null)
			return;
		
		ImageView iv = null;
		Resources resources = getContext().getResources();
		final float scale = resources.getDisplayMetrics().density;
		// Converts 15 density-independent units to pixels with rounding. For example, density 2.0
		// gives 30.5, which truncates to 30.
		final int padding = (int) (15 * scale + 0.5f);
		
		TextView tv = new TextView(parent.getContext());
		tv.setText(name);
		tv.setOnClickListener(click);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(15);
		tv.setPadding(padding, padding, padding, padding);
		tv.setFocusable(false);
		
		// Only paints a pressed highlight. Returning false lets the click listener set above still
		// receive the tap.
		tv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(0xFFFF6600);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.TRANSPARENT);
					break;
				default:
					break;
				}
				
				// Other listeners will handle the event appropriately
				// Since this is only used to set the color
				return false;
			}
		});
		iv = new ImageView(parent.getContext());
		iv.setImageResource(R.drawable.divider);
		parent.addView(iv);
		parent.addView(tv);
	}
	
	/**
	 * The list is tagged "target_list" so that editForm.findViewWithTag can find it again after a
	 * target is added.
	 */
	private View targetListView(final Context ctx) {
		final ListView lv = new ListView(ctx);
		lv.setBackgroundColor(0xFFE3E3E3);
		lv.setTag("target_list");
		lv.setDivider(new ColorDrawable(Color.WHITE));
		lv.setDividerHeight(2);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
				// Rows with a positive id toggle their own menu. Any other id opens the add
				// dialog; this includes the add-new row, which getAdapter adds with id -1.
				if (id > 0)
				{
					// Click on an existing target to show the target menu
					View menu = v.findViewById(R.id.menu);
					if (menu != null) {
						if (menu.getVisibility() == View.GONE)
							menu.setVisibility(View.VISIBLE);
						else
							menu.setVisibility(View.GONE);
					}
				}
				else {
					
					// Click on "Add new target..." to show the create target dialog
					VelvalioActivity.showBasicDialog(ctx, addNewTarget(ctx, 0, null), "Add target", null, "Add", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The pending target is saved and put into the map before the
								// adapter is rebuilt, so the new row appears. Failures are only
								// printed.
								saveNewTarget(controlset.getId());
								ListView lv = (ListView) editForm.findViewWithTag("target_list");
								if (lv != null)
									lv.setAdapter(getAdapter(R.layout.target_list_item, true));
								controlset.getKeymap().getEditForm(ctx);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			}
		});
		
		// Rows are created by the adapter, so each row is decorated here as it joins the list.
		// This relies on a row view's id equal to its target id.
		lv.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {	
			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
			
			@Override
			public void onChildViewAdded(View parent, View v) {
				if (targetList.containsKey((long)v.getId())) {
					final Target t = targetList.get((long)v.getId());
					final View.OnClickListener changeRole = new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// Tapping a role icon does nothing when this target is already the
							// default browser target. Otherwise a confirmation dialog is shown.
							if (controlset.getBrowsableTargetId() != t.getId()) {
								TextView tv = new TextView(ctx);
								tv.setText(Html.fromHtml("Do you want to use <b>" + t.getProfileName() + "/" 
										+ t.getDescription() + "</b>" + " as the default <b>Target</b> for this Control Set?<br><br>"
										+ "<a href='https://developers.project.example/wiki/Targets#Roles'>Duno, help me!</a>"));
								tv.setMovementMethod(LinkMovementMethod.getInstance());
								tv.setPadding(2, 10, 2, 10);
								VelvalioActivity.showBasicDialog(ctx, tv, 
										"Confirmation",                         // Title
										"No",                                                              // Cancel button text
										"Yes",                                      // Accept button text
										new DialogInterface.OnClickListener() { // Accept on click dispatcher
											// Accepting makes this target the default for each
											// role it supports and sets -1 for any role it lacks.
											// So choosing a target with no browser also clears the
											// previous default browser.
											public void onClick(DialogInterface dialog, int which) {
												if (t.getBrowser() != null)
													controlset.setBrowsableTargetId(t.getId());
												else
													controlset.setBrowsableTargetId(-1);
												
												if (t.getController() != null)
													controlset.setPlayableTargetId(t.getId());
												else
													controlset.setPlayableTargetId(-1);

												// The list is rebuilt before saving, so it shows the
												// new roles even if save throws.
												lv.setAdapter(getAdapter(R.layout.target_list_item, true));
												try {
													controlset.save();
												}
												catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										}	
									);
							}
						}
					};
					
					// Role icons and menu items depend on the target's browser, controller,
					// options and commands, so they are built only once its profile is ready.
					t.executeWhenProfileIsReady(new Runnable() {
						@Override
						public void run() {
							ImageView iv = (ImageView) v.findViewById(R.id.role_browser);
							if (iv != null) {
								if (t.getBrowser() != null) {
									if (t.getId() == controlset.getBrowsableTargetId())
										iv.setImageResource(R.drawable.role_browser_selected);
									else
										iv.setImageResource(R.drawable.role_browser_unselected);
								}
								else {
									iv.setVisibility(View.GONE);
								}
								
								iv.setOnClickListener(changeRole);
							}
							
							iv = (ImageView) v.findViewById(R.id.role_controller);
							if (iv != null) {
								if (t.getController() != null) {
									if (t.getId() == controlset.getPlayableTargetId())
										iv.setImageResource(R.drawable.role_controller_selected);
									else
										iv.setImageResource(R.drawable.role_controller_unselected);
								}
								else {
									iv.setVisibility(View.GONE);
								}
	
								iv.setOnClickListener(changeRole);
							}
							
							// Configuration and Delete are always added. Options and Command list
							// are added only when they have entries.
							LinearLayout ll = (LinearLayout) v.findViewById(R.id.menu);
							if (ll != null) {
								addMenuItem(ll, "Configuration", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// After the edit dialog saves the target, the list and the
										// keymap form are rebuilt to show the new description and
										// profile.
										t.setOnSave(t.new OnSave() {
											@Override
											public void afterSaving() {
												lv.setAdapter(getAdapter(R.layout.target_list_item, true));
												controlset.getKeymap().getEditForm(ctx);
											}
											
											@Override
											public void beforeSaving() {
											}
										});
										VelvalioActivity.showEditDialog(ctx, "Edit - " + t.getDescription(), t);
									}
								});
								if (t.getOptions().size() > 0) {
									addMenuItem(ll, "Options", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											VelvalioActivity.showEditDialog(ctx, "Options", t.getOptions());
										}
									});
								}
								if (t.getEditableCommands().size() > 0) {
									addMenuItem(ll, "Command list", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											VelvalioActivity.showEditDialog(ctx, "Full Command List", t.getEditableCommands());
										}
									});
								}
								addMenuItem(ll, "Delete", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// A successful delete also drops the target from the map
										// and clears any role that pointed to it, before the list
										// and keymap form are rebuilt.
										if (t.delete()) {
											VelvalioActivity.infoMessage(ctx, "Target deleted sucessfuly");
											removeSession(t.getId());
											if (controlset.getBrowsableTargetId() == t.getId())
												controlset.setBrowsableTargetId(-1);
											if (controlset.getPlayableTargetId() == t.getId())
												controlset.setPlayableTargetId(-1);
	
											lv.setAdapter(getAdapter(R.layout.target_list_item, true));
											controlset.getKeymap().getEditForm(ctx);
										}
										else {
											VelvalioActivity.infoMessage(ctx, "Target could not be deleted");
										}
									}
								});
								
								// The menu of the row at child index 0 starts expanded.
								if (lv.indexOfChild(v) == 0)
									ll.setVisibility(View.VISIBLE);
							}
						}
					});				
				}
				else {
					// Rows with no matching target, such as the add-new row, show no role icons.
					v.findViewById(R.id.role_browser).setVisibility(View.GONE);
					v.findViewById(R.id.role_controller).setVisibility(View.GONE);
				}
			}
		});
		
		lv.setAdapter(getAdapter(R.layout.target_list_item, true));
		
		return lv;
	}
	
	/**
	 * When v is given, its gallery tagged "Skin" and its name field tagged "Control Set name" are
	 * updated to follow the chosen profile. roleFilter is passed on to getProfileList.
	 */
	public View addNewTarget(final Context ctx, int roleFilter, View v) {
		final LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(0xFFE3E3E3);
		final LinearLayout targetForm = new LinearLayout(ctx);
		
		VelvalioAdapter adapter = getProfileList(ctx, roleFilter);
		
		TextView tv = new TextView(ctx);
		tv.setText("Profile");
		tv.setTextColor(0xFF162D50);
		ll.addView(tv);
		
		Gallery controllerLayout = null;
		EditText csName = null;
		
		if (v != null) {
			controllerLayout = (Gallery)v.findViewWithTag("Skin");
			csName = (EditText)v.findViewWithTag("Control Set name");
		}
		
		final Gallery gallery = controllerLayout;
		final EditText text = csName;
		
		Spinner profileSpin = new Spinner(ctx);
		profileSpin.setAdapter(adapter);
		profileSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
				// Each selection clears the form of the previously chosen target.
				targetForm.removeAllViews();
				// -2 opens the plugin manager
				if (id == -2)
				{
					Intent i = new Intent(ctx, PluginManager.class);
					ctx.startActivity(i);
				}
				else if (id == FROM_XML_FILE)
				{
					final LocalFilePicker lfp = new LocalFilePicker();
					BrowserView bv = new BrowserView(ctx, lfp);
					
					// The dialog is kept so the picker callback can close it after a successful
					// import.
					final Dialog dialog = VelvalioActivity.showBasicDialog(ctx, bv, "Select file to import", "Cancel", null, null);
					
					bv.setOnItemSelectedCallback(new BrowserView.Callback() {
						@Override
						public void execute(String file) {
							try {
								// The file is taken from the picker's last selection, not from the
								// callback argument. A target picked before is unbound first.
								if (newTarget != null)
									newTarget.unbind();
								newTarget = EditableCommands.createTargetFromXML(ctx, lfp.getLastSelectedItem());
								
								// A null result is turned into an exception so it reaches the same
								// error message as a failed parse.
								if (newTarget == null)
									throw new Exception();

								targetForm.addView(newTarget.getEditForm(ctx));
								if (text != null)
									text.setText(newTarget.getProfileName());
								dialog.dismiss();
							}
							catch (Exception ex) {
								ex.printStackTrace();
								VelvalioActivity.errorMessage(ctx, "Ivalid file: " + file);
							}
						}
					});
				}
				else
				{
					// For ordinary profile entries, the row label is used as the profile name to
					// create the target.
					String profile = adapter.getItemAtPosition(pos).toString();
					if (profile != null)
					{
						// The old pending target is unbound before it is replaced.
						if (newTarget != null)
							newTarget.unbind();
						
						newTarget = new Target(ctx, profile);
						if (newTarget != null)
						{
							targetForm.addView(newTarget.getEditForm(ctx));
							if (gallery != null && text != null) {
								
								newTarget.executeWhenProfileIsReady(new Runnable() {			
									@Override
									public void run() {
										text.setText(newTarget.getProfileName());
										for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
											// Case-insensitive match on items ending with the
											// layout name. For example, layout "pad" matches the
											// item "skins/Pad". The first match is selected.
											if (gallery.getAdapter().getItem(i).toString().matches("(?i).*" + newTarget.getLayoutName() + "$")) {
												gallery.setSelection(i);
												break;
											}
										}
									}
								});
							}
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {							
			}
		});
		

		ll.addView(profileSpin);
		EditText ed = new EditText(ctx);
		ed.setVisibility(View.GONE);
		ll.addView(ed);
		ll.addView(targetForm);		

		return ll;
	}
	
	@SuppressWarnings("deprecation")
	private VelvalioAdapter getProfileList(Context ctx, int roleFilter) {
		List<ResolveInfo> list = PluginManager.getInstalledPluginsInfo(ctx, PluginManager.PLUGIN_TYPE_PROFILE);
		PluginResource resolver = null;
		VelvalioAdapter profileList = new VelvalioAdapter(ctx, R.layout.spinner_item);
		
		if (list != null) {
			Iterator<String> i = null;
			for (ResolveInfo ri : list){
				if (ri != null) {

					i = ri.filter.categoriesIterator();
					while (i.hasNext()) {
						String profile = i.next();
						resolver = null;
	
						if (roleFilter == 0) {
							resolver = new PluginResource(ctx, ri.serviceInfo.packageName, profile.toLowerCase());
							profileList.add(-1, profile, null, null, resolver);
						}
					}
				}
			}
		}
		// The XML import entry is always last, and it is the only entry when no profiles are
		// added.
		profileList.add(FROM_XML_FILE, "From XML file...", null, null, null); 

		return profileList;
	}
	
	@Override
	public boolean saveAsChild(long parentId) throws Exception {
		// A target list is never saved as a whole; targets are saved one by one through
		// saveNewTarget or duplicate.
		throw new Exception("The save function should nor be calles on a TargetList object");
	}
	
	/**
	 * Returns true when there is no pending target. The target is put in the map under the id
	 * assigned by saveAsChild, whatever saveAsChild returns, and is no longer pending.
	 */
	private boolean saveNewTarget(long parentId) throws Exception {
		boolean res = true;
		
		if (newTarget != null) {
			res = newTarget.saveAsChild(parentId);
			targetList.put(newTarget.getId(), newTarget);
			newTarget = null;
		}
		
		return res;
	}
	
	@Override
	public boolean load(long id) {
		try {
			// Always logs a stack trace and reports failure, because a list is built from its
			// control set, not loaded by id.
			throw new Exception("load cannot be called on a target list");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public VelvalioAdapter getAdapter(int resource, boolean includeAddNew) {

		// Row order is the default browser target, then the default controller target, then the
		// rest in map iteration order. For example, with browsable 5 and playable 7, rows are 5,
		// 7, then the others. With both set to 5, row 5 appears once.
		final VelvalioAdapter adapter = new VelvalioAdapter(getContext(), resource);
		
		Target t = targetList.get(controlset.getBrowsableTargetId());
		if (t != null)
			adapter.add(controlset.getBrowsableTargetId(), t.getDescription(), "Profile: " + t.getProfileName(), null, new PluginResource(getContext(), t.getIcon()));

		// The playable target is added only when it differs from the browsable one, which avoids a
		// duplicate row.
		if (controlset.getPlayableTargetId() != controlset.getBrowsableTargetId()) {
			t = targetList.get(controlset.getPlayableTargetId());
			if (t != null)
				adapter.add(controlset.getPlayableTargetId(), t.getDescription(), "Profile: " + t.getProfileName(), null, new PluginResource(getContext(), t.getIcon()));
		}
		
		Iterator<Long> i = targetList.keySet().iterator();
		while (i.hasNext()) {
			t = targetList.get(i.next());
			// Skips the two default targets already added above.
			if (t.getId() != controlset.getBrowsableTargetId() && t.getId() != controlset.getPlayableTargetId()) {
				adapter.add(t.getId(), t.getDescription(), "Profile: " + t.getProfileName(), null, new PluginResource(getContext(), t.getIcon()));
			}
		}

		if (includeAddNew) {
			// Id -1 makes onItemClick treat this row as the add-new entry.
			adapter.add(-1, "Add New Target...", null, null, new PluginResource(getContext(), R.drawable.plus));
		}

		return adapter;
	}

	public Target getNewTarget() {
		return newTarget;
	}

	/**
	 * Role membership is recorded before the ids are reset to -1. Each reset makes saveAsChild
	 * store a new copy under this control set, and the roles and map keys are then moved to the
	 * copies' new ids.
	 */
	public void duplicate() throws Exception {
		// New ids are collected in a separate map because putting them into targetList while
		// iterating its values would throw ConcurrentModificationException.
		HashMap<Long, Target> copies = new HashMap<Long, Target>();

		for (Target t : targetList.values()) {
			boolean isDefaultBrowser = false;
			boolean isDefaultController = false;
			if (t.getId() == controlset.getBrowsableTargetId())
				isDefaultBrowser = true;
			if (t.getId() == controlset.getPlayableTargetId())
				isDefaultController = true;
			
			t.setId(-1);
			if (t.getOptions() != null)
				t.getOptions().setId(-1);
			if (t.getEditableCommands() != null)
				t.getEditableCommands().setId(-1);
			
			t.saveAsChild(controlset.getId());
			
			if (isDefaultBrowser)
				controlset.setBrowsableTargetId(t.getId());
			if (isDefaultController)
				controlset.setPlayableTargetId(t.getId());
			copies.put(t.getId(), t);
		}
		targetList.clear();
		targetList.putAll(copies);
	}
	
	/**
	 * Returns null when the id is absent. It also returns null, and logs a debug line, when the id
	 * maps to null.
	 */
	public Target getSession(long id) {
		Target target = null;
		
		if (targetList.containsKey(id)) {
			if (targetList.get(id) == null) {
				VelvalioActivity.debug("Target not found: " + id);
			}
			else
				target = targetList.get(id);
		}
		
		return target;
	}

	public void removeSession(long id) {
		if (targetList.containsKey(id)) {
			targetList.remove(id);
		}
	}

	/**
	 * Each target is initialized once its profile is ready, and only if it is connectable and not
	 * already active, so calling this again does not re-init active targets.
	 */
	public void initAll() {
		for (final Target t : targetList.values()) {
			t.executeWhenProfileIsReady(new Runnable() {				
				@Override
				public void run() {
					if (t.isConnectable() && t.isActive() == false) {
						t.init();
					}
				}
			});
		}
	}

	/**
	 * The pending target is unbound too, since it is not yet in the map.
	 */
	public void unbindAll() {
		if (newTarget != null)
			newTarget.unbind();
		
		for (Target t : targetList.values())
			t.unbind();
	}

}
