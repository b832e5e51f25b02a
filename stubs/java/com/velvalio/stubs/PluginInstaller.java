package com.velvalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does under Robolectric what Android does when the stand-in plugin app is installed: registers
 * its service with the PROFILE intent filter of its two profiles, installs its package with a
 * versionCode, creates the service and hands its binder to the app for each profile's bind intent.
 */
public class PluginInstaller {
	public static final String PACKAGE = "com.velvalio.stubs.plugin";
	public static final int VERSION_CODE = 1;
	static final String ACTION_PROFILE = "velvalio.intent.action.PROFILE";
	static final String[] PROFILES = { MediaPlayerProfile.PROFILE_NAME, WakeOnLanProfile.PROFILE_NAME };

	public static StubPlugin install() {
		return install(VERSION_CODE);
	}

	public static StubPlugin install(int versionCode) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);

		ComponentName service = new ComponentName(PACKAGE, StubPlugin.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		IntentFilter filter = new IntentFilter(ACTION_PROFILE);
		for (String profile : PROFILES) {
			filter.addCategory(profile);
		}
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, filter);

		StubPlugin plugin = Robolectric.buildService(StubPlugin.class).create().get();
		IBinder binder = plugin.onBind(null);
		for (String profile : PROFILES) {
			Intent bind = new Intent(ACTION_PROFILE).addCategory(profile).setPackage(PACKAGE);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, binder);
		}
		return plugin;
	}
}
