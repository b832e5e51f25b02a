/*
 * Tests of a control set's Settings activity. They cover the general page's validation and saved
 * values, the pager header, and deleting the set. They cover adding a target, giving it the
 * playable role, configuring it and deleting it. They cover rebinding a key, and editing and
 * testing a key's command, and check that the remote then sends the result. They cover building,
 * running and binding an init sequence, and adding, exporting and importing commands. Settings
 * always opens set 1, the first stored set. LauncherTest reuses pickFile for its own file picker.
 */
package com.velvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvalio.stubs.MediaPlayerDevice;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.host.ControlSet;
import com.velvalio.ucl.host.EditableCommands;
import com.velvalio.ucl.host.RemoteControl;
import com.velvalio.ucl.host.Settings;
import com.velvalio.ucl.widget.Key;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/** On a tall screen, so that a list shows all its rows. */
@Config(qualifiers = "h1000dp")
public class SettingsTest extends AppTest {
	static ActivityController<Settings> settings(Velvalio launcher) {
		// The set is picked by the long extra "controlSetId"; id 1 is the set that
		// launchWithControlSet creates.
		return start(Settings.class, new Intent(launcher, Settings.class).putExtra("controlSetId", 1L));
	}

	static void save(Settings settings) throws Exception {
		settings.findViewById(R.id.save).performClick();
		// Saving is confirmed by waiting for the success toast, so the callers read stored values
		// only after the save completes.
		waitUntil(() -> "The Control Set has been saved succesfully".equals(toast()));
	}

	@Test
	public void theGeneralPageIsSavedTheHeaderPagesAndTheSetIsDeleted() throws Exception {
		Velvalio launcher = launchWithControlSet();
		Settings settings = settings(launcher).get();
		((EditText) settings.findViewById(R.id.pager).findViewWithTag("Control Set name")).setText("");
		settings.findViewById(R.id.save).performClick();
		// An empty name is refused with a dialog and nothing is saved; the fields are then filled
		// in and saved again.
		assertTrue(dialogText().contains("The field Control Set name has to be set"));
		((EditText) settings.findViewById(R.id.pager).findViewWithTag("Control Set name")).setText("Den");
		((Spinner) settings.findViewById(R.id.pager).findViewWithTag("Startup screen")).setSelection(1);
		((Spinner) settings.findViewById(R.id.pager).findViewWithTag("Screen orientation")).setSelection(2);
		save(settings);
		ControlSet saved = new ControlSet(launcher, 1);
		assertEquals("Den", saved.getName());
		// Startup screen selection 1 is stored as "Remote Control", and orientation selection 2 as
		// "Landscape (large screens)".
		assertEquals("Remote Control", saved.getStartupOption());
		assertEquals("Landscape (large screens)", saved.getValue("Screen orientation"));

		settings.findViewById(R.id.settings_next).performClick();
		assertEquals(1, ((ViewPager) settings.findViewById(R.id.pager)).getCurrentItem());
		// On page 1 the header buttons name the pages on either side.
		assertEquals("< General", ((TextView) settings.findViewById(R.id.settings_previous)).getText().toString());
		assertEquals("Keymap >", ((TextView) settings.findViewById(R.id.settings_next)).getText().toString());

		shadowOf(settings).clickMenuItem(0);
		assertEquals("Item deleted successfully", toast());
		// Menu item 0 deletes the set and finishes the activity, leaving no stored sets.
		assertTrue(settings.isFinishing());
		assertEquals(0, new ControlSet(launcher).getAdapter(R.layout.controlset_list_item, false).getCount());
	}

	/** The menu of the target list's row that shows the text, opened as a tap on the row does. */
	static View menu(ListView targets, String text) throws Exception {
		int position = shadowOf(targets).findIndexOfItemContainingText(text);
		// The row's child index is its position minus the first visible position; the wait lets
		// that child be laid out.
		waitUntil(() -> targets.getChildAt(position - targets.getFirstVisiblePosition()) != null);
		View menu = targets.getChildAt(position - targets.getFirstVisiblePosition()).findViewById(R.id.menu);
		// The menu view shows only after a tap on the row, so the row is tapped only when the menu
		// is hidden.
		if (menu.getVisibility() != View.VISIBLE) shadowOf(targets).performItemClick(position);
		return menu;
	}

