/*
 * Robolectric tests of the launcher activity, Velvalio, covering its first-run dialogs, the
 * new-control-set form, and opening a set from its list. Opening a set leads to the remote
 * control, a password prompt, a connection-failure message or a plugin-missing message. The tests
 * also cover the row long-press menu, the wake-on-LAN row button and importing a target from an
 * XML file. They drive the UI through Robolectric shadows and check the dialogs, toasts and
 * started intents that result, or the stored set read back through a new ControlSet.
 * MediaPlayerDevice is a shared singleton, so its password or reachability is set before a row is
 * clicked, because the connection attempt starts on that click.
 */
package com.velvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvalio.stubs.MediaPlayerDevice;
import com.velvalio.stubs.PluginInstaller;
import com.velvalio.stubs.StubPlugin;
import com.velvalio.ucl.host.ControlSet;
import com.velvalio.ucl.host.RemoteControl;
import com.velvalio.ucl.host.Settings;
import com.velvalio.ucl.host.Target;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

public class LauncherTest extends AppTest {
	@Test
	public void firstRunWithAPluginOpensTheNewControlSetEditor() {
		launch();
		// Two dialogs are checked: the latest dialog's text, and the dialog at index 0 of
		// Robolectric's shown-dialog list, which holds the new-set form.
		assertTrue(dialogText().startsWith("Empty Configuration"));
		assertTrue(texts(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView()).startsWith("New Control Set"));
	}

	@Test
	public void aNewControlSetIsStoredWithItsTargetRolesAndKeymap() throws Exception {
		Velvalio launcher = launch().get();
		addControlSet(launcher, "Living room");
		// The list is read only after a focus gain is simulated and the looper idled; the test
		// relies on that pair to bring the new row into the list.
		launcher.onWindowFocusChanged(true);
		idle();

		ListView list = launcher.findViewById(R.id.controlset_list);
		assertEquals("Living room", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		// The row view's id is used as the control set's stored id to load it back.
		ControlSet set = new ControlSet(launcher, list.getChildAt(0).getId());
		Target target = set.getPlayableTarget();
		assertEquals("Media_Player", target.getProfileName());
		// A new set with a single player gets that player as both its playable and its browsable
		// target.
		assertEquals(target.getId(), set.getBrowsableTargetId());
		// getChildIdCursor(2) is expected to yield the set's keymap rows; the cursor is closed
		// once it has been counted.
		Cursor keys = set.getChildIdCursor(2);
		assertEquals(19, keys.getCount());
		keys.close();
	}

	@Test
	public void aControlSetWithNoNameIsRefused() throws Exception {
		Velvalio launcher = launch().get();
		shadowOf(launcher).clickMenuItem(0);
		final AlertDialog form = (AlertDialog) dialog();
		// The "Player name" field appears once the profile's fields are loaded, so the name is
		// cleared only after the form is complete; saving with the empty name must show the
		// validation message instead of storing a set.
		waitUntil(() -> form.findViewById(android.R.id.custom).findViewWithTag("Player name") != null);
		((EditText) form.findViewById(android.R.id.custom).findViewWithTag("Control Set name")).setText("");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialogText().contains("The field Control Set name has to be set"));
	}

	private static void open(Velvalio launcher) {
		// Clicks position 0, the first set in the launcher's list.
		shadowOf((ListView) launcher.findViewById(R.id.controlset_list)).performItemClick(0);
	}

