/*
 * Shows the list of control sets and starts a remote session for the one the user picks. A tap or
 * menu action sets the shared controlSet field, taking it from a cache keyed by id or building it
 * new, and then runs StartSession in the background. StartSession waits for the chosen target's
 * profile, connects, and opens RemoteControl with the set id. Failures are posted as codes to the
 * initError handler. The pluginFound handler decides whether the missing-plugin error is shown.
 * Menus add, edit, duplicate and delete sets, and a stored version number decides when the update
 * notes appear.
 */
package com.velvalio.ucl.host;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.VelvalioAdapter;

import java.util.HashMap;

public abstract class VelvalioLauncher extends VelvalioActivity {
	/**
	 * Cache of loaded control sets by id. Settings and Duplicate remove entries, so the next
	 * lookup builds a fresh ControlSet from storage; onPause unbinds every cached entry.
	 */
	private HashMap<Long, ControlSet> controlSetList;
    private ListView controlSetListView;
    private ProgressDialog dialog;
    
    
    private String updateMessage = "New stuffs:\n\n" +
    		"          -o-  Seek bar for compatible plugins\n" +
    		"                    (XBMC & VLC for now)\n\n" +
    		"          -o-  Test button in keymap\n\n" +
    		"          -o-  Updates notification manager\n\n" +
    		"          -o-  Screen orientation option\n\n" +
    		"          -o-  Bug fixes\n\n" +
    		"Have fun!\n";
    

	
    /**
     * Codes sent to initError from StartSession; each selects the error shown on the UI thread.
     */
    protected static final int DEVICE_INFO_FAIL = 1;
    protected static final int CONNECTION_FAILED = 2;
    protected static final int PASSWORD_REQUIRED = 3;
    
