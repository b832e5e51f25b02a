/*
 * Checks that the binder interfaces still work when a host in another process calls them. Each
 * local object is wrapped in a plain Binder that forwards every transaction, so Stub.asInterface
 * cannot find a local interface and returns the generated Proxy instead. The first test drives one
 * media player session through the profile, its controller, its playlist and a file browser. It
 * checks results against the static MediaPlayerDevice state that they all share. The second test
 * sends a ConfigurationBase holding one parameter through a Parcel and checks what each parameter
 * type keeps.
 */
package com.velvalio.ucl.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.text.InputType;

import com.velvalio.stubs.MediaPlayerDevice;
import com.velvalio.stubs.MediaPlayerProfile;
import com.velvalio.stubs.StubPlugin;
import com.velvalio.ucl.plugin.LocalFilePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Calls through the Proxy of each binder interface, as a host in another process makes them. */
@RunWith(RobolectricTestRunner.class)
public class CrossProcessTest {
	/** A binder of another process: it has no local interface and hands each call on. */
	static IBinder remote(final IInterface local) {
		// This anonymous Binder never attaches an interface, so queryLocalInterface yields null
		// and asInterface falls back to the Proxy. Every call is then marshalled into Parcels
		// before it reaches the real stub.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
				// The code, data, reply and flags are passed on unchanged, so the real stub's
				// onTransact decodes exactly what the Proxy wrote.
				return local.asBinder().transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void eachInterfaceCrossesThroughItsProxy() throws Exception {
		// Device state is static and shared, so it is reset to make the volume and password start
		// from known values.
		MediaPlayerDevice.reset();
		// The service binder is turned into an interface and then forwarded through remote. As a
		// result, every ProfileBinder call goes through ProfileBinder.Proxy.
		ProfileBinder plugin = ProfileBinder.Stub.asInterface(remote(
				ProfileBinder.Stub.asInterface(Robolectric.buildService(StubPlugin.class).create().get().onBind(null))));
		ConfigurationBase conf = new ConfigurationBase();
		conf.setId(3);
		conf.put("Player name", new TextParameter("Den", true));
		ProfileAPI session = plugin.getSession("Media_Player", conf, new ConfigurationBase(), null);
		// The returned session is wrapped again so that the profile's own calls cross a Proxy too.
		// assertNotSame confirms that a different object came back.
		ProfileAPI profile = ProfileAPI.Stub.asInterface(remote(session));
		assertNotSame(session, profile);
		assertEquals("Media_Player", profile.getProfileName());
		assertEquals("Player name", profile.getTargetNameField());
		assertEquals("media_player", profile.getIconName());
		ConfigurationBase defaults = profile.getDefaultConfiguration();
		// The expected list fixes the key order, so the defaults must come back in their
		// definition order after crossing the parcel.
		assertEquals(Arrays.asList("Player name", "Password"), Arrays.asList(defaults.keySet().toArray()));
		// The default configuration reports the player name given in the session's configuration,
		// not an empty value.
		assertEquals("Den", defaults.get("Player name").getStringValue());
		assertTrue(((TextParameter) defaults.get("Password")).isEncrypted());
		assertTrue(profile.getDefaultOptions().containsKey("Periodical check"));
		// With a password set on the device, init fails until the profile has sent the matching
		// password through setPassword.
		MediaPlayerDevice.get().setPassword("pw");
		assertTrue(profile.isConnectable());
		assertTrue(profile.isPasswordRequired());
		assertFalse(profile.init());
		profile.setPassword("pw");
		assertTrue(profile.init());
		assertTrue(profile.isActive());
		// close makes isActive false again, even after a successful init.
		profile.close();
		assertFalse(profile.isActive());

		ControllerAPI controller = ControllerAPI.Stub.asInterface(remote(profile.getController()));
		assertEquals(19, controller.getActionList().size());
		assertEquals("OSD", controller.getPredefinedKeys().get(0).getString("Tag"));
		assertEquals("key up", controller.getDefaultEditableCommands().get("up").getStringValue());
		assertTrue(controller.isAdvancedController());
		// A null device list must cross the parcel as null, not as an empty list.
		assertNull(controller.getDeviceList());
		assertEquals("velvalio1", controller.getLayoutName());
		assertEquals(Arrays.asList("Play folder"), controller.getContextMenuItems(CommonBase.ITEM_TYPE_DIRECTORY));
		assertTrue(controller.execute("volume_up"));
		// An action that is not defined makes execute return false instead of throwing.
		assertFalse(controller.execute("unknown"));
		// A single volume_up from the reset state leaves the device volume at 55.
		assertEquals(55, MediaPlayerDevice.get().getVolume());

		PlaylistAPI playlist = PlaylistAPI.Stub.asInterface(remote(profile.getPlaylistManager()));
		java.io.File song = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "song.mp3");
		// The file holds 48000 zero bytes, and getMediaDuration later reports 3 for it.
		new java.io.FileOutputStream(song).write(new byte[48000]);
		playlist.add(song.getPath());
		playlist.add("/music/other.mp3");
		// Ids follow the order of add, counting from 0, so the second entry has id 1. Its toString
		// is the bare file name.
		assertEquals(1L, playlist.getPlaylistItems().get(1).getId());
		assertEquals("other.mp3", playlist.getPlaylistItems().get(1).toString());
		playlist.play(0, 0L);
		assertEquals(0, playlist.getPlayingMediaIndex());
		assertTrue(controller.isPlaying());
		assertEquals("song.mp3", controller.getPlayingMedia());
		assertEquals(3, controller.getMediaDuration());
		controller.seek(2);
		assertEquals(2, controller.getMediaPosition());
		// The Enqueue context item appends third.mp3. Removing index 1 with id 1 then drops
		// other.mp3, leaving song.mp3 and third.mp3.
		controller.onItemSelected("Enqueue", "/music/third.mp3");
		playlist.remove(1, 1L);
		assertEquals("[song.mp3, third.mp3]", playlist.getPlaylistItems().toString());
		playlist.clear();
		assertTrue(playlist.getPlaylistItems().isEmpty());

		LocalFilePicker local = new LocalFilePicker();
		BrowsableAPI browser = BrowsableAPI.Stub.asInterface(remote(local));
		// browse(null) lists the picker's current directory with ".." first. song.mp3 appears
		// because it was written to external storage above.
		assertEquals("[.., song.mp3]", browser.browse(null).toString());
		assertEquals(local.getCurrentDir(), browser.getCurrentDir());
		assertEquals(2, browser.getItemType("song.mp3"));
		// The full path is the current directory with the name appended, so getCurrentDir already
		// ends with a separator.
		assertEquals(local.getCurrentDir() + "song.mp3", browser.getFullPath("song.mp3"));
		// Selecting a file returns null and records the file's full path as the last selected
		// item.
		assertNull(browser.onItemSelected("song.mp3"));
		assertEquals(local.getCurrentDir() + "song.mp3", browser.getLastSelectedItem());
		assertNull(browser.getCover("song.mp3"));
		assertEquals("..", browser.browseBack().get(0).toString());
	}

