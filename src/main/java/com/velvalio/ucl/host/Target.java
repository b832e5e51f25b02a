/*
 * Represents a saved target whose behaviour comes from a plugin service, found by an intent action
 * with the profile name as category. Binding is asynchronous. Work that needs the plugin goes
 * through executeWhenProfileIsReady, which queues it in pendingActions.
 * PluginConnection.onServiceConnected stores the session, applies the plugin's default structure
 * to this target, its options and its editable commands, then runs the queue in order. Hidden
 * parameters keep the profile name, icon, and the ids of the options and commands configurations,
 * which are saved as children of this target. Wrapper methods turn a missing connection into false
 * or null, and each such call also starts a bind.
 */
package com.velvalio.ucl.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.BrowsableAPI;
import com.velvalio.ucl.api.CommonBase;
import com.velvalio.ucl.api.ConfigurationBase;
import com.velvalio.ucl.api.ControllerAPI;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.api.PlaylistAPI;
import com.velvalio.ucl.api.PluginResource;
import com.velvalio.ucl.api.ProfileAPI;
import com.velvalio.ucl.api.ProfileBinder;
import com.velvalio.ucl.api.SpinnerParameter;
import com.velvalio.ucl.api.TextParameter;
import com.velvalio.ucl.widget.Key;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Target extends Configuration implements CommonBase {
	
	/**
	 * Keys of the hidden parameters; the options and commands keys hold the child configurations'
	 * ids as text, "-1" when none exists.
	 */
	private static final String TG_ICON_ID = "Icon";
	private static final String TG_PROFILE = "Profile";
	private static final String TG_OPTIONS_ID = "Options";
	private static final String TG_EDITABLE_COMMANDS_ID = "Commands";

	/**
	 * Initialized before the constructor body runs, so loadOrCreateParameters() can load into
	 * it.
	 */
	private EditableCommands editableCommands = new EditableCommands(getContext()); 
	
	public static final int ROLE_ANY = 0;
	public static final int ROLE_BASIC_CONTROLLER = 1;
	public static final int ROLE_PLAYER_CONTROLLER = 2;
	public static final int ROLE_CONTENT_BROWSER = 3;

	private static final String ACTION_HOCO_PLUGIN = "velvalio.intent.action.PROFILE";
	
	private static final long serialVersionUID = 3;
	/**
	 * Milliseconds during which a bind counts as pending: requests made inside this window only
	 * queue, later ones bind again.
	 */
	static final long PLUGIN_CONNECTION_TIMEOUT = 5000;
	
	private ProfileAPI profile;
	private BrowsableAPI browser;
	private PlaylistAPI playlistManager;
	private ControllerAPI controller;
	private Configuration options;

	/**
	 * Zero means no bind is pending; it is set when bindService succeeds and reset to zero on
	 * connection.
	 */
	private long pluginConnectionTime;
	private LinkedList<Runnable> pendingActions = new LinkedList<Runnable>();
	
	/**
	 * Each hidden parameter is defined only when missing, so an existing value is kept.
	 */
	private Target(Context c, String targetName, long targetId) {
		super(TYPE_TARGET, c, -1, true);
		if (!containsKey(TG_PROFILE)) defineParameter(TG_PROFILE, new TextParameter(targetName, false));
		get(TG_PROFILE).setHidden(true);
		if (!containsKey(TG_ICON_ID)) defineParameter(TG_ICON_ID, new TextParameter("-1", false));
		get(TG_ICON_ID).setHidden(true);
		if (!containsKey(TG_OPTIONS_ID)) defineParameter(TG_OPTIONS_ID, new TextParameter("-1", false));
		get(TG_OPTIONS_ID).setHidden(true);
		if (!containsKey(TG_EDITABLE_COMMANDS_ID)) defineParameter(TG_EDITABLE_COMMANDS_ID, new TextParameter("-1", false));
		get(TG_EDITABLE_COMMANDS_ID).setHidden(true);
		profile = null;
		controller = null;
		browser = null;
		playlistManager = null;
		pendingActions = new LinkedList<Runnable>();
		pluginConnectionTime = 0;
		// Only ids above 1 are loaded; the name constructor passes -1, so a target created by name
		// starts without stored values.
		if (targetId > 1) loadOrCreateParameters(targetId, true);
	}
	
	Target(Context c, long targetId) {
		this(c, null, targetId);
	}
	
	Target(Context c, String targetName) {
		this(c, targetName, -1);
	}

	public String getProfileName() {
		return getValue(TG_PROFILE);
	}
	
	/**
	 * This method and the three below return false both when the plugin answers false and when no
	 * session is bound yet; in that second case getProfileAPI() has just started a bind.
	 */
	public boolean init() {
		boolean res = false;
		try {
			res = getProfileAPI().init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public boolean isConnectable() {
		boolean res = false;
		try {
			res = getProfileAPI().isConnectable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public boolean isActive() {
		boolean res = false;
		try {
			res = getProfileAPI().isActive();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public boolean isPasswordRequired() {
		boolean res = false;
		try {
			res = getProfileAPI().isPasswordRequired();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * The password is dropped if no session is bound; only a bind is started.
	 */
	public void setPassword(String password) {
		try {
			getProfileAPI().setPassword(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * startService keeps the plugin running apart from this binding. The intent names the package
	 * of the installed plugin that offers the profile; false when none offers it.
	 */
	private boolean bindTarget(String t) {
		Intent intent = new Intent(ACTION_HOCO_PLUGIN);
		// The profile name serves as the intent category, so only services declaring it match.
		intent.addCategory(t);
		List<ResolveInfo> plugins = getContext().getPackageManager().queryIntentServices(intent, 0);
		if (plugins.isEmpty()) return false;
		// When several plugins offer the profile, the first service returned is used.
		intent.setPackage(plugins.get(0).serviceInfo.packageName);
		getContext().startService(intent);
		return getContext().bindService(intent, profileConnection, Context.BIND_AUTO_CREATE);
	}
	
	// Runs the action now if the plugin is bound; otherwise queues it and binds unless a bind is still pending
	public void executeWhenProfileIsReady(Runnable delayedAction) {
		if (profile != null) {
			if (delayedAction != null) delayedAction.run();
		} else if (pluginConnectionTime != 0 && System.currentTimeMillis() - pluginConnectionTime <= PLUGIN_CONNECTION_TIMEOUT) {
			if (delayedAction != null) pendingActions.addLast(delayedAction);
		} else {
			// A null action adds nothing to the queue but can still start a bind.
			if (delayedAction != null) pendingActions.addLast(delayedAction);
			if (bindTarget(getProfileName())) pluginConnectionTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * While unbound this always throws after trying a bind, even if one is pending, so callers
	 * must catch.
	 */
	private ProfileAPI getProfileAPI() throws Exception  {
		if (profile == null) {
			if (bindTarget(getProfileName())) pluginConnectionTime = System.currentTimeMillis();
			throw new Exception("plugin not ready use executeWhenProfileReady() funciton");
		} else if (!profile.asBinder().isBinderAlive()) {
			unbind();
		}
		return profile;
	}
	
	@Override
	public View getEditForm(final Context ctx) {
		super.getEditForm(ctx);

		// The spinning wheel stays in the form while the plugin connects; updateEditForm() runs
		// once the session is ready.
		ProgressBar wheel = new ProgressBar(ctx);
		wheel.setIndeterminate(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		wheel.setLayoutParams(lp);
		editForm.addView(wheel);
		
		final String serverListParam = "Detected Devices";
		executeWhenProfileIsReady(new Runnable() {
			@Override
			public void run() {
				try {
					// Fills the "Detected Devices" spinner, when the target has one, with the
					// plugin controller's device list.
					if (serverListParam != null && containsKey(serverListParam))
						((SpinnerParameter)get(serverListParam)).setAdapter(
								new VelvalioAdapter(getContext(), R.layout.spinner_item, Target.this.getProfileAPI().getController().getDeviceList()));
					updateEditForm(ctx);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return editForm;
	}
	
	public String getHomeDir() {
		return getOptionValue("Home directory");
	}
	
	/**
	 * Returns true even when the plugin has no browser and nothing is stored; false only when a
	 * call throws, for example while unbound.
	 */
	public boolean setHomeDir() {
		boolean res = false;
		try {
			if (getProfileAPI().getBrowser() != null) {
				getOptions().get("Home directory").setValue(getProfileAPI().getBrowser().getCurrentDir());
				getOptions().save();
			}
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public boolean saveAsChild(final long parentId) throws Exception {
		boolean res = true;
		// A new target, with an id below zero, is saved first so its id can serve as parent id for
		// the options and commands.
		if (getId() < 0) {
			res &= super.saveAsChild(parentId);
		}
		if (res && getOptions().size() > 0) {
			res &= getOptions().saveAsChild(getId());
			setValue(TG_OPTIONS_ID, String.valueOf(getOptions().getId()));
		}
		if (res && editableCommands != null && editableCommands.size() > 0) {
			res &= editableCommands.saveAsChild(getId());
			setValue(TG_EDITABLE_COMMANDS_ID, String.valueOf(editableCommands.getId()));
		}
		
		// The second save waits for the plugin: it copies default values whose keys start with
		// "__", such as "__port" but not "port", takes the description from the plugin's
		// target-name field, then closes an active connection and unbinds. The returned value
		// covers only the steps before it.
		executeWhenProfileIsReady(new Runnable() {
			@Override
			public void run() {
				try {
					ConfigurationBase defaults = getProfileAPI().getDefaultConfiguration();
					for (String s : defaults.keySet()) {
						if (s.matches("^__.*")) setValue(s, defaults.get(s).getStringValue());
					}
					setDescription(getValue(getProfileAPI().getTargetNameField()));
					if(Target.super.saveAsChild(parentId)) {
						VelvalioActivity.infoMessage(getContext(), "Target saved successfuly");
						if (getProfileAPI().isConnectable() && getProfileAPI().isActive()) getProfileAPI().close();
						unbind();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return res;
	}

	@Override
	protected boolean loadOrCreateParameters(long targetId, boolean append) {
		boolean res = super.loadOrCreateParameters(targetId, append);
		// A stored id of "-1" gives Long.valueOf -1, which is passed on to Configuration and
		// load() as the id.
		options = new Configuration(TYPE_OPTIONS, getContext(), Long.valueOf(getValue(TG_OPTIONS_ID)), true);
		getOptions().setDescription("Options");
		editableCommands.load(Long.valueOf(getValue(TG_EDITABLE_COMMANDS_ID)));
		editableCommands.setDescription("Commands");
		editableCommands.setProfileName(getProfileName());
		
		// The plugin's default structures are applied when it connects; onServiceConnected applies
		// them as well.
		executeWhenProfileIsReady(new Runnable() {
			@Override
			public void run() {
				try {
					applyStructure(getProfileAPI().getDefaultConfiguration());
					if (getController() != null) {
						editableCommands.applyStructure(
								getProfileAPI().getController().getDefaultEditableCommands());
					}
					getOptions().applyStructure(getProfileAPI().getDefaultOptions());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return res;
	}
	
	public List<Key> getPredefinedKeys() {
		ArrayList<Key> keys = new ArrayList<Key>();
		ControllerAPI controller = getController();
		try {
			if (controller != null) {
				// Each bundle gives a key with id -1 bound to this target, built from its "Tag",
				// "Command", "Caption" and "Repeat on long press" entries; with no controller or
				// on failure the list is empty or partly filled.
				for (Bundle key : getProfileAPI().getController().getPredefinedKeys()) {
					Key k = new Key(getContext(), key.getString("Tag"));
					k.setKey(-1, getId(), key.getString("Command"), key.getBoolean("Repeat on long press"), key.getString("Caption"));
					keys.add(k);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keys;
	}
	
	public String getLayoutName() {
		try {
			if (getController() != null) return getController().getLayoutName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<String> getActionList() {
		try {
			if (getController() != null) return getController().getActionList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Configuration getOptions() {
		// Creates an empty options configuration if none was loaded, so callers never get null.
		if (options == null) options = new Configuration(TYPE_OPTIONS, getContext());
		return options;
	}
	
	public EditableCommands getEditableCommands() {
		return editableCommands;
	}
	
	/**
	 * Also drops the edit form so the next getEditForm() builds a new one, and the session's cached
	 * controller, browser and playlist manager. unbindService is called only while a profile is set.
	 */
	public void unbind() {
		VelvalioActivity.debug("Unbinding plugin " + getProfileName() + "/" + getDescription());
		if(profile != null) {
			try {
				getContext().unbindService(profileConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		editForm = null;
		profile = null;
		controller = null;
		browser = null;
		playlistManager = null;
	}
	
	public String getOptionValue(String option) {
		return getOptions().containsKey(option) ? getOptions().get(option).getStringValue() : null;
	}
	
	/**
	 * Unlike the wrappers above, this passes the failure on: it throws while no session is bound.
	 */
	public boolean execute(String command) throws Exception {
		return getProfileAPI().getController().execute(command);
	}
	
	/**
	 * The controller is cached once obtained; while unbound it stays null and the next call tries
	 * again. unbind() clears the cache.
	 */
	public ControllerAPI getController() {
		try {
			if (controller == null) controller = getProfileAPI().getController();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return controller;
	}

	public BrowsableAPI getBrowser() {
		try {
			if (browser == null) browser = getProfileAPI().getBrowser();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return browser;
	}
	
	public PlaylistAPI getPlaylistManager() {
		try {
			if (playlistManager == null) playlistManager = getProfileAPI().getPlaylistManager();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playlistManager;
	}
	
	private void setProfile(ProfileAPI p) {
		profile = p;
	}
	
	/**
	 * PluginConnection holds the target only weakly, so the connection held for the binding does
	 * not keep the target alive.
	 */
	private ServiceConnection profileConnection = new PluginConnection(this);
	
	private static class PluginConnection implements ServiceConnection {
		WeakReference<Target> t;
		PluginConnection(Target target) {
			t = new WeakReference<Target>(target);
		}
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A target collected while the bind was pending has nothing to connect
			if (t.get() == null) return;
			if (service != null) {
				ProfileAPI profile;
				try {
					// The session receives the profile name, this target, its options and its
					// editable commands.
					profile = ProfileBinder.Stub.asInterface(service).getSession(t.get().getProfileName(), t.get(), t.get().getOptions(), t.get().getEditableCommands());
					t.get().setProfile(profile);
					// A null session ends the binding; the queued actions stay queued for a later
					// connection.
					if (profile == null) {
						t.get().getContext().unbindService(this);
						return;
					}
					VelvalioActivity.debug(profile.getProfileName() + " plugin connected!");
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}
				try {
					t.get().setValue(TG_PROFILE, profile.getProfileName());
					// The plugin icon is loaded from the plugin's package only when the target has
					// none yet.
					if (t.get().getIcon() == null) t.get().setIcon(((BitmapDrawable) new PluginResource(t.get().getContext(), className.getPackageName(), profile.getIconName()).getDrawable()).getBitmap());
					if (profile.getController() != null) {
						t.get().editableCommands.applyStructure(profile.getController().getDefaultEditableCommands());
						t.get().editableCommands.setProfileName(profile.getProfileName());
					}
					t.get().applyStructure(profile.getDefaultConfiguration());
					t.get().getOptions().applyStructure(profile.getDefaultOptions());
					
					// Marks the bind as done before the queued actions run.
					t.get().pluginConnectionTime = 0;
					if (t.get().pendingActions.size() > 0) {
						 // Each action runs before it is removed, so the queue drains in the order
						 // actions were added.
						 while (t.get().pendingActions.size() > 0) {
							 Runnable r = t.get().pendingActions.getFirst();
							 r.run();
							 t.get().pendingActions.remove(r);
						 }
					}
				} catch (RemoteException e) { e.printStackTrace(); }
			}
		}

		/**
		 * Nothing is cleared here; a dead binder is noticed later by getProfileAPI() through
		 * isBinderAlive().
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {}
	}
}
