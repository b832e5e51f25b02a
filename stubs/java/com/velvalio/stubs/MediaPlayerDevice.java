package com.velvalio.stubs;

import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media player device that the Media_Player profile drives: an in-process player
 * with a queue of real files, a volume, a play position that runs with the clock, and the last
 * command it received. Its settings, unset by default, make it unreachable or ask for a password.
 */
public class MediaPlayerDevice {
	/** Bytes of a file that make one second of play: a file's length gives its duration. */
	static final int BYTES_PER_SECOND = 16000;

	private static MediaPlayerDevice device = new MediaPlayerDevice();

	private boolean unreachable;
	private String password;
	private final List<File> queue = new ArrayList<File>();
	private int current = -1;
	private boolean playing;
	private int volume = 50;
	private int position;
	private long startedAt;
	private String lastCommand;

	public static MediaPlayerDevice get() {
		return device;
	}

	/** A new device, as after a restart: reachable, with no password and nothing queued. */
	public static MediaPlayerDevice reset() {
		device = new MediaPlayerDevice();
		return device;
	}

	public synchronized void setUnreachable(boolean unreachable) {
		this.unreachable = unreachable;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	synchronized boolean isReachable() {
		return !unreachable;
	}

	synchronized boolean asksPassword() {
		return password != null;
	}

	/** True when the device answers and the password, if it asks one, is the given one. */
	synchronized boolean connect(String givenPassword) {
		return !unreachable && (password == null || password.equals(givenPassword));
	}

	/**
	 * Applies a command: "pause" (play/pause), "play", "stop", "next", "prev", "volume N",
	 * "seek N" (N seconds, signed, from the position), "key NAME" (a menu key) or "power".
	 */
	public synchronized void apply(String command) {
		lastCommand = command;
		String[] words = command.trim().split("\\s+");
		if (words[0].equals("pause")) {
			if (playing) pause(); else resume();
		} else if (words[0].equals("play")) {
			resume();
		} else if (words[0].equals("stop")) {
			pause();
			position = 0;
		} else if (words[0].equals("next")) {
			play(current + 1);
		} else if (words[0].equals("prev")) {
			play(current - 1);
		} else if (words[0].equals("volume")) {
			volume = Math.max(0, Math.min(100, volume + Integer.parseInt(words[1])));
		} else if (words[0].equals("seek")) {
			seek(getPosition() + Integer.parseInt(words[1]));
		}
	}

	public synchronized String getLastCommand() {
		return lastCommand;
	}

	public synchronized int getVolume() {
		return volume;
	}

	public synchronized boolean isPlaying() {
		return playing && getPosition() < getDuration();
	}

	/** The name of the file being played or paused, "" when none. */
	public synchronized String getMedia() {
		return current >= 0 ? queue.get(current).getName() : "";
	}

	public synchronized int getDuration() {
		return current >= 0 ? (int) Math.max(1, queue.get(current).length() / BYTES_PER_SECOND) : 0;
	}

	public synchronized int getPosition() {
		int elapsed = playing ? (int) ((SystemClock.uptimeMillis() - startedAt) / 1000) : 0;
		return Math.min(getDuration(), position + elapsed);
	}

	public synchronized void seek(int seconds) {
		position = Math.max(0, Math.min(getDuration(), seconds));
		startedAt = SystemClock.uptimeMillis();
	}

	/** Plays a file now: it is queued after the current one when not queued yet. */
	public synchronized void playFile(File file) {
		int index = queue.indexOf(file);
		if (index < 0) {
			index = current + 1;
			queue.add(index, file);
		}
		play(index);
	}

	public synchronized void enqueue(File file) {
		queue.add(file);
	}

	public synchronized List<File> getQueue() {
		return new ArrayList<File>(queue);
	}

	public synchronized int getCurrent() {
		return current;
	}

	/** Plays the queue's file at index; an index out of the queue stops the player. */
	public synchronized void play(int index) {
		if (index < 0 || index >= queue.size()) {
			current = -1;
			playing = false;
			position = 0;
			return;
		}
		current = index;
		position = 0;
		playing = false;
		resume();
	}

	public synchronized void remove(int index) {
		queue.remove(index);
		if (index == current) {
			play(-1);
		} else if (index < current) {
			current--;
		}
	}

	public synchronized void clear() {
		queue.clear();
		play(-1);
	}

	private void pause() {
		position = getPosition();
		playing = false;
	}

	private void resume() {
		if (current < 0 && !queue.isEmpty()) current = 0;
		if (current >= 0 && !playing) {
			startedAt = SystemClock.uptimeMillis();
			playing = true;
		}
	}
}
