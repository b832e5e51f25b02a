/*
 * Drives the Browse activity end to end against MediaPlayerDevice. It lists the player's storage,
 * sets the home directory, enters a folder, enqueues one file from the long-click menu and plays
 * another. It checks that each of those actions opens Remote Control, and that Back first returns
 * to the home directory and then closes the activity.
 */
package com.velvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.velvalio.stubs.MediaPlayerDevice;
import com.velvalio.ucl.host.Browse;
import com.velvalio.ucl.host.RemoteControl;

import org.junit.Test;

public class BrowseTest extends AppTest {
	@Test
	public void browseListsTheTargetPlaysAndQueuesItsFilesAndGoesHome() throws Exception {
		media("Music/a.mp3", 32000);
		media("Music/b.mp3", 32000);
		Velvalio launcher = launchWithControlSet();
		// Passes id 1, expecting the only control set that launchWithControlSet added to have that
		// id.
		Browse browse = start(Browse.class, new Intent(launcher, Browse.class).putExtra("controlSetId", 1L)).get();
		waitUntil(() -> browse.findViewById(R.id.browse_listview) != null);
		ListView files = browse.findViewById(R.id.browse_listview);
		waitUntil(() -> shadowOf(files).findItemContainingText("Music") != null);
		shadowOf(browse).clickMenuItem(0);
		// Menu item 0 makes the directory on show, here the root, the home directory.
		assertEquals("Your new home directory is: \n~/", toast());
		shadowOf(files).clickFirstItemContainingText("Music");
		waitUntil(() -> shadowOf(files).findItemContainingText("b.mp3") != null);

		shadowOf(files).findItemContainingText("b.mp3").performLongClick();
		shadowOf(((AlertDialog) dialog()).getListView()).clickFirstItemContainingText("Enqueue");
		idle();
		// The queue's list text ends with "]", so this holds only when b.mp3 is the last entry.
		assertTrue(MediaPlayerDevice.get().getQueue().toString().endsWith("/Music/b.mp3]"));
		assertEquals(RemoteControl.class.getName(), nextStarted(browse).getComponent().getClassName());

		shadowOf(files).clickFirstItemContainingText("a.mp3");
		waitUntil(() -> "a.mp3".equals(MediaPlayerDevice.get().getMedia()));
		assertEquals(RemoteControl.class.getName(), nextStarted(browse).getComponent().getClassName());

		// The first Back, inside Music, goes to the home directory set above instead of closing
		// Browse.
		back(browse);
		assertEquals("Home Directory", toast());
		waitUntil(() -> shadowOf(files).findItemContainingText("a.mp3") == null);
		assertFalse(browse.isFinishing());
		back(browse);
		assertTrue(browse.isFinishing());
	}

	/** The Back key pressed and released, as a user does. */
	private static void back(Browse browse) {
		browse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
