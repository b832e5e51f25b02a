package com.velvalio.stubs;

import com.velvalio.ucl.plugin.ProfileAnnouncer;

/**
 * Stand-in plugin app: the service, built on the plugin library's ProfileAnnouncer, that hands out
 * sessions of the Media_Player and Wake_On_Lan profiles.
 */
public class StubPlugin extends ProfileAnnouncer {
	public StubPlugin() {
		defineProfile(MediaPlayerProfile.PROFILE_NAME, MediaPlayerProfile.class);
		defineProfile(WakeOnLanProfile.PROFILE_NAME, WakeOnLanProfile.class);
	}
}