	@Test
	public void openingAControlSetConnectsAndShowsTheRemoteControl() throws Exception {
		Velvalio launcher = launchWithControlSet();
		open(launcher);
		// Connecting finishes asynchronously, so the start of the next activity is awaited before
		// it is read.
		waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent remote = nextStarted(launcher);
		assertEquals(RemoteControl.class.getName(), remote.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the check; 1 is the id of the only set.
		assertEquals(1L, remote.getLongExtra("controlSetId", -1));
	}

	@Test
	public void aPasswordIsAskedWhenThePlayerNeedsOne() throws Exception {
		Velvalio launcher = launchWithControlSet();
		// A password on the device makes the connection ask for one before the remote control
		// starts.
		MediaPlayerDevice.get().setPassword("secret");
		open(launcher);
		waitUntil(() -> dialogText().startsWith("Please enter you password"));
		find(dialog().getWindow().getDecorView(), EditText.class).setText("secret");
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);

		// A set whose only target is the player: the password goes to that target
		ShadowToast.reset();
		addControlSet(launcher, "Kitchen");
		// Relaunching rebuilds the list so that the new set's row can be found by its text.
		Velvalio again = launch().get();
		ListView list = again.findViewById(R.id.controlset_list);
		int row = shadowOf(list).findIndexOfItemContainingText("Kitchen");
		ControlSet kitchen = new ControlSet(again, list.getItemIdAtPosition(row));
		// A browsable id of -1 leaves the player as the set's only target.
		kitchen.setBrowsableTargetId(-1);
		kitchen.save();
		// The saved value is re-read from storage until it shows -1, so the third launch sees the
		// change.
		waitUntil(() -> new ControlSet(again, kitchen.getId()).getBrowsableTargetId() == -1);
		Velvalio third = launch().get();
		// The current dialog is kept so that the wait below needs a new password prompt, not the
		// one from the first half.
		Dialog asked = dialog();
		shadowOf((ListView) third.findViewById(R.id.controlset_list)).performItemClick(row);
		waitUntil(() -> dialog() != asked && dialogText().startsWith("Please enter you password"));
		find(dialog().getWindow().getDecorView(), EditText.class).setText("secret");
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> shadowOf(third).peekNextStartedActivity() != null);
		// The remote is started for the Kitchen set, so its password went to its lone playable
		// target.
		assertEquals(kitchen.getId(), nextStarted(third).getLongExtra("controlSetId", -1));
	}

	@Test
	public void anUnreachablePlayerShowsConnectionFailed() throws Exception {
		Velvalio launcher = launchWithControlSet();
		MediaPlayerDevice.get().setUnreachable(true);
		open(launcher);
		waitUntil(() -> dialogText().contains("Connection failed"));
	}

	@Test
	public void aControlSetWhosePluginIsGoneShowsThePluginError() throws Exception {
		Velvalio launcher = launchWithControlSet();
		// Both the plugin package and its service are removed, so the set's plugin can no longer
		// be resolved; the relaunch makes the launcher see the changed package manager.
		shadowOf(launcher.getPackageManager()).removePackage(PluginInstaller.PACKAGE);
		shadowOf(launcher.getPackageManager()).removeService(new ComponentName(PluginInstaller.PACKAGE, StubPlugin.class.getName()));
		launcher = launch().get();
		open(launcher);
		waitUntil(() -> {
			// The main looper is advanced 500 ms on each check, so that delayed main-thread work
			// can run before the dialog text is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return dialogText().contains("The Plugin could not be found");
		});
	}

	@Test
	public void theRowMenuOpensSettingsDuplicatesAndDeletes() throws Exception {
		Velvalio launcher = launchWithControlSet();
		ListView list = launcher.findViewById(R.id.controlset_list);
		list.getChildAt(0).performLongClick();
		// Item 1 of the row menu duplicates the set, item 0 opens its settings and item 2 deletes
		// it.
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
		// The duplicate form is the second-newest shown dialog, not the newest one.
		AlertDialog copy = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		((EditText) copy.findViewById(android.R.id.custom).findViewWithTag("Control Set name")).setText("Kitchen");
		copy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The stored sets are counted through a fresh ControlSet adapter, without relying on the
		// on-screen list.
		waitUntil(() -> new ControlSet(launcher).getAdapter(R.layout.controlset_list_item, false).getCount() == 2);

		list.getChildAt(0).performLongClick();
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
		Intent settings = nextStarted(launcher);
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		assertEquals(1L, settings.getLongExtra("controlSetId", -1));

		list.getChildAt(0).performLongClick();
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(2);
		// Row 0 holds set 1, so deleting it names id 1 in the toast and leaves the copy "Kitchen"
		// at the top.
		assertEquals("Control Set (1) deleted successfully", toast());
		launcher.onWindowFocusChanged(true);
		idle();
		assertEquals("Kitchen", list.getAdapter().getItem(0).toString());

		list.getChildAt(0).performLongClick();
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(2);
		launcher.onWindowFocusChanged(true);
		// Deleting the last row leaves the adapter empty.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void theWakeOnLanButtonOfARowSendsAMagicPacket() throws Exception {
		// Port 0 gives a free loopback port; the 10 ms timeout makes each receive return quickly,
		// so the surrounding wait can retry.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(10);
		Velvalio launcher = launch().get();
		shadowOf(launcher).clickMenuItem(0);
		View form = dialog().findViewById(android.R.id.custom);
		// Selection 1 picks a profile whose form has "MAC address" and "Port" fields.
		find(form, Spinner.class).setSelection(1);
		waitUntil(() -> form.findViewWithTag("MAC address") != null);
		((EditText) form.findViewWithTag("MAC address")).setText("00:11:22:aa:bb:cc");
		((EditText) form.findViewWithTag("Port")).setText(String.valueOf(socket.getLocalPort()));
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> "The Control Set has been saved succesfully".equals(toast()));
		launcher.onWindowFocusChanged(true);
		idle();

		// The row's R.id.sequence view is the button under test and is visible for this set.
		View wake = ((ListView) launcher.findViewById(R.id.controlset_list)).getChildAt(0).findViewById(R.id.sequence);
		assertEquals(View.VISIBLE, wake.getVisibility());
		wake.performClick();
		DatagramPacket packet = new DatagramPacket(new byte[200], 200);
		waitUntil(() -> {
			try {
				socket.receive(packet);
				return true;
			} catch (SocketTimeoutException e) {
				// A timeout returns false, so the wait tries receive again.
				return false;
			}
		});
		socket.close();
		// A wake-on-LAN packet is 6 bytes of 0xff followed by the MAC 16 times: 6 + 16 × 6 = 102.
		// Byte 5 is the last 0xff, and byte 101 is the last byte of the 16th copy, 0xcc.
		assertEquals(102, packet.getLength());
		assertEquals((byte) 0xff, packet.getData()[5]);
		assertEquals((byte) 0xcc, packet.getData()[101]);
	}

	@Test
	public void aTargetIsImportedFromAnXmlFile() throws Exception {
		// The file gets one Media_Player profile command, dim, which the assertions read back
		// after the import.
		FileWriter xml = new FileWriter(media("den.xml", 0));
		xml.write("<profile name=\"Media_Player\"><commands><command name=\"dim\">key dim</command></commands></profile>");
		xml.close();
		Velvalio launcher = launch().get();
		shadowOf(launcher).clickMenuItem(0);
		AlertDialog form = (AlertDialog) dialog();
		Spinner profiles = find(form.findViewById(android.R.id.custom), Spinner.class);
		// The spinner's last entry opens a file picker, seen as a dialog other than the form.
		profiles.setSelection(profiles.getCount() - 1);
		waitUntil(() -> dialog() != form);
		SettingsTest.pickFile("den.xml");
		// The "Player name" field appears once the imported profile has filled the form.
		waitUntil(() -> form.findViewById(android.R.id.custom).findViewWithTag("Player name") != null);
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "The Control Set has been saved succesfully".equals(toast()));
		Target imported = new ControlSet(launcher, 1).getPlayableTarget();
		assertEquals("Media_Player", imported.getProfileName());
		assertEquals("key dim", imported.getEditableCommands().getValue("dim"));
	}
}
