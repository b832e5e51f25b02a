/*
 * Models a control set as a stored Configuration record. Its parameters hold a name, a skin
 * layout, hidden ids for the init and stop sequences and for the player and browser targets, and
 * the startup-screen and orientation options. The target list, keymap and both sequences are built
 * lazily and cached in fields. getEditForm builds the edit UI. save persists on a worker thread: a
 * new set is saved first so it gets an id, then its new target is saved as a child, the worker
 * waits for that target's profile, and finally the keymap, sequence ids and record are saved.
 * initControl binds skin keys to stored key records, targets and sequences.
 */
package com.velvalio.ucl.host;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.AdapterItem;
import com.velvalio.ucl.api.CommonBase;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.api.GalleryParameter;
import com.velvalio.ucl.api.PluginResource;
import com.velvalio.ucl.api.SpinnerParameter;
import com.velvalio.ucl.api.TextParameter;
import com.velvalio.ucl.widget.GestureArea;
import com.velvalio.ucl.widget.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Control Set: it contains the commands, that the user can use to control the target(s).
 * It could have a remote controller layout, a list of commands, which is defined by the Keymap class, or both
 */
public class ControlSet extends Configuration implements CommonBase {

	/**
	 * Parameter names double as the tags of the matching views in the edit form, which getEditForm
	 * looks up with findViewWithTag.
	 */
	static final String CS_NAME = "Control Set name";
	static final String CS_LAYOUT_NAME = "Skin";
	
	static final String OPTION_SCREEN_ORIENTATION = "Screen orientation";
	static final String ORIENTATION_AUTO = "Auto";
	static final String ORIENTATION_PORTRAIT = "Portrait";
	static final String ORIENTATION_LANDSCAPE = "Landscape (large screens)";
	
	/**
	 * Hidden parameters holding record ids as decimal strings; each defaults to "-1", and getters
	 * treat any id not above zero as unset.
	 */
	private static final String CS_INIT_SEQUENCE = "Init Sequece ID";
	private static final String CS_STOP_SEQUENCE = "Stop Sequece ID";
	private static final String CS_PLAYABLE_TARGET_ID = "Player target ID";
	private static final String CS_BROWSABLE_TARGET_ID = "Browser target ID";
	
	private TargetList targetList;
	/**
	 * Maps a key tag to its stored key record id; loadKeyIds rebuilds it on every initControl
	 * call.
	 */
	private HashMap<String, Long> keyIds = new HashMap<String, Long>();
	private Keymap keymap = null;
	
	/**
	 * Filled on the first getSequence call or by setSequence; their ids reach the hidden
	 * parameters only during save.
	 */
	private Task initSequence = null;
	private Task stopSequence = null;
	
	public final static int FLAG_INIT_SEQUENCE = 1;
	public final static int FLAG_STOP_SEQUENCE = 2;
	
	/**
	 * Target id stored on keys that run the init or stop sequence instead of addressing a target
	 * session.
	 */
	public final static long SEQUENCE_TARGET_ID = -100;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Only defines parameters with defaults; nothing is read from storage here.
	 */
	public ControlSet(Context ctx) {
		super(TYPE_CONTROLSET, ctx);
		defineParameter(CS_NAME, new TextParameter("", true));
		defineParameter(CS_LAYOUT_NAME, new GalleryParameter(null, true));
		defineParameter(CS_INIT_SEQUENCE, new TextParameter("-1", false));
		get(CS_INIT_SEQUENCE).setHidden(true);
		defineParameter(CS_STOP_SEQUENCE, new TextParameter("-1", false));
		get(CS_STOP_SEQUENCE).setHidden(true);
		defineParameter(CS_PLAYABLE_TARGET_ID, new TextParameter("-1", false));
		get(CS_PLAYABLE_TARGET_ID).setHidden(true);
		defineParameter(CS_BROWSABLE_TARGET_ID, new TextParameter("-1", false));
		get(CS_BROWSABLE_TARGET_ID).setHidden(true);
		
		defineParameter("Startup screen", new SpinnerParameter(false, "Browse", "Remote Control"));
		defineParameter(OPTION_SCREEN_ORIENTATION, new SpinnerParameter(false, ORIENTATION_AUTO, ORIENTATION_PORTRAIT, 
				ORIENTATION_LANDSCAPE));
	}
	
	/**
	 * A negative id gives an unsaved set with defaults, which getEditForm and save then treat as
	 * new; zero or above loads the stored record.
	 */
	public ControlSet(Context ctx, long id) {
		this(ctx);
		if (id >= 0) {
			this.load(id);
		}
	}
	
