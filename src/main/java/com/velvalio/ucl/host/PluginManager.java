/*
 * Fetches a remote XML catalogue of plugins and lets the user install, update or uninstall them,
 * and checks for newer app and plugin versions. updateOnlinePluginList fills the static plugins
 * list and appVersion on a worker thread while the caller waits up to five seconds. The list and
 * checkAvailableUpdates then compare each Plugin's catalogue version with the versionCode of
 * installed packages found through the plugin intent actions. The button handlers look up a Plugin
 * by the name shown in its row, so those names must match the catalogue's name attributes. Plugin
 * reads its own XML node lazily for version and detail data.
 */
package com.velvalio.ucl.host;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.api.PluginResource;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PluginManager Class
 * 
 * This class sets the basic information 
 * about all the available plugins and handle
 * any action to be performed by the plugin manager,
 * including installation, checking for updates, and so on.
 * 
 *
 */
public class PluginManager extends VelvalioActivity {
	
	/**
	 * Default catalogue address, used only when the system property read in updateOnlinePluginList
	 * is unset.
	 */
	private static String pluginListUrl="https://www.maker.example/plugins/plugin_list-0.4.xml";
	/**
	 * Static, so the catalogue survives across activity instances and is shared with the static
	 * checkAvailableUpdates. It is replaced as a whole by the worker thread rather than edited in
	 * place.
	 */
	private static ArrayList<Plugin> plugins;
	/**
	 * Version attribute of the catalogue's app element. It stays -1 until a catalogue with that
	 * attribute is parsed, so the app-update branch in checkAvailableUpdates is skipped until
	 * then.
	 */
	private static int appVersion=-1;
	

	private static final String INTENT_ACTION_PROFILE  = "velvalio.intent.action.PROFILE";
	public static final String INTENT_ACTION_LAYOUT = "velvalio.intent.action.SKIN";

	/**
	 * PLUGIN_TYPE_ANY merges both kinds, and any value other than PLUGIN_TYPE_LAYOUT or
	 * PLUGIN_TYPE_ANY is queried as a profile plugin.
	 */
	public static final int PLUGIN_TYPE_ANY=0;
	public static final int PLUGIN_TYPE_PROFILE=1;
	public static final int PLUGIN_TYPE_LAYOUT=2;