	@Test
	public void targetsAreAddedConfiguredGivenRolesAndDeleted() throws Exception {
		Velvalio launcher = launchWithControlSet();
		Settings settings = settings(launcher).get();
		ListView targets = settings.findViewById(R.id.pager).findViewWithTag("target_list");
		shadowOf(targets).clickFirstItemContainingText("Add New Target...");
		AlertDialog add = (AlertDialog) dialog();
		// Spinner entry 1 is a profile with a "MAC address" field.
		find(add.getWindow().getDecorView(), Spinner.class).setSelection(1);
		waitUntil(() -> add.getWindow().getDecorView().findViewWithTag("MAC address") != null);
		((EditText) add.getWindow().getDecorView().findViewWithTag("MAC address")).setText("00:11:22:33:44:55");
		press(AlertDialog.BUTTON_POSITIVE);
		// The list grows to three rows once the new target is stored.
		waitUntil(() -> targets.getCount() == 3 && shadowOf(targets).findIndexOfItemContainingText("00:11:22:33:44:55") >= 0);

		View wakeRow = shadowOf(targets).findItemContainingText("00:11:22:33:44:55");
		// The row view's id is the target's stored id and is compared with the playable id below.
		long wakeId = wakeRow.getId();
		// The role button gets its listener asynchronously, so it is clicked only once it has one.
		waitUntil(() -> wakeRow.findViewById(R.id.role_controller).hasOnClickListeners());
		wakeRow.findViewById(R.id.role_controller).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> new ControlSet(launcher, 1).getPlayableTargetId() == wakeId);
		// Handing the playable role to the wake target clears the browsable role to -1.
		assertEquals(-1, new ControlSet(launcher, 1).getBrowsableTargetId());

