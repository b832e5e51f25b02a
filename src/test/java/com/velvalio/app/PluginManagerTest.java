/*
 * Tests of the plugin manager and of the plugin and app update prompts shown when the launcher
 * starts. A PluginListServer serves an XML plugin list, and its apk and icon files, from a folder.
 * serveList points the system property velvalio.pluginListUrl at that list, so later reads fetch
 * it. The second test clears the static PluginManager field "plugins" with setStatic before
 * relaunching, because otherwise the launcher would not see the new list. Each temporary site is
 * stopped after the launch or click that reads it.
 */
package com.velvalio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalio.stubs.PluginInstaller;
import com.velvalio.stubs.PluginListServer;
import com.velvalio.ucl.host.PluginManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class PluginManagerTest extends AppTest {
	private static View row(ListView plugins, String name) throws Exception {
		// The list is filled asynchronously, so the row is awaited before it is returned.
		waitUntil(() -> shadowOf(plugins).findItemContainingText(name) != null);
		return shadowOf(plugins).findItemContainingText(name);
	}

	private static String action(ListView plugins, String name) throws Exception {
		// R.id.text3 holds the row's action label (Install, Update or Uninstall) and is also the
		// view clicked to run it.
		return ((TextView) row(plugins, name).findViewById(R.id.text3)).getText().toString();
	}

	/** The apk that the installer was asked to open is the one that the server lists. */
	private static void assertInstalls(Intent install, String apk) throws Exception {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's file is compared byte for byte with the apk under the stubs.dir
		// property's server folder.
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "server/" + apk).toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	/** From now on the plugin-list site serves this list, and the folder's other files. */
	private static PluginListServer serveList(File folder, String list) throws Exception {
		Files.write(new File(folder, "plugin_list.xml").toPath(), list.getBytes());
		PluginListServer site = new PluginListServer(folder);
		// The property is global, so each later read of the plugin list goes to this site until it
		// is set again.
		System.setProperty("velvalio.pluginListUrl", site.url("plugin_list.xml"));
		return site;
	}

	@Test
	public void theOnlineListInstallsUpdatesUninstallsShowsDetailsAndRefreshes() throws Exception {
		PluginManager manager = start(PluginManager.class, new Intent()).get();
		ListView plugins = manager.findViewById(R.id.plugin_list);
		assertEquals(2, plugins.getCount());
		// The installed plugin is listed as Media Player and offered as an Update, while Other
		// Player is offered as an Install.
		assertEquals("Update", action(plugins, "Media Player"));
		assertEquals("Install", action(plugins, "Other Player"));

		row(plugins, "Media Player").findViewById(R.id.details_btn).performClick();
		String details = dialogText();
		assertTrue(details, details.startsWith("Media Player - Plugin info\nVersion: 2\nUCLib version: 1\nStand-in media player"));
		assertTrue(details.contains("Media_Player") && details.contains("Wake_On_Lan") && details.contains("velvalio1"));

		row(plugins, "Other Player").findViewById(R.id.text3).performClick();
		// Each click starts a view intent for the package installer, which opens the apk
		// downloaded from the list.
		assertInstalls(nextStarted(manager), "other_player.apk");
		row(plugins, "Media Player").findViewById(R.id.text3).performClick();
		assertInstalls(nextStarted(manager), "media_player.apk");

		// Refresh reads the list anew: the site now lists Media Player 2, now installed, and a third plugin.
		PluginInstaller.install(2);
		String list = new String(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "server/plugin_list.xml").toPath()));
		PluginListServer changedSite = serveList(Files.createTempDirectory("changed").toFile(),
				list.replace("{base}", server.getBase()).replace("Other Player", "Third Player"));
		shadowOf(manager).clickMenuItem(0);
		// The site is stopped right after the refresh click, so the later assertions show that the
		// list had already been read.
		changedSite.stop();
		assertEquals("Install", action(plugins, "Third Player"));
		assertEquals(null, shadowOf(plugins).findItemContainingText("Other Player"));
		assertEquals("X   Uninstall", action(plugins, "Media Player"));
		row(plugins, "Media Player").findViewById(R.id.text3).performClick();
		Intent uninstall = nextStarted(manager);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// Uninstalling starts ACTION_DELETE with a "package:" URI for the plugin's package.
		assertEquals("package:" + PluginInstaller.PACKAGE, uninstall.getDataString());
	}

	@Test
	public void theStartShowsTheVersionNotesOnceThenOffersPluginAndAppUpdates() throws Exception {
		launchWithControlSet();
		launch();
		// The second launch is the one that shows the version notes.
		assertTrue(dialogText().startsWith("Version Update: v0.4"));

		// More updates than the dialog shows: the installed stand-in listed under nine names, the
		// first without its icon.
		File many = Files.createTempDirectory("many").toFile();
		StringBuilder nine = new StringBuilder("<plugins>");
		// All nine entries name the installed package at version 2. Each apk is a one-byte file
		// holding its index, so the apk an install opens can be identified, and entry 0 links to
		// an icon the server does not have.
		for (int i = 0; i < 9; i++) {
			Files.write(new File(many, i + ".apk").toPath(), new byte[] { (byte) i });
			nine.append("<plugin name=\"P" + i + "\" package=\"" + PluginInstaller.PACKAGE + "\" apk=\"{base}/" + i
					+ ".apk\" icon=\"" + server.url(i == 0 ? "missing.png" : "media_player.png") + "\"><info version=\"2\" /></plugin>");
		}
		PluginListServer nineUpdates = serveList(many, nine.append("</plugins>").toString());
		setStatic(PluginManager.class, "plugins", null);
		Velvalio launcher = launch().get();
		AlertDialog updates = (AlertDialog) dialog();
		assertTrue(dialogText().startsWith("Plugin updates available"));
		ListView selection = find(updates.getWindow().getDecorView(), ListView.class);
		waitUntil(() -> selection.getChildCount() > 0);
		// Fewer than nine rows are laid out, so the dialog shows only part of the list.
		assertTrue(selection.getChildCount() < 9);
		shadowOf(selection).performItemClick(1);
		// Position 8 lies beyond the laid-out rows; performItemClick selects it by adapter
		// position.
		shadowOf(selection).performItemClick(8);
		updates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		nineUpdates.stop();
		// The first started install opens apk 8, the second opens apk 1, and no further activity
		// was started.
		assertArrayEquals(new byte[] { 8 }, Files.readAllBytes(new File(nextStarted(launcher).getData().getPath()).toPath()));
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(nextStarted(launcher).getData().getPath()).toPath()));
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());

		// A list holding only an app element with version 5 makes the launcher offer an app update
		// instead of plugin updates.
		PluginListServer newer = serveList(Files.createTempDirectory("list").toFile(), "<plugins><app version=\"5\" /></plugins>");
		setStatic(PluginManager.class, "plugins", null);
		launcher = launch().get();
		newer.stop();
		assertTrue(dialogText().startsWith("Velvalio Update"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.velvalio.app", nextStarted(launcher).getDataString());
	}
}
