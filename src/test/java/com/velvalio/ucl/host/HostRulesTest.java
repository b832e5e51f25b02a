/*
 * Checks the host's stored-record rules against its database through a Robolectric activity. The
 * tests cover how a Configuration saves, updates and reloads its parameters, how child queries
 * match types, and how deletion removes descendants. They also check how a control set orders its
 * targets, how a default keymap is built from a plugin profile, how deleting a sequence head
 * promotes its follower, and how PluginResource splits names and falls back when a package is
 * absent. The descriptions helper turns a child cursor into the list of its column-1 strings.
 */
package com.velvalio.ucl.host;

import static com.velvalio.app.AppTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import com.velvalio.stubs.PluginInstaller;
import com.velvalio.ucl.R;
import com.velvalio.ucl.api.BooleanParameter;
import com.velvalio.ucl.api.ConfigurationBase;
import com.velvalio.ucl.api.PluginResource;
import com.velvalio.ucl.api.SpinnerParameter;
import com.velvalio.ucl.api.TextParameter;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.widget.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rules of the host's configurations, control sets, keymaps, sequences and resources. */
@RunWith(RobolectricTestRunner.class)
public class HostRulesTest {
	private final Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();

	private static List<String> descriptions(Cursor cursor) {
		List<String> found = new ArrayList<String>();
		// Starting with moveToFirst makes an empty cursor give an empty list. The cursor is closed
		// here, so callers must not reuse it.
		for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) found.add(cursor.getString(1));
		cursor.close();
		return found;
	}

	@Test
	public void configurationsSaveUpdateLoadMaskTheirChildrenAndDeleteThem() throws Exception {
		Configuration parent = new Configuration(1, ctx);
		parent.defineParameter("a", new TextParameter("1", false));
		parent.defineParameter("unset", new SpinnerParameter(false));
		// The first save assigns the row id. The second save, after a change and a new key,
		// updates that same row, as the unchanged id shows.
		assertTrue(parent.save());
		long id = parent.getId();
		parent.setValue("a", "2");
		parent.defineParameter("b", new BooleanParameter(true, false));
		assertTrue(parent.save());
		assertEquals(id, parent.getId());

		Configuration known = new Configuration(1, ctx);
		known.defineParameter("a", new TextParameter("", false));
		// Loading fills only the keys defined beforehand, so "b" stays absent while "a" takes the
		// stored "2".
		assertTrue(known.load(id));
		assertEquals("2", known.getValue("a"));
		assertFalse(known.containsKey("b"));
		// The constructor flagged true loads every stored key. The spinner that was saved without
		// a value does not come back.
		Configuration all = new Configuration(1, ctx, id, true);
		assertTrue(((BooleanParameter) all.get("b")).getBooleanValue());
		assertFalse(all.containsKey("unset"));

		ConfigurationBase structure = new ConfigurationBase();
		structure.put("a", new TextParameter("default", false));
		structure.put("c", new TextParameter("3", false));
		// applyStructure keeps stored values ("a" stays "2"), adds missing keys with their
		// defaults ("c" = "3"), and keeps keys the structure lacks ("b").
		all.applyStructure(structure);
		assertEquals("2", all.getValue("a"));
		assertEquals("3", all.getValue("c"));
		assertTrue(all.containsKey("b"));

		Configuration target = new Configuration(0x13, ctx);
		target.setDescription("target");
		target.saveAsChild(id);
		Configuration key = new Configuration(2, ctx);
		key.setDescription("key");
		key.saveAsChild(id);
		Configuration option = new Configuration(5, ctx);
		option.setDescription("option");
		option.saveAsChild(target.getId());
		// A query for type 3 also finds the child stored as 0x13. Type 0 lists all direct
		// children, which are the target and the key; the option hangs under the target.
		assertEquals("[target]", descriptions(parent.getChildIdCursor(3)).toString());
		assertEquals("[target]", descriptions(parent.getChildIdCursor(0x13)).toString());
		assertEquals(2, descriptions(parent.getChildIdCursor(0)).size());
		// A type-3 adapter reports each item id as the row id with bit 0x10 set. For example, a
		// target with row id 5 would report 21.
		assertEquals(target.getId() | 0x10, new Configuration(3, ctx).getAdapter(R.layout.spinner_item, false).getItemId(0));

		// Deleting the parent removes its children and the option below the target, and its own
		// row can no longer be loaded.
		assertTrue(parent.delete());
		assertTrue(descriptions(parent.getChildIdCursor(0)).isEmpty());
		assertTrue(descriptions(target.getChildIdCursor(0)).isEmpty());
		assertFalse(new Configuration(1, ctx).load(id));
	}

	private ControlSet savedControlSet() throws Exception {
		ControlSet set = new ControlSet(ctx);
		set.setValue("Control Set name", "Den");
		set.setValue("Skin", "com.velvalio.app.velvalio1");
		// The set is saved under parent id -1, and the targets below become its children.
		set.saveAsChild(-1);
		return set;
	}

	private Target target(ControlSet set, String description) throws Exception {
		Target target = new Target(ctx, "Media_Player");
		target.setDescription(description);
		target.saveAsChild(set.getId());
		return target;
	}

	@Test
	public void theTargetListShowsTheBrowserThenThePlayerThenTheOthers() throws Exception {
		ControlSet set = savedControlSet();
		Target one = target(set, "one");
		Target two = target(set, "two");
		Target three = target(set, "three");
		set.setBrowsableTargetId(two.getId());
		set.setPlayableTargetId(three.getId());
		// With true, the browsable target comes first, then the playable one, then the rest, then
		// an extra row with id -1.
		VelvalioAdapter rows = new TargetList(set).getAdapter(R.layout.target_list_item, true);
		assertEquals(4, rows.getCount());
		assertEquals(two.getId(), rows.getItemId(0));
		assertEquals(three.getId(), rows.getItemId(1));
		assertEquals(one.getId(), rows.getItemId(2));
		assertEquals(-1, rows.getItemId(3));
		assertEquals("two", set.getBrowsableTarget().getDescription());

		set.setPlayableTargetId(two.getId());
		// When one target is both browsable and playable it is listed once, and with false there
		// is no extra row, giving 3 rows.
		rows = new TargetList(set).getAdapter(R.layout.target_list_item, false);
		assertEquals(3, rows.getCount());
		assertEquals(two.getId(), rows.getItemId(0));
	}

	@Test
	public void theDefaultKeymapBindsKeysWhoseActionHasACommandAndThePluginsKeys() throws Exception {
		// The plugin must be installed before a target's profile can become ready.
		PluginInstaller.install();
		final ControlSet set = savedControlSet();
		final Target player = target(set, "player");
		final boolean[] saved = { false };
		// The first callback only waits for the profile to be ready. The second callback then
		// edits commands and loads the profile inside it.
		player.executeWhenProfileIsReady(new Runnable() {
			public void run() {
				saved[0] = true;
			}
		});
		waitUntil(() -> saved[0]);
		final boolean[] done = { false };
		player.executeWhenProfileIsReady(new Runnable() {
			public void run() {
				try {
					// Clearing the command of "up" keeps that key out of the saved keymap.
					player.getEditableCommands().setValue("up", "");
					set.loadProfile(player);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
		// loadProfile made this only target both the playable and the browsable target of the set.
		assertEquals(player.getId(), set.getPlayableTargetId());
		assertEquals(player.getId(), set.getBrowsableTargetId());
		assertTrue(set.getKeymap().save());
		List<String> keys = descriptions(set.getChildIdCursor(2));
		assertTrue(keys.contains("play_pause") && keys.contains("down") && keys.contains("OSD"));
		assertFalse(keys.contains("up"));
		// The saved keymap has 18 rows of type 2 under the set, including the plugin's predefined
		// "OSD" key.
		assertEquals(18, keys.size());
		Cursor play = set.getChildIdCursor(2);
		while (!play.getString(1).equals("play_pause")) play.moveToNext();
		// A Key loaded by the row id in column 0 takes its caption "Play" from the action.
		assertEquals("Play", new Key(ctx, play.getLong(0)).getCaption());
		play.close();
	}

	@Test
	public void deletingTheHeadOfASequenceMakesItsFollowerTheHead() throws Exception {
		ControlSet set = savedControlSet();
		target(set, "player");
		Task head = new Task(ctx, set, ControlSet.FLAG_STOP_SEQUENCE);
		Task follower = new Task(ctx, set, ControlSet.FLAG_STOP_SEQUENCE);
		head.setNextTask(follower);
		follower.setPreviousTask(head);
		head.setSequenceNumber(1);
		// The task given sequence number 1 is the one that getSequence returns for that flag.
		assertSame(head, set.getSequence(ControlSet.FLAG_STOP_SEQUENCE));
		head.delete();
		assertSame(follower, set.getSequence(ControlSet.FLAG_STOP_SEQUENCE));
		assertTrue(follower.delete());
		// Deleting the last task succeeds and resets its id to -1.
		assertEquals(-1, follower.getId());
	}

	@Test
	public void pluginResourcesSplitTheirNameAndFallBackToThePlaceholderAndDefaultSkin() {
		PluginResource skin = new PluginResource(ctx, "com.velvalio.app.velvalio1");
		// The name is split at its last dot. A name without a dot gives the whole name as the
		// package name.
		assertEquals("com.velvalio.app", skin.getPackageName());
		assertEquals("velvalio1", skin.getResourceName());
		assertEquals("velvalio1", new PluginResource(ctx, "velvalio1").getPackageName());
		assertNotNull(skin.getLayout(null).findViewWithTag("play_pause"));

		// For a package that cannot be found, the drawable falls back to task_delete and the
		// layout falls back to velvalio1. A dialog is also shown.
		PluginResource missing = new PluginResource(ctx, "org.example.none", "remote");
		assertEquals(R.drawable.task_delete, shadowOf(missing.getDrawable()).getCreatedFromResId());
		View fallback = missing.getLayout(null);
		assertNotNull(fallback.findViewWithTag("play_pause"));
		assertEquals("velvalio1", missing.getResourceName());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(new PluginResource(ctx, R.layout.velvalio1).getLayout(null).findViewWithTag("play_pause"));
	}
}