    final Handler initError = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what){
            case DEVICE_INFO_FAIL:{
            	errorMessage(VelvalioLauncher.this, "Couldn't retreive device informations\n" +
    					"\n" +
    					"The default controller has not been defined for this Control Set. Please go to 'Settings' > 'Target List' to set it up.");
            	break;
            }case CONNECTION_FAILED:{
            	errorMessage(VelvalioLauncher.this, "Connection failed\n\n");
            	break;
            }case PASSWORD_REQUIRED:{
            	final EditText ed = new EditText(VelvalioLauncher.this);
            	// The set that asked for a password comes in msg.obj, not from the shared field,
            	// because that field may point at another row by now.
            	final ControlSet asking = (ControlSet) msg.obj;
				ed.setSingleLine();
				ed.setTransformationMethod(new PasswordTransformationMethod());
				
            	// Stores the entered password on the target of the set that asked for it (the
            	// browsable one, else the playable one), then runs a fresh session attempt for that
            	// set with the progress dialog shown again.
            	showBasicDialog(VelvalioLauncher.this, ed, "Please enter you password", "cancel", "Connect", new DialogInterface.OnClickListener() {
	           			 public void onClick(DialogInterface dialog, int which) {
		            		    VelvalioLauncher.this.dialog.show();
		            		    controlSet = asking;
		            			(controlSet.getBrowsableTarget() != null ? controlSet.getBrowsableTarget() : controlSet.getPlayableTarget()).setPassword(ed.getText().toString());
		            			(new StartSession()).execute();
	           			 }
            	});

            	break;
            }
            }
        }
	};
	
	/**
	 * Message 0 marks that a target's profile became ready. Message 1 is posted with a delay by
	 * StartSession and shows the missing-plugin error only if no 0 has arrived by then.
	 */
	final Handler pluginFound = new Handler() {
        boolean found = false;
		public void handleMessage(Message msg) {
            switch(msg.what){
           
            case 0:{
            	this.found = true;
            	break;
            }case 1:{
            	if(!found){
            		errorMessage(VelvalioLauncher.this, "The Plugin could not be found. Make sure all the plugins you need are still installed.");
            	}
            	break;
            }
            }
        }
	};

    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	
        // This dialog is shown before each StartSession run and dismissed in onPostExecute.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("Connecting");
		controlSetList = new HashMap<Long, ControlSet>();
		
        setContentView(R.layout.controlset_list);

        controlSetListView = (ListView) findViewById(R.id.controlset_list);
        // Returning here leaves the list without listeners and skips the first list load and the
        // version check.
        if(controlSetListView == null){
        	debug("CONTROLSETLIST IS NULL!!!---------");
        	return;
        }
        
        this.registerForContextMenu(controlSetListView);
        
		controlSetListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VelvalioLauncher.this.dialog.show();
				// The adapter's row id is used as the control set id.
				setControlSetId(id);
				(new StartSession()).execute();
			}
        });
		
		controlSetListView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			
			public void onChildViewRemoved(View parent, View child) {
			}
			
			// Fires as the list attaches row views; each row's view id is its control set id.
			// Selecting the set here repoints the shared controlSet field at the newest row.
			public void onChildViewAdded(View parent, final View v) {
				setControlSetId(v.getId());
            	Button sequenceButton = (Button)v.findViewById(R.id.sequence);
            	
            	
				
            	sequenceButton.setOnTouchListener(new View.OnTouchListener() {
                	public boolean onTouch(View v, MotionEvent event) {
	                	switch (event.getAction()) {
		                	case MotionEvent.ACTION_DOWN:{
		                		v.setBackgroundResource(R.drawable.velvalio_btn_pressed);
		                	break;
	                		}case MotionEvent.ACTION_UP:
	                		case MotionEvent.ACTION_CANCEL:{
	                			v.setBackgroundResource(R.drawable.velvalio_btn_normal);
	                		break;
	                		}
			                default:
			                	break;
	                	}
	            	// Returning false leaves the event unconsumed, so the click listener still
	            	// receives the tap after the background swap.
	            	return false;
                	}
            	});

            	// the sequence button is only shown for control sets with a Wake On Lan target
            	for(Target t : controlSet.getTargetList().getTargets().values()){
		            // The loop stops at the first Wake_On_Lan target. Targets checked before it
		            // set the button GONE, and the match then makes it VISIBLE. A set with no
		            // targets never changes the visibility the row view already had.
		            if(t.getProfileName().equals("Wake_On_Lan")){
		            	sequenceButton.setVisibility(View.VISIBLE);
		            	sequenceButton.setOnClickListener(new View.OnClickListener() {
			        		
		                	public void onClick(View button) {
		                		// The shared field may point at another row by now, so it is reset
		                		// from this row's id before sending power.
		                		setControlSetId(v.getId());
		                		for(final Target t : controlSet.getTargetList().getTargets().values()){
		    	            		if(t.getProfileName().equals("Wake_On_Lan")){
		    	            			// power is only sent once the target's profile is ready.
		    	            			// Any exception is only printed, so the user gets no
		    	            			// error.
		    	            			t.executeWhenProfileIsReady(new Runnable(){
		    	            				public void run(){
		    		            				try {
		    		            					t.execute("power");
		    		            					debug(controlSet.getName() + " executing WOL");
		    		            				} catch (Exception e) {
		    		            					e.printStackTrace();
		    		            				}
		    								}
		    							});
		    	            		}
		    	            	}
		                	}
		            	});
	                    break;
		            }else{
		            	sequenceButton.setVisibility(View.GONE);
		            }
            	}	
			}
		});
        
		// The update check runs only when the list has rows and checkVersion showed no update
		// notes.
		if(refreshControlSetList()){
			if(!this.checkVersion(4)){
	        	PluginManager.checkAvailableUpdates(this);
	        	
			}
		}
        
    }
    
    /**
     * Returns the cached set for id, or builds one and caches it under the id the new set reports.
     * Either way it also becomes the shared controlSet.
     */
    private ControlSet setControlSetId(long id){
    	if(controlSetList.containsKey(id)){
    		controlSet = controlSetList.get(id);
    	}else{
    		controlSet = new ControlSet(this, id);
    		controlSetList.put(controlSet.getId(), controlSet);
    	}
    	return controlSet;
    }
    
    @Override
    public void onWindowFocusChanged(boolean focus){
    	super.onWindowFocusChanged(focus);
    	if(focus){
    		// The list is reloaded on every focus gain. An empty list leads to setup: the plugin
    		// manager with "first" if no profile plugin is installed, otherwise a new-set editor
    		// plus an explanation.
    		if(!refreshControlSetList()){
    			
        		if(PluginManager.getInstalledPluginsInfo(this, PluginManager.PLUGIN_TYPE_PROFILE).size() < 1){
    				Intent i = new Intent(this, PluginManager.class);
    	    		i.putExtra("first", true);
    	    		startActivity(i);
    			}else{
    				TextView tv = new TextView(this);
        			tv.setBackgroundColor(0xffe3e3e3);
        			tv.setTextColor(0xff162d50);
		
        			editControlSet(new ControlSet(this, -1L));

			    	tv.setPadding(5, 5, 5, 5);
    		    	tv.setText("You must configure at least one Control Set:\n\n" +
    						   "Please select a profile and fill in the corresponding connection parameters.");
    		    	
    		    	showBasicDialog(tv, "Empty Configuration", null, "Ok", null);
    			}
    		}
    	}
    }
    
    private void editControlSet(ControlSet cs){
    	if(cs != null){
    		// A negative id marks a set not yet saved, for example -1 gives the title "New Control
    		// Set".
    		String action = cs.getId() < 0 ? "New ":"Edit ";
    		showEditDialog(action + "Control Set", cs);
    	}
    }
    
    /**
     * Gives the list view the loaded adapter, empty or not, and returns true only when it has at
     * least one row. On a failed load the previous adapter stays in place.
     */
    private boolean refreshControlSetList(){

	    VelvalioAdapter adapter;
	    try {
	    	// A ControlSet built without an id supplies the adapter holding all saved sets.
	    	adapter = (new ControlSet(this)).getAdapter(R.layout.controlset_list_item, false);
	    	controlSetListView.setAdapter(adapter);
	    	if(adapter == null || adapter.getCount() < 1){
	    		return false;
	    	}
		} catch (Exception e) {
			errorMessage(this, "RefreshList error: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	    	return true; 	
    }
    
    @Override
    protected void onDestroy(){
    	// Nulling the cache makes the null check in onPause skip unbinding after destroy.
    	controlSetList = null;
    	super.onDestroy();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	if(controlSetList != null){
	    	for(ControlSet cs : controlSetList.values()){
	    		// Leaving the screen releases every cached set's target bindings.
	    		cs.unbindTargets();
	    	}
    	}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0 and 1 are matched in onOptionsItemSelected.
        menu.add(0, 0, 0, "Add Control Set").setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, 1, 1, "Plugin Manager").setIcon(android.R.drawable.ic_menu_manage);

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch(item.getItemId()) {
	        case 0:{
	        	editControlSet(new ControlSet(VelvalioLauncher.this, -1L));
	    		break;
	        }case 1:{
	    		Intent i = new Intent(this, PluginManager.class);
	    		startActivity(i);
	    		break;
	        }
        }
        return true;
    }
    
    @Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// The row view id is the control set id, so onContextItemSelected acts on this row's set.
    	setControlSetId(((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getId());

    	menu.setHeaderTitle("Control Set Menu");
    	menu.add(0, 3, 1, "Settings");
    	menu.add(0, 4, 4, "Duplicate");
    	menu.add(0, 5, 5, "Delete");
	}   

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	boolean returnValue = true;
    	
		if(controlSet == null){
			errorMessage(this, "Couldn't retreive controlSetId source informations");
			returnValue = false;
		}
		else{
	    	Intent intent;

    		switch(item.getItemId()){
	    	case 0:{
	    		dialog.show();
		    	(new StartSession()).execute("Remote Control");
		    	break;
	    	}case 1:{
	    		dialog.show();
		    	(new StartSession()).execute("Browse");
		    	break;
	    	}case 2:{
	    		editControlSet(controlSet);
	    		break;
	    	}case 3:{
	    	
	    		// Dropping the cached copy makes the set be rebuilt from storage after Settings
	    		// changes it.
	    		if(controlSetList.containsKey(controlSet.getId())){
	    			controlSetList.remove(controlSet.getId());
	    		}
	    		intent = new Intent(this, Settings.class);
				intent.putExtra("controlSetId", controlSet.getId());
				startActivity(intent);
				break;
	    	}case 5:{
	    		
	    		if(controlSet.delete()){
	    			infoMessage(this, "Control Set (" + controlSet.getId() + ") deleted successfully");
	    		} 
				else{
	    			errorMessage(this, "The Control Set (" + controlSet.getId() + ")couldn't be deleted");
	    		}
				break;
	    	}case 4:{
	    		
	    		controlSet.getTargetList();
				// The editor opens while the original id is still set, so its title reads "Edit
				// Control Set". The id is reset to -1 only afterwards.
				editControlSet(controlSet);
	
	    		// a negative id makes the edited set be saved as a new one, no longer the cached original
	    		controlSetList.remove(controlSet.getId());
	    		controlSet.setId(-1L);
		
	    		TextView tv = new TextView(this);
	    		
	    		tv.setText("Make sure to change the Control Set name\n\n" +
							   "Also, please not that you will have to reconfigure the Keymap.");
    			tv.setPadding(10, 10, 10, 10);

	    		showBasicDialog(this, tv, "Duplicate", "Ok", null, null);
	    		break;
	    	}default:
	        	returnValue = false;
	        } 
		}
    	return returnValue;
	}
    
    
    /**
     * Constructing this opens the database and begins the transaction held by VelvalioDb, so
     * nothing it writes is committed until close().
     */
    class DbUpdater extends VelvalioDb {
    	/**
    	 * Binds the database to this activity; each instance holds its own open transaction.
    	 */
    	public DbUpdater() {
    		super(VelvalioLauncher.this);
    	}

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	}
    }
    
    
    /**
     * Returns 1 when no set is selected, 2 when the set has neither a browsable nor a playable
     * target, and 0 once the profile wait is scheduled. onPostExecute ignores this value.
     */
    private class StartSession extends AsyncTask<String, Integer, Integer> {
    	private StartSession() {
    	}

		@Override
		protected Integer doInBackground(String... params) {	
			// The set tapped now: a list refresh may point the shared field at another row
			// before the profile is ready
			final ControlSet controlSet = VelvalioLauncher.this.controlSet;
			if(controlSet == null){
				initError.sendEmptyMessage(DEVICE_INFO_FAIL);
				return 1;
			}else{
   				// The intent is built before waiting so the deferred runnables open RemoteControl
   				// for the captured set's id.
   				final Intent intent = new Intent(VelvalioLauncher.this, RemoteControl.class);
   				intent.putExtra("controlSetId", controlSet.getId());
			    
				if(controlSet.getBrowsableTarget() != null){
					
					// Browsable path: connects only if not already active. A failed init leads to
					// a password prompt or a connection error. A thrown exception leads to a
					// connection error and an unbind.
					controlSet.getBrowsableTarget().executeWhenProfileIsReady(new Runnable(){
						public void run(){
							pluginFound.sendEmptyMessage(0);
							try {

								if(!controlSet.getBrowsableTarget().isActive()){
									if(!controlSet.getBrowsableTarget().init()){
										if(controlSet.getBrowsableTarget().isPasswordRequired()){
											initError.obtainMessage(PASSWORD_REQUIRED, controlSet).sendToTarget();
										}else{
											initError.sendEmptyMessage(CONNECTION_FAILED);
										}
									}else{
										controlSet.getTargetList().initAll();
					
										startActivity(intent);
									}
								}else{
									controlSet.getTargetList().initAll();

									startActivity(intent);
								}
								return;
							} catch (Exception e) {
								e.printStackTrace();
								initError.sendEmptyMessage(CONNECTION_FAILED);
								if(controlSet.getBrowsableTarget() != null){
									controlSet.getBrowsableTarget().unbind();
								}
							}
						}
					});
				}else if(controlSet.getPlayableTarget() != null){
					
					controlSet.getPlayableTarget().executeWhenProfileIsReady(new Runnable(){
						public void run(){
							pluginFound.sendEmptyMessage(0);
							// Short-circuit order: a target that is not connectable starts without
							// init, an active one skips init, and otherwise the init result
							// decides.
							if(!controlSet.getPlayableTarget().isConnectable() || controlSet.getPlayableTarget().isActive() || controlSet.getPlayableTarget().init()){
								controlSet.getTargetList().initAll();
								startActivity(intent);
							}else{
								if(controlSet.getPlayableTarget().isPasswordRequired()){
									initError.obtainMessage(PASSWORD_REQUIRED, controlSet).sendToTarget();
								}else{
									initError.sendEmptyMessage(CONNECTION_FAILED);
								}
							}
						}
					});
				}else{
					initError.sendEmptyMessage(DEVICE_INFO_FAIL);
					// Returning here skips the delayed missing-plugin check, since no profile wait
					// was scheduled.
					return 2;
				}
				// Shows the missing-plugin error unless a profile became ready in its connection time.
				pluginFound.sendEmptyMessageDelayed(1, Target.PLUGIN_CONNECTION_TIMEOUT);
			}
			return 0;			
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed as soon as doInBackground returns, whether or not the profile runnables
			// have run; the password dialog shows it again before retrying.
			dialog.dismiss();
		}
	}
    
    
    
    
    /**
     * Shows the update notes and returns true when the stored version is below the given one. For
     * example, a missing key reads as 1, and 1 < 4 stores pi.versionCode, say 5, so the next call
     * finds 5 < 4 false and returns false.
     */
    private boolean checkVersion(int version){
    	try{
			PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			int installedVersion = this.getPreferences(MODE_PRIVATE).getInt("Version", 1);
			
			debug("\n\n\n\t -- Stored Package version : " + installedVersion + "--\n");
			debug("\t\t -- Package version : " + pi.versionCode + "--\n\n\n");
			
			if(installedVersion < version){
				// The new version is stored before the dialog, so the notes appear once even if
				// the dialog is never closed.
				this.getPreferences(MODE_PRIVATE).edit().putInt("Version", pi.versionCode).commit();

				TextView tv = new TextView(this);
				
				tv.setBackgroundColor(0xffe3e3e3);
				tv.setTextColor(0xff162d50);
				tv.setText(updateMessage);
				Linkify.addLinks(tv, Linkify.WEB_URLS);

	    		
		    	showBasicDialog(tv, "Version Update: v" + pi.versionName, null, "Ok", null);
		    	return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

    	return false;
    }
}