	/**
	 * Skin keys come first, then keys from the button column, which is inflated fresh on each
	 * call; only views that are Key instances are kept.
	 */
	public ArrayList<View> getAllKeys() {
		ArrayList<View> keys = new ArrayList<View>();
		View skin = getLayout(null);
		if (skin != null) {
			for(View key: skin.getTouchables()) {
				if (Key.class.isInstance(key)) {
					keys.add(key);
				}
			}
		}
		LayoutInflater inflater =  LayoutInflater.from(getContext());
		View tmpLayout = inflater.inflate(R.layout.button_column, null);
		View buttons = tmpLayout.findViewById(R.id.button_column);
		if (buttons != null) {
			for(View key: buttons.getTouchables()) {
				if (Key.class.isInstance(key)) {
					keys.add(key);
				}
			}
		}
		return keys;
	}

	/**
	 * With no skin chosen, an empty layout name is passed and PluginResource decides which layout
	 * results.
	 */
	public View getLayout(ViewGroup parent) {
		String layout = "";
		if (getValue(CS_LAYOUT_NAME) != null) {
			layout = getValue(CS_LAYOUT_NAME);
		} 
		PluginResource res = new PluginResource(getContext(),layout);
		return res.getLayout(parent);
	}
	
	/**
	 * Return the target controlled by this controlset
	 * @return the target
	 */
	public Target getPlayableTarget() {
		// An id of zero or below, including the default -1, returns null without building the
		// target list.
		return (getPlayableTargetId() > 0)?getTargetList().getSession(Long.valueOf(getValue(CS_PLAYABLE_TARGET_ID))):null;
	}
	
	public Target getBrowsableTarget() {
		return (getBrowsableTargetId() > 0)?getTargetList().getSession(Long.valueOf(getValue(CS_BROWSABLE_TARGET_ID))):null;
	}
	
	public String getStartupOption() {
		return getValue("Startup screen");
	}
	
	public void setPlayableTargetId(long targetId) {
		setValue(CS_PLAYABLE_TARGET_ID, String.valueOf(targetId));
	}
	
	public void setBrowsableTargetId(long targetId) {
		setValue(CS_BROWSABLE_TARGET_ID, String.valueOf(targetId));
	}
	
	public long getPlayableTargetId() {
		return Long.valueOf(getValue(CS_PLAYABLE_TARGET_ID));
	}

	public long getBrowsableTargetId() {
		return Long.valueOf(getValue(CS_BROWSABLE_TARGET_ID));
	}
	
	/**
	 * Returns -1 when the player target has no "Periodical check" value or it is empty; "30" gives
	 * 30. Requires a player target id above zero, since getPlayableTarget returns null otherwise.
	 */
	public int getQueriesInterval() {
		int period = -1;
		String checkPeriod = getPlayableTarget().getOptionValue("Periodical check");
		if (checkPeriod != null && !checkPeriod.equals("")) {
			period = Integer.valueOf(checkPeriod).intValue();
		}
		return period;
	}
	
	/**
	 * get the list of the targets controlled by this controlset
	 * @return the list of targets, in form of TargetList object
	 */
	public TargetList getTargetList() {
		// Created on first use and kept for the object's life; load does not reset it.
		if (targetList == null) {
			targetList = new TargetList(this);
		}
		return targetList;
	}

	/**
	 * Skips unbinding when the list was never built, so no list is created just to unbind it.
	 */
	public void unbindTargets() {
		if (targetList != null) {
			targetList.unbindAll();
		}
	}

	public String getName() {
		return get(CS_NAME).getStringValue();
	}

	/**
	 * Each sequence is built once and cached. A stored id above zero sets sequence number 1 and
	 * loads that task; otherwise an empty Task comes back. Only the init sequence gets a
	 * description. Unknown flags are logged and give null.
	 */
	public Task getSequence(int flag) {
		Task result = null;
		switch (flag) {
		case FLAG_INIT_SEQUENCE:
			if (initSequence == null) {
				initSequence = new Task(getContext(), this, FLAG_INIT_SEQUENCE);
				long id = Long.valueOf(getValue(CS_INIT_SEQUENCE)).longValue();
				if (id > 0) {
					initSequence.setSequenceNumber(1);
					initSequence.load(id);
				}				
				initSequence.setDescription("Init sequence");
			}
			result = initSequence;
			break;
		case FLAG_STOP_SEQUENCE:
			if (stopSequence == null) {
				stopSequence = new Task(getContext(), this, FLAG_STOP_SEQUENCE);
				long id = Long.valueOf(getValue(CS_STOP_SEQUENCE)).longValue();
				if (id > 0) {
					stopSequence.setSequenceNumber(1);
					stopSequence.load(id);
				}
			}
			result = stopSequence;
			break;
		default:
			VelvalioActivity.debug("Unknown sequence flag");
		}
		return result;
	}

