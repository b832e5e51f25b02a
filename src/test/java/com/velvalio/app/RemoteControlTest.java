/*
 * Tests of the remote control activity against the shared MediaPlayerDevice. They cover key taps,
 * direct key clicks, volume keys, gestures and held keys; the now-playing label and seek bar, and
 * the search dialog; the browser page; and the playlist page. Each test opens the remote for set 1
 * through openRemoteControl after launchWithControlSet. The effect is read from the device's last
 * command, volume, media, position or queue. The device is set up before the remote opens whenever
 * the remote must see that state at start.
 */
package com.velvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvalio.stubs.MediaPlayerDevice;
import com.velvalio.ucl.host.RemoteControl;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

public class RemoteControlTest extends AppTest {
	private static final MediaPlayerDevice player() {
		return MediaPlayerDevice.get();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, which makes each touch a fresh
		// single event at (x, y).
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static View key(RemoteControl remote, String tag) {
		// The search covers the whole window, including the pager's pages.
		return remote.getWindow().getDecorView().findViewWithTag(tag);
	}

	@Test
	public void keysGesturesAndVolumeKeysSendTheirCommands() throws Exception {
		RemoteControl remote = openRemoteControl(launchWithControlSet()).get();
		View play = key(remote, "play_pause");
		touch(play, MotionEvent.ACTION_DOWN, 5, 5);
		touch(play, MotionEvent.ACTION_UP, 5, 5);
		// A down and up on play_pause is expected to reach the device as "pause".
		waitUntil(() -> "pause".equals(player().getLastCommand()));

		((com.velvalio.ucl.widget.Key) key(remote, "power")).onClick();
		waitUntil(() -> "key power".equals(player().getLastCommand()));

		remote.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitUntil(() -> player().getVolume() == 55);

		View gestures = key(remote, "gesture_area");
		// An upward drag of 40 px in the gesture area is expected to raise the device volume from
		// 55 to 60.
		touch(gestures, MotionEvent.ACTION_DOWN, 50, 60);
		touch(gestures, MotionEvent.ACTION_MOVE, 50, 20);
		touch(gestures, MotionEvent.ACTION_UP, 50, 20);
		waitUntil(() -> player().getVolume() == 60);

		View down = key(remote, "volume_down");
		touch(down, MotionEvent.ACTION_DOWN, 5, 5);
		// volume_down is held for 1250 ms of main-looper time before release, and the expected end
		// volume, 40, relies on presses repeating during that hold.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
		touch(down, MotionEvent.ACTION_UP, 5, 5);
		waitUntil(() -> player().getVolume() == 40);
	}

	/** The list of the pager's page with the given title. */
	private static ListView page(RemoteControl remote, String title) {
		java.util.ArrayList<View> pages = new java.util.ArrayList<View>();
		// The FIND_VIEWS_WITH_CONTENT_DESCRIPTION flag matches the pages by their content
		// description, and the first match's browse list is returned.
		remote.getWindow().getDecorView().findViewsWithText(pages, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return pages.get(0).findViewById(R.id.browse_listview);
	}

	private static boolean shows(ListView list, String item) {
		return shadowOf(list).findIndexOfItemContainingText(item) >= 0;
	}

	/** Long-presses the row with the text and picks the context menu's item with the title. */
	private static void contextMenu(ListView list, String row, String title) {
		shadowOf(list).findItemContainingText(row).performLongClick();
		AlertDialog menu = (AlertDialog) dialog();
		shadowOf(menu.getListView()).clickFirstItemContainingText(title);
		// Idling lets the work started by the menu choice run before the caller checks its effect.
		idle();
	}

	@Test
	public void theNowPlayingLabelAndSeekBarFollowThePlayerAndTheLabelOpensTheSearchBox() throws Exception {
		Velvalio launcher = launchWithControlSet();
		player().enqueue(media("Music/first song.mp3", 160000));
		player().enqueue(media("Music/second.mp3", 320000));
		player().play(0);
		com.velvalio.ucl.host.Configuration options = new com.velvalio.ucl.host.ControlSet(launcher, 1).getPlayableTarget().getOptions();
		// The option is saved before the remote opens, so the remote reads it and polls the
		// player.
		options.setValue("Periodical check", "1");
		options.save();
		RemoteControl remote = openRemoteControl(launcher).get();
		TextView label = remote.findViewById(R.id.playing_media_textview);
		SeekBar seek = remote.findViewById(R.id.seek_bar);
		// The label shows the file name of the queued media, and the seek bar's maximum follows
		// its length.
		waitUntil(() -> label.getText().toString().equals("first song.mp3") && seek.getMax() == 10);

		player().apply("next");
		// Four seconds of looper time let the periodic checks run, bringing the second song's
		// label, maximum and a progress of 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitUntil(() -> label.getText().toString().equals("second.mp3") && seek.getMax() == 20 && seek.getProgress() == 4);

		touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2, 5);
		touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2, 5);
		// A tap at mid-width moves the seek bar, and the player is seeked to the same position.
		assertEquals(seek.getProgress(), player().getPosition());
		assertTrue(seek.getProgress() > 4);

		label.performClick();
		dialog().findViewById(R.id.search_imdb).performClick();
		Intent search = shadowOf(remote).getNextStartedActivity();
		assertEquals("http://www.imdb.com/find?q=second.mp3", search.getDataString());
		dialog().findViewById(R.id.search_google).performClick();
		// The Google search starts an intent whose SearchManager.QUERY extra is the playing file
		// name.
		assertEquals("second.mp3", shadowOf(remote).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void theBrowserPageListsOpensPlaysAndQueuesTheTargetsFiles() throws Exception {
		// The files exist before the remote opens, so the browser lists them under Music.
		media("Music/a.mp3", 32000);
		media("Music/b.mp3", 32000);
		RemoteControl remote = openRemoteControl(launchWithControlSet()).get();
		ListView files = page(remote, "Browser");
		waitUntil(() -> shows(files, "Music") && shows(files, ".."));
		shadowOf(files).clickFirstItemContainingText("Music");
		waitUntil(() -> shows(files, "a.mp3"));
		shadowOf(files).clickFirstItemContainingText("a.mp3");
		waitUntil(() -> "a.mp3".equals(player().getMedia()));
		// Playing a file from the browser switches the pager to page 1.
		assertEquals(1, ((ViewPager) remote.findViewById(R.id.pager)).getCurrentItem());

		contextMenu(files, "b.mp3", "Enqueue");
		contextMenu(files, "a.mp3", "Add to Playlist");
		// The regex strips the directory part of each path, leaving file names: a.mp3 from the
		// play, then the enqueued b.mp3, then a.mp3 added to the playlist.
		assertEquals("[a.mp3, b.mp3, a.mp3]", player().getQueue().toString().replaceAll("/[^,\\]]*/", ""));

		// Menu item 3 shows the current directory in a toast; after going up with "..", menu item
		// 4 brings back a listing that holds a.mp3.
		shadowOf(remote).clickMenuItem(3);
		assertTrue(toast().endsWith("/Music/"));
		shadowOf(files).clickFirstItemContainingText("..");
		waitUntil(() -> !shows(files, "a.mp3"));
		shadowOf(remote).clickMenuItem(4);
		waitUntil(() -> shows(files, "a.mp3"));
	}

	@Test
	public void thePlaylistPageListsPlaysDeletesRefreshesAndClears() throws Exception {
		Velvalio launcher = launchWithControlSet();
		player().enqueue(media("a.mp3", 32000));
		player().enqueue(media("b.mp3", 32000));
		player().play(0);
		RemoteControl remote = openRemoteControl(launcher).get();
		((ViewPager) remote.findViewById(R.id.pager)).setCurrentItem(2);
		ListView playlist = page(remote, "Playlist");
		// The checked row marks the playing item, first a.mp3 and then b.mp3 after the click.
		waitUntil(() -> playlist.getCount() == 2 && playlist.isItemChecked(0));

		shadowOf(playlist).performItemClick(1);
		assertEquals("b.mp3", player().getMedia());
		assertTrue(playlist.isItemChecked(1));

		contextMenu(playlist, "a.mp3", "Delete");
		assertEquals(1, playlist.getCount());
		player().enqueue(media("c.mp3", 32000));
		// Menu item 1 re-reads the device's queue and picks up c.mp3; menu item 2 empties both the
		// list and the device's queue.
		shadowOf(remote).clickMenuItem(1);
		assertEquals(2, playlist.getCount());
		shadowOf(remote).clickMenuItem(2);
		assertEquals(0, playlist.getCount());
		assertTrue(player().getQueue().isEmpty());
	}
}