	/**
	 * The id 12 is checked after the round trip, so a parameter cannot be read back while the
	 * configuration's own id is lost.
	 */
	private static Parameter roundTrip(Parameter parameter) {
		ConfigurationBase conf = new ConfigurationBase();
		conf.setId(12);
		conf.put("p", parameter);
		Parcel parcel = Parcel.obtain();
		conf.writeToParcel(parcel, 0);
		// Writing leaves the read position at the end, so it is rewound before CREATOR reads the
		// data back.
		parcel.setDataPosition(0);
		ConfigurationBase copy = ConfigurationBase.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(12, copy.getId());
		return copy.get("p");
	}

	@Test
	public void eachParameterTypeCrossesAParcel() {
		// true makes the parameter mandatory, and the password input type makes it come back
		// encrypted.
		TextParameter password = (TextParameter) roundTrip(new TextParameter("x", true, InputType.TYPE_TEXT_VARIATION_PASSWORD));
		assertEquals("x", password.getStringValue());
		assertTrue(password.isMandatory() && password.isEncrypted());

		SpinnerParameter spinner = new SpinnerParameter(false, "a", "b");
		spinner.setValue("b");
		spinner = (SpinnerParameter) roundTrip(spinner);
		assertEquals("b", spinner.getStringValue());
		// The default value is the first option, "a", even though "b" was selected before the
		// round trip.
		assertEquals("a", spinner.getDefaultValue());

		BooleanParameter bool = (BooleanParameter) roundTrip(new BooleanParameter(true, true));
		assertTrue(bool.getBooleanValue() && bool.isMandatory());

		GalleryParameter gallery = (GalleryParameter) roundTrip(new GalleryParameter(new VelvalioAdapter(null, 0), true));
		// The gallery comes back without its adapter and reads as not mandatory.
		assertNull(gallery.getAdapter());
		assertFalse(gallery.isMandatory());

		LocalFilePicker picker = new LocalFilePicker();
		BrowserParameter browser = (BrowserParameter) roundTrip(new BrowserParameter(picker, "/music", false));
		assertEquals("/music", browser.getStringValue());
		// The browsable object that comes back is compared with equals against the original
		// picker.
		assertEquals(picker, browser.getBrowsable());
		// A browser parameter that has no browsable keeps it null across the parcel.
		assertNull(((BrowserParameter) roundTrip(new BrowserParameter(null, false))).getBrowsable());
	}
}