	/**
	 * Unknown flags are ignored. The new task's id is written to the stored parameter only on the
	 * next save.
	 */
	public void setSequence(int flag, Task firstTask) {
		switch (flag) {
		case FLAG_INIT_SEQUENCE:
			initSequence = firstTask;
			break;
		case FLAG_STOP_SEQUENCE:
			stopSequence = firstTask;
			break;
		}
	}

	/**
	 * Inflates a new form into the inherited editForm field on every call.
	 */
	public View getEditForm(Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		editForm  = (LinearLayout)inflater.inflate(R.layout.controlset_form, null);			
		LinearLayout targetForm = (LinearLayout) editForm.findViewById(R.id.target_form);
		View v = editForm.findViewWithTag(CS_NAME);
		((TextView) v).setText(get(CS_NAME).getStringValue());

		((GalleryParameter) get(CS_LAYOUT_NAME)).setAdapter(this.getLayoutsAdapter());
		// The placeholder tagged with the skin name is replaced by the gallery field at the same
		// index and then removed, so the field keeps the placeholder's position.
		v = editForm.findViewWithTag(CS_LAYOUT_NAME);
		editForm.addView(get(CS_LAYOUT_NAME).getAndroidField(ctx, CS_LAYOUT_NAME), editForm.indexOfChild(v));
		editForm.removeView(v);
		// Looked up by the same tag, which relies on the gallery field carrying CS_LAYOUT_NAME as
		// its tag.
		Gallery g = (Gallery)editForm.findViewWithTag(CS_LAYOUT_NAME);
		VelvalioActivity.debug("SELECTED LAYOUT IDX; " + g.getSelectedItemPosition() + " - " + g.getAdapter().getCount());
		// With nothing selected, the entry whose text matches the package name ignoring case is
		// selected; if several match, the last one wins.
		if (g.getSelectedItemPosition() < 0) {
			for (int i = 0; i < g.getAdapter().getCount(); i++) {
				VelvalioActivity.debug("Testing: " + g.getAdapter().getItem(i).toString());
				if (g.getAdapter().getItem(i).toString().equalsIgnoreCase("com.velvalio.app.velvalio1")) {
					g.setSelection(i);
				}
			}
		}

		// An existing set hides the target form and shows the startup-screen and orientation
		// options. A new set hides the startup screen and puts a new-target form where the target
		// form was.
		if (getId() >= 0) {
			//hide target form
			targetForm.setVisibility(View.GONE);
			//Startup Screen
			v = editForm.findViewById(R.id.startup_screen);
			VelvalioActivity.switchViews(v,get("Startup screen").getAndroidField(ctx,"Startup screen"));			
			if (getPlayableTargetId() > 0) {
				if (getPlayableTarget() != null) {
					// The Playlist choice is added only once the target's profile is ready, and
					// only if that target has a playlist manager.
					getPlayableTarget().executeWhenProfileIsReady(new Runnable() {
						
						@Override
						public void run() {
							if (getPlayableTarget().getPlaylistManager() != null) {
								((SpinnerParameter) get("Startup screen")).getAdapter().add(new AdapterItem(-1L, "Playlist", null, null,null));
							} 
						}
					});
				}
			}

			editForm.addView(get(OPTION_SCREEN_ORIENTATION).getAndroidField(ctx, OPTION_SCREEN_ORIENTATION));
		} else {			
			editForm.findViewById(R.id.startup_screen).setVisibility(View.GONE);
			VelvalioActivity.switchViews(targetForm,getTargetList().addNewTarget(ctx, 0, editForm));
		}

		return editForm;
	}

