package com.velvalio.stubs;

import android.graphics.Bitmap;
import android.os.Environment;

import com.velvalio.ucl.api.AdapterItem;
import com.velvalio.ucl.plugin.Browsable;
import com.velvalio.ucl.plugin.LocalFilePicker;
import com.velvalio.ucl.plugin.Profile;

import java.util.List;

/**
 * Stand-in plugin's browser of the Media_Player profile: the device's real files, listed by the
 * library's LocalFilePicker from the profile's "Home directory" ("~/" is the external storage).
 */
public class MediaBrowser extends Browsable {
	private final Folder files = new Folder();

	MediaBrowser(Profile profile) {
		super(profile);
	}

	/** null lists the home directory; any other name is a folder of the current directory. */
	public List<AdapterItem> browse(String directory) {
		if (directory == null) {
			String home = getHomeDir();
			files.open(home == null || home.equals(HOME_STR) ? storage() : home);
		}
		return files.browse(directory);
	}

	public List<AdapterItem> browseBack() {
		return files.browseBack();
	}

	/** The default home is reported as HOME_STR, like the option that names it; item paths stay real. */
	public String getCurrentDir() {
		return files.getCurrentDir().equals(storage()) ? HOME_STR : files.getCurrentDir();
	}

	private static String storage() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	public String getFullPath(String item) {
		return files.getFullPath(item);
	}

	public int getItemType(String item) {
		return files.getItemType(item);
	}

	public Bitmap getCover(String item) {
		return null;
	}

	private static class Folder extends LocalFilePicker {
		void open(String directory) {
			currentDir = directory.endsWith("/") ? directory : directory + "/";
		}
	}
}