	/**
	 * Show an introduction dialog if the "first" extra is set.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_manager);

		if(getIntent().hasExtra("first")){

			TextView tv = new TextView(this);

			tv.setBackgroundColor(0xffe3e3e3);
			tv.setTextColor(0xff162d50);
			tv.setPadding(5,5,5,5);
			tv.setText("\nPlease install the pulgins you are interested in.\n\n" +
					"The plugin name should be quite self explanatory, but " +
					"you can hit the 'Details' button for more info.\n\n" +
					"Press the 'Back' key when when you are done.");

			showBasicDialog(tv,"WELCOME !",null,"Ok",null);
		}	
	}


	/**
	 * Fills the plugin list once the window gets the focus and
	 * shows an error dialog if the list is empty.
	 * 
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if(hasFocus){
			// Rebuilding the adapter on every focus gain refreshes the Install/Update/Uninstall
			// labels after the user returns from the system installer or uninstaller.
			ListView lv=(ListView)findViewById(R.id.plugin_list);

			if(lv!=null){
				lv.setAdapter(getPluginListAdapter(this));
			}

			// An empty adapter means no plugins were published by the fetch, either because it
			// failed or because it took more than the five-second wait.
			if(lv.getAdapter().getCount()<1){

				TextView tv=new TextView(this);

				tv.setText("There has been a problem while getting the list of available plugin.");

				showBasicDialog(tv, "Plugin list error",
						"Retry", "Back", new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {

						finish();
					}
				});
			}
		}
	}


	/**
	 * Connects to the remote server to get all the information about 
	 * available plugins.
	 * 
	 * @param ctx
	 */
	private static void updateOnlinePluginList(Context ctx){

		// The dialog is indeterminate and is dismissed by the worker thread once parsing ends,
		// whether or not it succeeded.
		ProgressDialog dialog = ProgressDialog.show(ctx, null, "Updating plugin list...", true);

		final Object sync = new Object();



		// The caller holds sync until wait() releases it, so the worker's notifyAll block cannot
		// run first and the wake-up cannot be lost.
		synchronized (sync) {
			// The fetch runs on its own thread, which ends with it
			new Thread(new Runnable(){
				@Override
				public void run() {

					if(plugins!=null)
						plugins.clear();
					// Until the worker publishes the parsed list below, readers see this empty
					// list, and that is what a caller gets when the five-second wait expires
					// first.
					plugins=new ArrayList<Plugin>();
					// Filled apart and shared once complete, so a reader that stopped waiting
					// never iterates a list that is still being filled
					ArrayList<Plugin> list=new ArrayList<Plugin>();

					DocumentBuilderFactory docBuilderFactory 
					= DocumentBuilderFactory.newInstance();
					// Entity references in the downloaded XML are kept as nodes instead of being
					// replaced by their text.
					docBuilderFactory.setExpandEntityReferences(false);
					DocumentBuilder docBuilder;

					try{

						docBuilder = docBuilderFactory.newDocumentBuilder();
						// A system property with this key overrides the default catalogue URL.
						URL url = new URL(System.getProperty("velvalio.pluginListUrl", pluginListUrl)); // get all available plugins

						InputStream stream=url.openStream();

						Document doc = docBuilder.parse(stream);

						doc.getDocumentElement().normalize();

						stream.close();						

						NodeList node=doc.getElementsByTagName("app");
						// If the version attribute is not numeric, Integer.valueOf throws and the
						// catch below skips all plugin parsing, so an empty list is published.
						if(node!=null&&node.getLength()>0
								&&(node.item(0).getAttributes().getNamedItem("version")!=null))
							appVersion=Integer.valueOf(node.item(0).getAttributes().getNamedItem("version").getNodeValue());

						node=doc.getElementsByTagName("plugin");

						// Each Plugin constructor downloads its icon on this thread, so large
						// catalogues or slow icon hosts use up the caller's five-second wait.
						if(node!=null)
							for(int i=0;i<node.getLength();i++)
								list.add(new Plugin(node.item(i)));					

					}catch(Exception e){
						e.printStackTrace();
					}
					// Published even after an exception, so a failed fetch leaves an empty list
					// rather than the previous one.
					plugins=list;

					dialog.dismiss();

					synchronized (sync) {
						sync.notifyAll();
					}

				}
			}).start();



			try {
				// Returns after the notify or after five seconds, whichever comes first. On
				// timeout the worker keeps running and publishes its list later.
				sync.wait(5000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Connects to the remote server to get the bitmap for a certain icon
	 * 
	 * @param url
	 * @return Bitmap - a bitmap image for the plugin.
	 */
	private static Bitmap downloadBitmap(String url){
		Bitmap bitmap=null;

		// An empty string is what Plugin.getAttributeString returns for a missing attribute, so a
		// plugin without an icon gets a null bitmap and no network call.
		if(url!=null&&!url.equals("")){
			try{

				InputStream in = new URL(url).openStream();

				BufferedInputStream buf=new BufferedInputStream(in);	 

				bitmap = BitmapFactory.decodeStream(buf);

				buf.close();
				in.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}


	/**
	 * Creates an adapter built from the plugin information that is later used
	 * to display the plugin information.
	 *  
	 * @param ctx the context.
	 * 
	 * @return VelvalioAdapter a customized adapter 
	 */
	private VelvalioAdapter getPluginListAdapter(Context ctx){	

		// The catalogue is fetched only when none is loaded. The refresh menu item forces a fetch.
		if(plugins==null||plugins.size()<1)
			updateOnlinePluginList(ctx);

		VelvalioAdapter adapter=new VelvalioAdapter(ctx, R.layout.plugin_list_item);		

		ArrayList<String> installedPlugins=getInstalledPluginList(ctx);

		// Button label rule: not installed gives Install; installed with a versionCode below the
		// catalogue version gives Update; otherwise Uninstall. For example, installed 3 against
		// catalogue 4 gives Update. pluginAction relies on the Uninstall wording.
		for(Plugin p:plugins){

			String action="Install";

			if(p.packageName!=null
					&&installedPlugins.contains(p.packageName)){
				try {
					// getVersion stays -1 when the catalogue has no info child, so an installed
					// plugin without one is labelled Uninstall.
					if(ctx.getPackageManager().getPackageInfo(p.packageName,0).versionCode
							<p.getVersion())
						action="Update";							
					else
						action="X   Uninstall";
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}		
			}

			adapter.add(-1L, p.name, String.valueOf(p.compat),	action,
					new PluginResource(ctx,p.icon));
		}

		return adapter;
	}


	/**
	 * The full list of plugins that are installed into this device.
	 * 
	 * @param ctx the context.
	 * @param pluginType the kind of plugin (see PLUGIN_TYPE_*)
	 * 
	 * @return List<ResolveInfo> a list containing all plugin info.
	 */
	public static List<ResolveInfo> getInstalledPluginsInfo(Context ctx, int pluginType){

		List<ResolveInfo> info=new ArrayList<ResolveInfo>();

		Intent intent;
		switch(pluginType){
		case PLUGIN_TYPE_ANY:				
			// Recurses once per concrete type and concatenates, so a package serving both actions
			// appears more than once.
			info=getInstalledPluginsInfo(ctx, PLUGIN_TYPE_PROFILE);
			info.addAll(getInstalledPluginsInfo(ctx, PLUGIN_TYPE_LAYOUT));
			return info;
		case PLUGIN_TYPE_LAYOUT:
			intent= new Intent(INTENT_ACTION_LAYOUT);
			break;
		case PLUGIN_TYPE_PROFILE:
		default:
			intent= new Intent(INTENT_ACTION_PROFILE);
			break;			
		}
		intent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);	


		// Plugins may be exported as services or as activities for the action, so both are
		// queried.
		info.addAll(ctx.getPackageManager().queryIntentServices(intent, PackageManager.GET_SIGNATURES));
		info.addAll(ctx.getPackageManager().queryIntentActivities(intent, PackageManager.GET_SIGNATURES));

		return info;
	}


	/**
	 * Creates a string array containing the package names
	 * of all installed plugins.
	 * 
	 * @param ctx the context.
	 * 
	 * @return ArrayList<String> containing all plugin package names.
	 */
	private static ArrayList<String> getInstalledPluginList(Context ctx){

		// Shadows the static catalogue field; this list holds installed package names only.
		ArrayList<String> plugins=new ArrayList<String>();
		List<ResolveInfo> list=getInstalledPluginsInfo(ctx, PLUGIN_TYPE_ANY);
		if(list!=null)
			for(ResolveInfo ri : list){
				// A ResolveInfo from a service query carries serviceInfo and one from an activity
				// query carries activityInfo, so one of the two branches applies to each entry.
				if(ri!=null&&ri.serviceInfo!=null){
					plugins.add(ri.serviceInfo.packageName);				
				}
				else if(ri!=null&&ri.activityInfo!=null)				
					plugins.add(ri.activityInfo.packageName);
			}

		return plugins;
	}


	/**
	 * Triggered when a user clicks the install/uninstall button
	 * on the plugin manager. It performs the correct action based
	 * on the plugin information.
	 * 
	 * @param v the clicked button.
	 */
	public void pluginAction(View v){

		// Dispatches on the label set by getPluginListAdapter. Install and Update both go through
		// installApk, which downloads the catalogue apk again.
		if(((TextView)v).getText().toString().contains("Uninstall"))
			deleteApk(v);		
		else
			installApk(this, ((TextView)((View)v.getParent()).findViewById(R.id.text1))
					.getText().toString());
	}


	/**
	 * Attempts to install a plugin given its name.
	 * 
	 * @param ctx the context.
	 * @param pluginName the plugin name.
	 */
	private static void installApk(Context ctx, String pluginName) {

		// A missing name becomes "Undefined", which normally matches no catalogue entry and so
		// ends in the error message below.
		if(pluginName==null||pluginName.equals(""))
			pluginName="Undefined";

		try{        	

			String apkFileName=pluginName+"_tmpapk";
			Plugin plugin=null;

			// No break, so with duplicate names the last match wins. With no match, plugin stays
			// null and reading apkUrl throws into the catch, which reports the not-found message.
			for(Plugin p:plugins)
				if(p.name.equals(pluginName))
					plugin=p;

			URL url = new URL(plugin.apkUrl);
			InputStream stream=url.openStream();

			// The apk is written to the app's private files directory in world-readable mode so
			// the package installer, opened with a file URI, can read it. Each plugin name maps to
			// one fixed file, overwritten on each attempt.
			FileOutputStream output = ctx.openFileOutput(apkFileName, Context.MODE_WORLD_READABLE);
			byte data[] = new byte[1024];
			int len = 0;
			// Copies in 1 KB chunks until read() signals end of stream with -1.
			while((len = stream.read(data)) > 0){
				output.write(data, 0, len);
			}
			stream.close();
			output.close();


			Intent i=new Intent(	Intent.ACTION_VIEW).setDataAndType(
					Uri.fromFile(ctx.getFileStreamPath(apkFileName)),
					"application/vnd.android.package-archive");

			// Only hands the file to the system installer; the user confirms, and the list labels
			// change on the next focus gain.
			ctx.startActivity(i);

		}catch(Exception e){
			e.printStackTrace();

			errorMessage(ctx, "Installation information for plugin " 
					+ pluginName + " could not be found");
		}
	}


	/**
	 * Attempts to delete a plugin from the device.
	 * 
	 * @param v the clicked button.
	 */
	private void deleteApk(View v) {

		Intent i;
		String pluginName=((TextView)((View)v.getParent()).findViewById(R.id.text1))
		.getText().toString();
		Plugin plugin=null;

		for(Plugin p:plugins)
			if(p.name.equals(pluginName))
				plugin=p;

		if(plugin==null||plugin.packageName==null){
			errorMessage(this, "Could not find necesary information to unistall the " 
					+ pluginName + " plugin");
		}else{
			// The package: URI makes the system uninstall screen target the catalogue's package
			// name, which is why a plugin without one cannot be removed from here.
			i = new Intent(Intent.ACTION_DELETE,
					Uri.fromParts("package", plugin.packageName, null));
			startActivity(i);      
		}
	}


	/**
	 * Displays a plugin detail view of the currently selected
	 * plugin.
	 * 
	 * @param v the clicked button.
	 */
	public void showPluginInfo(View v) {

		String pluginName=((TextView)((View)v.getParent()).findViewById(R.id.text1))
		.getText().toString();
		Plugin plugin=null;

		for(Plugin p:plugins)
			if(p.name.equals(pluginName))
				plugin=p;

		if(plugin==null){
			errorMessage(this, "Could not display detailed information for the " 
					+ pluginName + " plugin.");
		}else
			showBasicDialog(plugin.getDetailsView(this), pluginName + " - Plugin info",
					"Ok", null, null);
	}


	/**
	 * Checks the current plugin versions with the ones available
	 * online and displays upgrade information if necessary.
	 * 
	 * @param ctx the context.
	 */
	public static void checkAvailableUpdates(final Context ctx){

		if(plugins==null||plugins.size()<1)
			updateOnlinePluginList(ctx);
		final VelvalioAdapter adapter=new VelvalioAdapter(ctx, R.layout.checked_list_item);		

		ArrayList<String> installedPlugins=getInstalledPluginList(ctx);

		// Fallback used when the own-package lookup fails; it is compared against the catalogue's
		// app version.
		int currentAppVersion=1;

		try {
			currentAppVersion=ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		debug("\n\nCURRENT VERSION: "+currentAppVersion);

		// A newer app version takes priority: the dialog offers the app update and plugin updates
		// are not checked in the same call.
		if(appVersion>currentAppVersion){

			TextView tv=new TextView(ctx);
			tv.setText("A new version of Velvalio is Available, do you want to update now?");
			tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.logo, 0, 0);
			tv.setPadding(5,5,5,5);
			tv.setTextSize(20);

			showBasicDialog(ctx, tv, "Velvalio Update", "No", "Google Play", 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try{
						Intent goToMarket=new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=com.velvalio.app"));

						ctx.startActivity(goToMarket);

					}catch (Exception e) {

						htmlErrorMessage(ctx, "Google play doesn't seem to be available" +
								" on your device. Please visit Velvalio's website to get" +
								" the latest apk:<br><br><a href='https://developers.maker.example/" +
								"projects/app/wiki'>Velvalio website</a>");
					}

				}
			});

		}else{
			// Lists only installed plugins whose installed versionCode is below the catalogue
			// version, the same rule as the Update label.
			for(Plugin p:plugins){

				try {
					if(p.packageName!=null
							&&installedPlugins.contains(p.packageName)){
						if((ctx.getPackageManager().getPackageInfo(p.packageName,0).versionCode)
								<p.getVersion()){
							// Icons are scaled to 80 by 80 pixels for the update dialog, and
							// plugins without an icon get a null bitmap.
							int iconSize=80;
							adapter.add(-1L, p.name, null,	null,
									new PluginResource(ctx,p.icon==null?null:Bitmap.createScaledBitmap(
											p.icon, iconSize, iconSize, true)));


						}		
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}		
			}

			if(adapter.getCount()>0){

				final ListView lv=new ListView(ctx);
				lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				lv.setAdapter(adapter);

				showBasicDialogNoScroll(ctx, lv, "Plugin updates available", "Cancel",
						"Update selected", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each checked row's value is passed to installApk as the plugin name, so
						// it must equal a catalogue name to resolve an apk URL.
						for(int i=0;i<adapter.getCount();i++)
							if(lv.isItemChecked(i)){
								debug("updating.... "+ adapter.getItemValue(i));

								installApk(ctx,(String) adapter.getItemValue(i));
							}
					}
				});
			}
		}
	}

	/**
	 * Handles option menu display.
	 * 
	 * @param menu the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, 0, 0, "Refresh list").setIcon(R.drawable.ic_menu_refresh);		           
		return true;
	}

	/**
	 * Handles options selection.
	 * 
	 * @param item menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case 0:
			// Fetches unconditionally, unlike getPluginListAdapter, then reuses the focus handler
			// to rebuild the list adapter from the new catalogue.
			updateOnlinePluginList(this);
			onWindowFocusChanged(true);
			break;
		}

		return true;
	}

	/**
	 * Wrapper class for a plugin info and metadata.
	 * Use this class to construct a meta information about
	 * a certain plugin.
	 * 
	 */
	@SuppressWarnings("unused")
	public static class Plugin{

		/**
		 * Kept so version and detail data can be read from child elements later instead of in the
		 * constructor.
		 */
		private Node node;
		private String name;
		private String packageName;
		private String apkUrl;
		/**
		 * -1 marks not yet read from the info child; see getVersion.
		 */
		private int version;
		private String compat;
		private Bitmap icon;

		private String description;
		private String link;
		private int uclibVersion;
		private HashMap<String,Bitmap> profiles;
		private HashMap<String,Bitmap> layouts;

		/**
		 * Attributes absent from the XML become empty strings, and the icon is downloaded
		 * immediately.
		 */
		private Plugin(Node pluginNode){

			node=pluginNode;
			name=getAttributeString(node,"name");
			apkUrl=getAttributeString(node,"apk");
			packageName=getAttributeString(node,"package");
			icon=downloadBitmap(getAttributeString(node,"icon"));
			compat=getAttributeString(node,"compatibility");

			version=-1;

		}

		/**
		 * Returns "" rather than null for a missing attribute, which callers treat as no value.
		 */
		String getAttributeString(Node n, String item){
			return n.getAttributes().getNamedItem(item)!=null?
					n.getAttributes().getNamedItem(item).getNodeValue():"";
		}



		/**
		 * A missing attribute yields 0, while a non-numeric value makes Integer.valueOf throw.
		 */
		int getAttributeInt(Node n, String item){

			return n.getAttributes().getNamedItem(item)!=null?
					Integer.valueOf(n.getAttributes().getNamedItem(item).getNodeValue()):0;
		}

		/**
		 * Scans the children only while version is negative. If there is no info element the scan
		 * repeats on every call and -1 is returned. Several info elements leave the last one's
		 * value.
		 */
		int getVersion(){

			if(version<0)
				for(int i=0;i<node.getChildNodes().getLength();i++){
					Node n=node.getChildNodes().item(i);
					if(n.getNodeName().equals("info"))
						version=getAttributeInt(n,"version");
				}	
			return version;
		}

		View getDetailsView(Context ctx){

			// A null profiles map marks the children as not yet parsed, so the detail fields and
			// the preview downloads happen once per Plugin.
			if(profiles==null){
				profiles=new HashMap<String,Bitmap>();
				layouts=new HashMap<String,Bitmap>();
				for(int i=0;i<node.getChildNodes().getLength();i++){
					Node n=node.getChildNodes().item(i);
					if(n.getNodeName().equals("info")){	
						version=getAttributeInt(n,"version");
						uclibVersion=getAttributeInt(n,"uclib_version");
						description=getAttributeString(n,"description");
						link=getAttributeString(n,"link");
					}
					else if(n.getNodeName().equals("profiles")){
						for(int k=0;k<n.getChildNodes().getLength();k++)
							if(n.getChildNodes().item(k).getNodeName().equals("profile"))
							{
								// Profiles without a non-empty icon attribute reuse the plugin's
								// own icon, which may itself be null.
								Node nodeIcon=n.getChildNodes().item(k).getAttributes().getNamedItem("icon");
								// HashMap keys are names, so duplicate names keep the last entry
								// and display order is not document order.
								profiles.put(getAttributeString(n.getChildNodes().item(k),"name"),
										nodeIcon!=null&&!nodeIcon.getNodeValue().equals("")?
												downloadBitmap(nodeIcon.getNodeValue()):icon);
							}
					}
					else if(n.getNodeName().equals("layouts"))
						for(int k=0;k<n.getChildNodes().getLength();k++)
							if(n.getChildNodes().item(k).getNodeName().equals("layout")){
								// Layouts use the preview attribute the same way profiles use
								// icon, with the same fallback to the plugin icon.
								Node nodePreview=n.getChildNodes().item(k).getAttributes().getNamedItem("preview");
								layouts.put(getAttributeString(n.getChildNodes().item(k),"name"),
										nodePreview!=null&&!nodePreview.getNodeValue().equals("")?
												downloadBitmap(nodePreview.getNodeValue()):icon);
							}
				}	
			}

			View details= LayoutInflater.from(ctx).inflate(R.layout.plugin_details, null);

			((TextView)details.findViewById(R.id.plugin_version)).setText("Version: "+ version);
			((TextView)details.findViewById(R.id.uclib_version)).setText("UCLib version: "+ uclibVersion);
			((TextView)details.findViewById(R.id.plugin_description)).setText(description);
			((TextView)details.findViewById(R.id.plugin_link)).setText("More info: " + link);					

			// An empty profiles section hides its label view entirely.
			if(profiles.size()<1)
				((TextView)details.findViewById(R.id.profiles_label)).setVisibility(View.GONE);
			else{
				int padding=5;
				// Images are scaled to 45 by 45 pixels, with a 10-pixel gap between image and
				// name.
				int iconSize=45;
				LinearLayout ll=(LinearLayout)details.findViewById(R.id.profile_list);
				for(String s:profiles.keySet()){

					TextView tv=new TextView(ctx);
					tv.setText(s);
					tv.setTextColor(Color.WHITE);
					if(profiles.get(s)!=null){
						Drawable d=new BitmapDrawable(
								Bitmap.createScaledBitmap(profiles.get(s), iconSize, iconSize, true));
						tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);										
						tv.setCompoundDrawablePadding(padding*2);
						tv.setPadding(0, 2, 0, padding);
					}
					ll.addView(tv);
				}
			}

			// Same layout and sizing as the profiles block, applied to the layouts map and list.
			if(layouts.size()<1)
				((TextView)details.findViewById(R.id.layouts_label)).setVisibility(View.GONE);
			else{
				int padding=5;
				int iconSize=45;
				LinearLayout ll=(LinearLayout)details.findViewById(R.id.layout_list);
				for(String s:layouts.keySet()){

					TextView tv=new TextView(ctx);
					tv.setText(s);
					tv.setTextColor(Color.WHITE);
					if(layouts.get(s)!=null){
						Drawable d=new BitmapDrawable(
								Bitmap.createScaledBitmap(layouts.get(s), iconSize, iconSize, true));
						tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);										
						tv.setCompoundDrawablePadding(padding*2);
						tv.setPadding(0, 2, 0, padding);
					}
					ll.addView(tv);
				}
			}

			return details;
		}

		/**
		 * version shows -1 and uclibVersion 0 until getVersion or getDetailsView has read the info
		 * element.
		 */
		String getDebugInfo(){
			return "Plugin info____\n" +
					"Name: \t\t"+name+"\n" +
					"Apk URL: \t\t"+apkUrl+"\n" +
					"Icon: \t\t"+icon+"\n" +
					"Version: \t\t"+version+"\n"+
					"UCP Version: 2\t" + uclibVersion +"\n" +
					"_____________";
		}

	}	

}