	/**
	 * Shows a progress dialog and returns at once. The real outcome is reported later from the
	 * worker thread as a toast or error dialog. The Handler binds to the caller's Looper, so save
	 * must be called from a thread that has one, such as the UI thread.
	 */
	public boolean save() throws Exception {
		final long start = System.currentTimeMillis();
		final ProgressDialog dialog = new ProgressDialog(getContext());
		final Handler progress = new Handler() {
			@Override
			public void handleMessage(Message msg) {  
				dialog.setMessage(msg.getData().getString("status"));
				VelvalioActivity.debug("** time check: " + msg.getData().getString("status") + " - " + (System.currentTimeMillis() - start) + "millisec");
			} 
		};
		dialog.setIndeterminate(true);
		dialog.setMessage("Saving");
		dialog.show();
		
		// The save runs on its own thread, which ends with it
		new Thread(new Runnable() {
			
			// Sends the status text through the handler so the dialog changes on the thread that
			// called save.
			void updateDialog(String status) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("status", status);
				msg.setData(b);
				progress.sendMessage(msg);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				try {
					Boolean res = true;
					// Gives this worker thread a Looper so the Toast and dialogs created on it at
					// the end can be built.
					Looper.prepare();
					//if new controlset, create target...
					if (getId() < 0 ) {
						updateDialog("Initializing Control Set");
						//Create the control set in db.. So it becomes father
						ControlSet.super.save();
						//if target has been added, only general parameters (type, name, ip) are set
						Target newTarget = getTargetList().getNewTarget();
						// Null when no target was added through the form; the existing target list
						// is then duplicated instead.
						if (newTarget != null) {
							updateDialog("Saving Target");
							//save the target as child of this controlset
							res = res && newTarget.saveAsChild(ControlSet.this.getId());
							//load the provided keymap
							updateDialog("Loading default Keymap");
							// The worker holds sync while it registers the callback and releases
							// it only inside wait. A callback running on another thread therefore
							// cannot notify before the wait begins.
							final Object sync = new Object();
							synchronized (sync) {
								//Unbind target to force the use of the profile!!
								newTarget.unbind();
								//Load the profile once it is ready and wait for it
								newTarget.executeWhenProfileIsReady(new Runnable() {
									public void run() {
										synchronized (sync) {										
											try {
												loadProfile(newTarget);
											} catch (Exception e) {
												e.printStackTrace();
											}
											// Notifies even when loadProfile throws, so the
											// waiting worker resumes once the callback has run.
											sync.notifyAll();
										}
									}
								});
								sync.wait();
							}
						} else {
							updateDialog("Duplicating target list ");
							getTargetList().duplicate();
						}
					}
					
					setDescription(getName());
					updateDialog("Saving Keymap");
					// The keymap is saved only if earlier steps succeeded and a keymap exists
					// through getKeymap or loadProfile.
					if (res && keymap != null) {
						res = res && keymap.save();
					}
					updateDialog("Saving sequences");
					// Sequence ids are copied into the hidden parameters before the final record
					// save so they are stored with it.
					if (initSequence != null) {
						setValue(CS_INIT_SEQUENCE, String.valueOf(initSequence.getId()));
					}
					if (stopSequence != null) {
						setValue(CS_STOP_SEQUENCE, String.valueOf(stopSequence.getId()));
					}
					updateDialog("Saving Control Set");
					// Short-circuits: when res is already false, the record is not saved again and
					// the result stays false.
					if (res && ControlSet.super.save()) {
						res = true;
					} else {
						res = false;
					}
					dialog.dismiss();
					long stop = System.currentTimeMillis() - start;
					VelvalioActivity.debug("\nTotal delay for saving controlSet: " + stop + " millisec\n\n");
					if (res) {
							VelvalioActivity.infoMessage(getContext(), "The Control Set has been saved succesfully");
						} else {
							VelvalioActivity.errorMessage(getContext(), "Error: The Control Set could not be saved");
						}
				} catch (Exception e) {
					// Any exception, including one from sync.wait, closes the dialog and shows the
					// generic error.
					e.printStackTrace();
					dialog.dismiss();
					VelvalioActivity.errorMessage(getContext(), "Error: The Control Set could not be saved");
				}
			}
		}).start();
		// Always true, because the save has only been started.
		return true;
	}

	
	/** initialize the playable and browsable targets, icon and the keymap */
	public void loadProfile(Target t) throws Exception {
		// A null target does nothing. One target can become both the browser and the player
		// target. The default keymap goes into the cached keymap, or a new one.
		if (t != null) {
			setIcon(t.getIcon());
			if (t.getBrowser() != null) {
				setBrowsableTargetId(t.getId());					
			}
			if (t.getController() != null) {
				setPlayableTargetId(t.getId());
			}
			getKeymap().loadDefaultKeymap(t);
		}
	}

	/**
	 * Drops the cached keymap so it is rebuilt for the new record; cached targets and sequences
	 * are kept. The description is reset after loading.
	 */
	public boolean load(long id) {
		keymap = null;
		boolean res = super.load(id);
		setDescription("General");
		return res;
	}
	
	/**
	 * Cleared first so that tags of key records no longer stored do not linger in the map.
	 */
	private void loadKeyIds() {
		keyIds.clear();
		// Key rows map a key tag (column 1) to its record id (column 0); an empty cursor is closed
		// without moving to a row.
		Cursor c = getChildIdCursor(TYPE_KEY);
		if (c.getCount() == 0) {
			c.close();
		} else {
			c.moveToFirst();
			do {
				keyIds.put(c.getString(1), Long.valueOf(c.getLong(0)));
			} while (c.moveToNext());
			c.close();
		}		
	}

	/**
	 * Returns null for a null layout, otherwise the same layout after binding. A touchable with a
	 * stored tag is loaded from its record and given its target session, or, for
	 * SEQUENCE_TARGET_ID, the init or stop sequence chosen by its action.
	 */
	public View initControl(View layout, final Runnable updater) {
		View res = null;
		Key k;
		if (layout != null) {
			loadKeyIds();
			for(View key:layout.getTouchables()) {
				if (keyIds.containsKey(key.getTag())) {
					// The cast assumes every touchable whose tag has a stored record is a Key.
					k = (Key)key;
					k.load(keyIds.get(key.getTag()));
					if (getTargetList().getSession(k.getTargetId()) != null) {
						k.setTarget(getTargetList().getSession(k.getTargetId()));
					} else if (k.getTargetId() == SEQUENCE_TARGET_ID){
						//Key that triggers a sequence
						if (k.getAction().equals("Init")) {
							k.setSequence(getSequence(ControlSet.FLAG_INIT_SEQUENCE));
						} else if (k.getAction().equals("Stop")) {
							k.setSequence(getSequence(ControlSet.FLAG_STOP_SEQUENCE));
						}
					}
					// Replaces any earlier click listener on the key, so repeated initControl
					// calls do not stack listeners.
					k.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							if (v.getTag().equals("next") || 
									v.getTag().equals("previous") || 
									v.getTag().equals("back") ||
									v.getTag().equals("ok") ||
									v.getTag().equals("stop") || 
									v.getTag().equals("play_pause")) {
								// Navigation and playback keys start the updater on a separate
								// thread so the click handler does not block. The thread ends with
								// the updater.
								new Thread(updater).start();
							}
						}
					});
				} else { //clean all the others
					// Key views with no stored record but still holding a target id above zero are
					// reset, clearing target, key data, listener and sequence.
					if (Key.class.isInstance(key)) {
						if (((Key)key).getTargetId() > 0) {
							((Key)key).setTarget(null);
							((Key)key).setKey(-1L,-1L,null,false,null);
							((Key)key).setOnClickListener(null);
							((Key)key).setSequence(null);
						}
					}
				}
			}
			// The gesture area is optional in a skin; when present its gestures are set up after
			// the keys.
			GestureArea gesture = (GestureArea)layout.findViewWithTag("gesture_area");
			if (gesture != null) {
				gesture.initGestures();
			}
			// Requests a redraw so the changed key states are shown.
			layout.invalidate();
			res = layout;
		}
		return res;
	}

	public Keymap getKeymap() {
		if (keymap == null) {
			keymap = new Keymap(this);
		}
		return keymap;
	}

	/**
	 * These names match the action strings initControl compares to pick the init or stop sequence
	 * for a key.
	 */
	public String[] getSequenceList() {
		return new String[] {"Init","Stop"};
	}

	/**
	 * Adds one gallery entry for each intent-filter category of each installed layout plugin, so a
	 * package declaring two categories gives two skins. Entries with neither activity nor service
	 * info are skipped.
	 */
	public VelvalioAdapter getLayoutsAdapter() {
		VelvalioAdapter adapter = new VelvalioAdapter(getContext(), R.layout.image_gallery_item);
		List<ResolveInfo> list = PluginManager.getInstalledPluginsInfo(getContext(), PluginManager.PLUGIN_TYPE_LAYOUT);
		if (list != null) {
			for (ResolveInfo ri: list) {
				if (ri != null) {
					String packageName;
					if (ri.activityInfo != null) {
						packageName = ri.activityInfo.packageName;
					} else if (ri.serviceInfo != null) {
						packageName = ri.serviceInfo.packageName;
					} else {
						continue;
					}
					Iterator<String> i = ri.filter.categoriesIterator();
					while (i.hasNext()) {
					    String layoutName = i.next();
						PluginResource pr = new PluginResource(getContext(), packageName, layoutName);
						adapter.add(-1L, pr, null, null, null);
					}
				}
			}
		}
		return adapter;
	}

	/**
	 * Inner class tied to a ControlSet instance; run passes the media name last set by
	 * definePlayingMedia to the subclass.
	 */
	public abstract class UpdateRunnable implements Runnable {
		String playingMedia;
		public void run() {
			updatePlayingMedia(playingMedia);
		}
		public void definePlayingMedia(String media) {
			playingMedia = media;
		}
		protected abstract void updatePlayingMedia(String media);
	}

}
