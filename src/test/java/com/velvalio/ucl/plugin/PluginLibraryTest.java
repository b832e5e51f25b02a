/*
 * Exercises the plugin library from the plugin side and from the host side. The announcer service
 * hands out cached sessions through ProfileBinder. Profiles and controllers keep parameters,
 * options, commands and keys. Browsables sort, walk directories and download bitmaps, and a
 * playlist manager keeps its queue and playing index. MediaPlayerDevice keeps static device state
 * shared by every profile, so it is reset before each test.
 */
package com.velvalio.ucl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;

import com.velvalio.stubs.MediaPlayerDevice;
import com.velvalio.stubs.MediaPlayerProfile;
import com.velvalio.stubs.PluginListServer;
import com.velvalio.stubs.StubPlugin;
import com.velvalio.stubs.WakeOnLanProfile;
import com.velvalio.ucl.api.AdapterItem;
import com.velvalio.ucl.api.ConfigurationBase;
import com.velvalio.ucl.api.ProfileAPI;
import com.velvalio.ucl.api.ProfileBinder;
import com.velvalio.ucl.api.TextParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The plugin library as a plugin app (the stand-in of stubs/) and the host use it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginLibraryTest {
	@Before
	public void resetPlayer() {
		MediaPlayerDevice.reset();
	}

	/**
	 * Arguments come as name and value pairs, and each value becomes a non-mandatory
	 * TextParameter. An odd count would make the final i + 1 read past the end of the array.
	 */
	static ConfigurationBase conf(long id, String... namesAndValues) {
		ConfigurationBase conf = new ConfigurationBase();
		conf.setId(id);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			conf.put(namesAndValues[i], new TextParameter(namesAndValues[i + 1], false));
		}
		return conf;
	}

	@Test
	public void theAnnouncerCachesSessionsPerIdAppliesTheirSettingsAndClosesThemOnDestroy() throws Exception {
		ServiceController<StubPlugin> service = Robolectric.buildService(StubPlugin.class).create();
		ProfileBinder plugin = ProfileBinder.Stub.asInterface(service.get().onBind(null));
		// The three configurations are the settings, the options and the editable commands.
		// Mapping "up" to "key north" makes execute("up") send that command to the device.
		ProfileAPI den = plugin.getSession("Media_Player", conf(7, "Player name", "Den"), conf(-1, "Home directory", "/music/"), conf(-1, "up", "key north"));
		assertEquals("Den", ((Profile) den).getValue("Player name"));
		assertEquals("/music/", ((Profile) den).getOptionValue("Home directory"));
		den.getController().execute("up");
		assertEquals("key north", MediaPlayerDevice.get().getLastCommand());

		// A session is cached by its configuration id: id 7 returns the same session, id 8 gives a
		// new one, and id -1 is never reused.
		assertSame(den, plugin.getSession("Media_Player", conf(7), conf(-1), null));
		assertNotSame(den, plugin.getSession("Media_Player", conf(8), conf(-1), null));
		assertNotSame(plugin.getSession("Media_Player", conf(-1), conf(-1), null), plugin.getSession("Media_Player", conf(-1), conf(-1), null));
		assertEquals("Wake_On_Lan", plugin.getSession("Wake_On_Lan", conf(7), conf(-1), null).getProfileName());
		// A profile name the plugin does not know gives null rather than an exception.
		assertNull(plugin.getSession("Undefined_Profile", conf(7), conf(-1), null));

		assertTrue(den.init());
		// Destroying the service closes the cached sessions, so the session that init activated is
		// no longer active.
		service.destroy();
		assertFalse(den.isActive());
	}

	@Test
	public void profilesAndControllersKeepParametersPasswordsCommandsAndKeys() throws Exception {
		MediaPlayerProfile profile = new MediaPlayerProfile(null);
		TextParameter password = new TextParameter("", false, InputType.TYPE_TEXT_VARIATION_PASSWORD);
		EditText typed = new EditText(RuntimeEnvironment.getApplication());
		typed.setText("secret");
		password.setValue(typed);
		// The encrypted string from the password parameter is stored as it is, and
		// getDecryptedValue recovers "secret".
		profile.setValue("Password", password.getStringValue());
		profile.setValue("Undefined", "x");
		assertEquals("secret", profile.getDecryptedValue("Password"));
		// A key that was never set decrypts to null, and a key that was never defined ignores
		// setValue and reads as null.
		assertNull(profile.getDecryptedValue("Player name"));
		assertNull(profile.getValue("Undefined"));
		assertEquals("10", profile.getOptionValue("Periodical check"));
		assertEquals("~/", profile.getOptionValue("Home directory"));

		Controller controller = (Controller) profile.getController();
		// The last argument true makes the command editable, so it shows in the default editable
		// commands.
		controller.defineCommand("play_pause", "play", true);
		assertEquals("play", controller.getCommand("play_pause"));
		assertEquals("play", controller.getDefaultEditableCommands().get("play_pause").getStringValue());
		List<String> actions = controller.getActionList();
		// The action list begins with play_pause and stop and holds 19 actions in all.
		assertEquals(Arrays.asList("play_pause", "stop"), actions.subList(0, 2));
		assertEquals(19, actions.size());
		Bundle key = controller.getPredefinedKeys().get(0);
		assertEquals("OSD", key.getString("Tag"));
		assertEquals("info", key.getString("Command"));

		// An unconnected profile cannot connect, init returns false, it has no periodical check
		// option and it has no browser.
		UnconnectedProfile local = new WakeOnLanProfile(null);
		assertFalse(local.isConnectable());
		assertFalse(local.init());
		assertFalse(local.getDefaultOptions().containsKey("Periodical check"));
		assertNull(local.getBrowser());
	}

	/** A picker whose item types are told by their names, to sort them. */
	private static class Picker extends LocalFilePicker {
		@Override
		public int getItemType(String item) {
			// The item type is read from the name: ".." gives 4, "dir" gives 1, ".avi" gives 3,
			// and anything else gives 2.
			return item.startsWith("..") ? 4 : item.startsWith("dir") ? 1 : item.endsWith(".avi") ? 3 : 2;
		}

		List<AdapterItem> sort(String... names) {
			List<AdapterItem> items = new ArrayList<AdapterItem>();
			for (String name : names) items.add(new AdapterItem(-1L, name, null, null, null));
			// standardSort puts ".." first, then directories, then files. Types 2 and 3 are
			// merged, so "a.txt", "B.avi" and "c.txt" sort by name ignoring case.
			standardSort(items);
			return items;
		}

		Bitmap download(String url) {
			// This exposes the inherited downloadBitmap so the test can call it with a URL.
			return downloadBitmap(url);
		}
	}

	@Test
	public void browsablesSortBrowseGoBackTypeAndDownload() throws Exception {
		assertEquals("[.., dir a, dir B, a.txt, B.avi, c.txt]",
				new Picker().sort("c.txt", "dir B", "B.avi", "..", "a.txt", "dir a").toString());
		assertEquals("[..a, ..B]", new Picker().sort("..a", "..B").toString());

		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		new File(music, "Live").mkdirs();
		new File(music, "a.mp3").createNewFile();
		LocalFilePicker files = new LocalFilePicker();
		String root = files.getCurrentDir();
		assertEquals("[.., Music]", files.browse(null).toString());
		assertEquals("[.., Live, a.mp3]", files.browse("Music").toString());
		assertEquals(1, files.getItemType("Live"));
		assertEquals(2, files.getItemType("a.mp3"));
		files.onItemSelected("a.mp3");
		assertEquals(music.getAbsolutePath() + "/a.mp3", files.getLastSelectedItem());
		// Browsing into a file lists only "..", and two browseBack calls then return to the
		// starting directory.
		assertEquals("[..]", files.browse("a.mp3").toString());
		files.browseBack();
		files.browseBack();
		assertEquals(root, files.getCurrentDir());

		PluginListServer server = PluginListServer.standIn();
		try {
			Bitmap icon = new Picker().download(server.url("media_player.png"));
			assertEquals(50, icon.getWidth());
			// A path the server does not have downloads as null instead of throwing.
			assertNull(new Picker().download(server.url("missing.png")));
		} finally {
			server.stop();
		}
		FileOutputStream fifty = new FileOutputStream(new File(music, "fifty.png"));
		// A 50 by 10 PNG is written into the Music directory, and a server rooted there serves it.
		Bitmap.createBitmap(50, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fifty);
		fifty.close();
		server = new PluginListServer(music);
		try {
			assertFalse(new Picker().download(server.url("fifty.png")).isRecycled());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPlaylistManagerPlaysRemovesAndClearsTheQueue() throws Exception {
		PlaylistManager playlist = (PlaylistManager) new MediaPlayerProfile(null).getPlaylistManager();
		playlist.add("/music/a.mp3");
		playlist.add("/music/b.mp3");
		// play takes the index and the id, both 1 here. Removing the entry before it moves the
		// playing index down from 1 to 0.
		playlist.play(1, 1);
		assertEquals(1, playlist.getPlayingMediaIndex());
		playlist.remove(0, 0);
		assertEquals("b.mp3", playlist.getPlaylistItems().get(0).toString());
		assertEquals(0, playlist.getPlayingMediaIndex());
		playlist.clear();
		assertTrue(playlist.getPlaylistItems().isEmpty());
		// Clearing the queue resets the playing index to -1.
		assertEquals(-1, playlist.getPlayingMediaIndex());
	}
}
