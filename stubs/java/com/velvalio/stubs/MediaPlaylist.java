/*
 * Mirrors the shared MediaPlayerDevice queue; play and remove ignore the id and use the position
 * as the queue index.
 */
package com.velvalio.stubs;

import com.velvalio.ucl.api.AdapterItem;
import com.velvalio.ucl.plugin.PlaylistManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in plugin's playlist of the Media_Player profile: the MediaPlayerDevice's queue.
 */
public class MediaPlaylist extends PlaylistManager {
	public List<AdapterItem> getPlaylistItems() {
		List<AdapterItem> items = new ArrayList<AdapterItem>();
		for (File file : MediaPlayerDevice.get().getQueue()) {
			items.add(new AdapterItem(items.size(), file.getName(), null, null, null));
		}
		return items;
	}

	public int getPlayingMediaIndex() {
		return MediaPlayerDevice.get().getCurrent();
	}

	public void play(int position, long id) {
		MediaPlayerDevice.get().play(position);
	}

	public void remove(int position, long id) {
		MediaPlayerDevice.get().remove(position);
	}

	public void clear() {
		MediaPlayerDevice.get().clear();
	}

	public void add(String path) {
		MediaPlayerDevice.get().enqueue(new File(path));
	}
}
