package com.velvalio.stubs;

import com.velvalio.ucl.plugin.Controller;
import com.velvalio.ucl.plugin.Profile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in plugin's controller of the Media_Player profile: a command for each key of the velvalio1
 * skin and of the button column (the menu keys editable), applied to the MediaPlayerDevice.
 */
public class MediaController extends Controller {
	static final String ENQUEUE = "Enqueue";
	static final String PLAY = "Play";

	MediaController(Profile profile) {
		super(profile);
		defineCommand(PLAY_PAUSE, "pause", false);
		defineCommand(STOP, "stop", false);
		defineCommand(PREVIOUS, "prev", false);
		defineCommand(NEXT, "next", false);
		defineCommand(REWIND, "seek -10", false);
		defineCommand(FORWARD, "seek 10", false);
		defineCommand(VOL_UP, "volume 5", false);
		defineCommand(VOL_DOWN, "volume -5", false);
		for (String key : new String[] { UP, DOWN, LEFT, RIGHT, OK, BACK, HOME, INFO, POWER, FULLSCREEN, OSD }) {
			defineCommand(key, "key " + key.toLowerCase(), true);
		}
		defineKey(OSD, INFO, false, "Info");
	}

	/** Applies the action's command to the device; false for an action with no command. */
	@Override
	public boolean execute(String action) {
		String command = getCommand(action);
		if (command == null || command.equals("")) return false;
		MediaPlayerDevice.get().apply(command);
		return true;
	}

	@Override
	public String getLayoutName() {
		return DEFAULT_SKIN;
	}

	@Override
	public boolean isPlaying() {
		return MediaPlayerDevice.get().isPlaying();
	}

	/**
	 * No action or "Play" plays the file, "Enqueue" queues it, "Play folder" queues the folder's
	 * files and plays the first of them.
	 */
	@Override
	public void onItemSelected(String action, String path) {
		MediaPlayerDevice device = MediaPlayerDevice.get();
		File file = new File(path);
		if (ENQUEUE.equals(action)) {
			device.enqueue(file);
		} else if (PLAY_FOLDER.equals(action)) {
			File[] files = file.listFiles();
			Arrays.sort(files);
			int first = device.getQueue().size();
			for (File f : files) {
				if (f.isFile()) device.enqueue(f);
			}
			device.play(first);
		} else {
			device.playFile(file);
		}
	}

	@Override
	public List<String> getContextMenuItems(int itemType) {
		return itemType == ITEM_TYPE_DIRECTORY ? Arrays.asList(PLAY_FOLDER) : Arrays.asList(PLAY, ENQUEUE);
	}

	@Override
	public int getMediaDuration() {
		return MediaPlayerDevice.get().getDuration();
	}

	@Override
	public int getMediaPosition() {
		return MediaPlayerDevice.get().getPosition();
	}

	@Override
	public void seek(int position) {
		MediaPlayerDevice.get().seek(position);
	}

	@Override
	public String getPlayingMedia() {
		return MediaPlayerDevice.get().getMedia();
	}
}