		// After the rename the row is found by its new name, "Hall player".
		click(menu(targets, "Media player"), "Configuration");
		assertTrue(dialogText().startsWith("Edit - Media player"));
		((EditText) dialog().getWindow().getDecorView().findViewWithTag("Player name")).setText("Hall player");
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> "Target saved successfuly".equals(toast()));
		click(menu(targets, "Hall player"), "Options");
		assertTrue(dialogText().contains("Periodical check") && dialogText().contains("Home directory"));
		click(menu(targets, "Hall player"), "Command list");
		assertTrue(dialogText().startsWith("Full Command List"));

		click(menu(targets, "00:11:22:33:44:55"), "Delete");
		assertEquals("Target deleted sucessfuly", toast());
		save(settings);
		// Deleting the target that held the playable role leaves that role at -1 once saved, and
		// the list back at two rows.
		assertEquals(-1, new ControlSet(launcher, 1).getPlayableTargetId());
		assertEquals(2, targets.getCount());
	}

	/** The keymap editor, the third page, reached with the header's "next" twice. */
	static View keymapPage(Settings settings) {
		settings.findViewById(R.id.settings_next).performClick();
		settings.findViewById(R.id.settings_next).performClick();
		// The whole pager is returned because the keymap editor's views are looked up inside it.
		return settings.findViewById(R.id.pager);
	}

	/** The spinner, touched as a user does before choosing in it (the keymap editor then saves the choice). */
	static Spinner touched(Spinner spinner) {
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN at (1, 1) is sent, without an up.
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		return spinner;
	}

	/** Picks the key with the tag in the keymap editor's gallery. */
	static void pickKey(View keymap, String tag) throws Exception {
		Gallery keys = keymap.findViewById(R.id.key_gallery);
		for (int i = 0; i < keys.getCount(); i++) {
			// Every gallery item is scanned and the matching tag selected; the wait on
			// R.id.key_tag confirms that the editor has loaded that key.
			if (keys.getAdapter().getItem(i).toString().equals(tag)) keys.setSelection(i);
		}
		waitUntil(() -> ((TextView) keymap.findViewById(R.id.key_tag)).getText().toString().equals(tag));
	}

	@Test
	public void theKeymapEditorRebindsAKeyAndEditsAndTestsACommandThatTheRemoteThenSends() throws Exception {
		Velvalio launcher = launchWithControlSet();
		Settings settings = settings(launcher).get();
		View keymap = keymapPage(settings);
		pickKey(keymap, "info");
		select(touched((Spinner) keymap.findViewById(R.id.action)), "stop");
		// A predefined action hides the command edit button; the repeat box is then ticked for the
		// same key.
		waitUntil(() -> keymap.findViewById(R.id.command_edit_btn).getVisibility() == View.GONE);
		keymap.findViewById(R.id.repeat).performClick();

		pickKey(keymap, "OSD");
		keymap.findViewById(R.id.command_edit_btn).performClick();
		((EditText) keymap.findViewById(R.id.command_edit)).setText("key details");
		// The test button sends the edited command to the device right away, before any save.
		keymap.findViewById(R.id.command_test_btn).performClick();
		waitUntil(() -> "key details".equals(MediaPlayerDevice.get().getLastCommand()));
		save(settings);
		// The target's own OSD command still reads "key osd" after the save, while the remote
		// below sends "key details" for OSD, so the edit is kept with the key rather than in the
		// target's commands.
		assertEquals("key osd", new ControlSet(launcher, 1).getPlayableTarget().getEditableCommands().getValue("OSD"));

		RemoteControl remote = openRemoteControl(launcher).get();
		((Key) remote.getWindow().getDecorView().findViewWithTag("info")).onClick();
		waitUntil(() -> "stop".equals(MediaPlayerDevice.get().getLastCommand()));
		assertTrue(((Key) remote.getWindow().getDecorView().findViewWithTag("info")).getRepeat());
		((Key) remote.getWindow().getDecorView().findViewWithTag("OSD")).onClick();
		waitUntil(() -> "key details".equals(MediaPlayerDevice.get().getLastCommand()));
	}

	private static void select(Spinner spinner, String value) throws Exception {
		// The value is mapped to its adapter position through
		// VelvalioAdapter.getPositionFromValue.
		spinner.setSelection(((VelvalioAdapter) spinner.getAdapter()).getPositionFromValue(value));
		idle();
	}

	@Test
	public void anInitSequenceIsEditedExecutedSavedAndRunByAKey() throws Exception {
		Velvalio launcher = launchWithControlSet();
		Settings settings = settings(launcher).get();
		// Menu item 1 opens the init sequence editor.
		shadowOf(settings).clickMenuItem(1);
		AlertDialog editor = (AlertDialog) dialog();
		click(editor.getWindow().getDecorView(), "Add first task");
		View tasks = editor.findViewById(android.R.id.custom);
		// Each task adds two spinners, and the second is its action, whose adapter fills
		// asynchronously.
		waitUntil(() -> all(tasks, Spinner.class).get(1).getAdapter().getCount() > 1);
		select(all(tasks, Spinner.class).get(1), "play_pause");
		all(tasks, ImageButton.class).get(0).performClick();
		waitUntil(() -> all(tasks, Spinner.class).size() == 4 && all(tasks, Spinner.class).get(3).getAdapter().getCount() > 1);
		select(all(tasks, Spinner.class).get(3), "stop");
		// Image buttons are addressed by index across all tasks; the assertions after the two
		// clicks fix the outcome: two tasks (four spinners), with stop first.
		all(tasks, ImageButton.class).get(5).performClick();
		waitUntil(() -> all(tasks, Spinner.class).size() == 6);
		all(tasks, ImageButton.class).get(11).performClick();
		all(tasks, ImageButton.class).get(8).performClick();
		assertEquals(4, all(tasks, Spinner.class).size());
		assertEquals("stop", all(tasks, Spinner.class).get(1).getSelectedItem().toString());

		((EditText) tasks.findViewWithTag("Delay (s)")).setText("0.5");
		// Running the sequence sends its first action, play_pause, which the device gets as
		// "pause", and shows the "Executing sequence" dialog.
		all(tasks, ImageButton.class).get(4).performClick();
		waitUntil(() -> "pause".equals(MediaPlayerDevice.get().getLastCommand()));
		assertTrue(dialogText().startsWith("Executing sequence"));
		// The second task's run restarts in a new dialog, its chain off the UI thread
		all(tasks, ImageButton.class).get(9).performClick();
		AlertDialog run = (AlertDialog) dialog();
		press(AlertDialog.BUTTON_POSITIVE);
		// Pressing the run dialog's positive button replaces it with a new dialog.
		assertNotSame(run, dialog());
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "The Control Set has been saved succesfully".equals(toast()));
		// The saved sequence's first task holds the stop action.
		assertEquals("stop", new ControlSet(launcher, 1).getSequence(1).getValue("Action"));

		View keymap = keymapPage(settings);
		pickKey(keymap, "OSD");
		select(touched((Spinner) keymap.findViewById(R.id.target)), "Sequence");
		Spinner action = keymap.findViewById(R.id.action);
		// With target "Sequence" chosen, the action spinner lists two entries and preselects Init.
		waitUntil(() -> action.getAdapter().getCount() == 2 && "Init".equals(action.getSelectedItem().toString()));
		save(settings);

		MediaPlayerDevice.get().apply("volume 5");
		RemoteControl remote = openRemoteControl(launcher).get();
		((Key) remote.getWindow().getDecorView().findViewWithTag("OSD")).onClick();
		waitUntil(() -> "pause".equals(MediaPlayerDevice.get().getLastCommand()));
	}

	/** Picks the file in the file picker dialog that is showing. */
	static void pickFile(String name) throws Exception {
		// The list is taken from the dialog showing now, and the named file is awaited before it
		// is clicked.
		ListView files = dialog().findViewById(R.id.browse_listview);
		waitUntil(() -> shadowOf(files).findItemContainingText(name) != null);
		shadowOf(files).clickFirstItemContainingText(name);
	}

	@Test
	public void theCommandListAddsExportsAndImportsCommands() throws Exception {
		Velvalio launcher = launchWithControlSet();
		media("night.xml", 0);
		FileWriter night = new FileWriter(new File(Environment.getExternalStorageDirectory(), "night.xml"));
		// The file holds a single Media_Player command, dim, for the import below.
		night.write("<profile name=\"Media_Player\"><commands><command name=\"dim\">key dim</command></commands></profile>");
		night.close();
		Settings settings = settings(launcher).get();
		click(menu((ListView) settings.findViewById(R.id.pager).findViewWithTag("target_list"), "Media player"), "Command list");
		AlertDialog commands = (AlertDialog) dialog();
		click(commands.getWindow().getDecorView(), "Add cmd");
		// The add dialog's first field is the command name and the second its value.
		List<EditText> fields = all(dialog().getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("mute");
		fields.get(1).setText("volume -100");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(commands.getWindow().getDecorView().findViewWithTag("mute") != null);

		click(commands.getWindow().getDecorView(), "Export");
		press(AlertDialog.BUTTON_POSITIVE);
		// Export writes cvsl_cmdlist.xml on external storage; the file holds the profile element
		// and the added command.
		String exported = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "cvsl_cmdlist.xml").toPath()));
		assertTrue(exported.contains("<command name=\"mute\">volume -100</command>"));
		assertTrue(exported.contains("<profile name=\"Media_Player\">"));

		click(commands.getWindow().getDecorView(), "Import");
		pickFile("night.xml");
		waitUntil(() -> shownDialogs().contains("night.xml successfuly imported."));
		commands.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		EditableCommands saved = new ControlSet(launcher, 1).getPlayableTarget().getEditableCommands();
		assertEquals("key dim", saved.getValue("dim"));
		// After the import, dim is present and mute is gone, so importing replaces the command
		// list instead of merging with it.
		assertFalse(saved.containsKey("mute"));
	}
}
