/*
 * Connects to the shared in-process MediaPlayerDevice: init succeeds when the device is reachable
 * and the password from setPassword, or else the decrypted Password parameter, matches; close only
 * clears the active flag.
 */
package com.velvalio.stubs;

import android.text.InputType;

import com.velvalio.ucl.api.BrowsableAPI;
import com.velvalio.ucl.api.ControllerAPI;
import com.velvalio.ucl.api.TextParameter;
import com.velvalio.ucl.plugin.PlaylistManager;
import com.velvalio.ucl.plugin.Profile;
import com.velvalio.ucl.plugin.ProfileAnnouncer;

/**
 * Stand-in plugin's "Media_Player" profile: a connection to the stand-in MediaPlayerDevice, with
 * a controller, a browser of the device's files and a playlist, all built on the plugin library.
 */
public class MediaPlayerProfile extends Profile {
	public static final String PROFILE_NAME = "Media_Player";
	static final String NAME = "Player name";
	static final String PASSWORD = "Password";

	private final MediaController controller;
	private final MediaBrowser browser;
	private final MediaPlaylist playlist;
	private String givenPassword;
	private boolean active;

	public MediaPlayerProfile(ProfileAnnouncer announcer) {
		super(announcer);
		defineParameter(NAME, new TextParameter("Media player", true));
		defineParameter(PASSWORD, new TextParameter("", false, InputType.TYPE_TEXT_VARIATION_PASSWORD));
		controller = new MediaController(this);
		browser = new MediaBrowser(this);
		playlist = new MediaPlaylist();
	}

	@Override
	public String getIconName() {
		return "media_player";
	}

	@Override
	public BrowsableAPI getBrowser() {
		return browser;
	}

	@Override
	public ControllerAPI getController() {
		return controller;
	}

	@Override
	public PlaylistManager getPlaylistManager() {
		return playlist;
	}

	@Override
	public String getTargetNameField() {
		return NAME;
	}

	@Override
	public String getProfileName() {
		return PROFILE_NAME;
	}

	/** Connects with the password given by setPassword, else with the password parameter. */
	@Override
	public boolean init() {
		active = MediaPlayerDevice.get().connect(givenPassword != null ? givenPassword : getDecryptedValue(PASSWORD));
		return active;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean isPasswordRequired() {
		return MediaPlayerDevice.get().isReachable() && MediaPlayerDevice.get().asksPassword();
	}

	@Override
	public void setPassword(String password) {
		givenPassword = password;
	}

	@Override
	public void close() {
		active = false;
	}
}
