/*
 * Shared constants: special path strings, a default skin name, numeric item types for browsed
 * entries, string names for remote-control commands and list actions, and labels for start screens
 * and configurable options.
 */
package com.velvalio.ucl.api;

public interface CommonBase{
	/**
	 * Path markers for the root, the home directory and the parent entry.
	 */
	static final String ROOT_STR = "/";
	static final String HOME_STR = "~/";
	static final String BACK_STR = "..";
	static final String DEFAULT_SKIN = "velvalio1";
	
	
	/**
	 * Item type codes, numbered 0 to 7, as returned by BrowsableAPI.getItemType.
	 */
	static final int ITEM_TYPE_UNKNOWN = 0;
	static final int ITEM_TYPE_DIRECTORY = 1;
	static final int ITEM_TYPE_FILE = 2;
	static final int ITEM_TYPE_MULTIMEDIA = 3;
	static final int ITEM_TYPE_BACK = 4;
	static final int ITEM_TYPE_DEVICE = 5;
	static final int ITEM_TYPE_SERVER = 6;
	static final int ITEM_TYPE_RENDERER = 7;
	
	 		/**
	 		 * Command names for remote-control actions, such as navigation, volume, program and
	 		 * playback keys, plus eight custom slots.
	 		 */
	 		static final String OK = "ok";
	 		static final String INFO = "info";
	 		static final String POWER = "power";
	
		static final String VOL_UP = "volume_up";
		static final String VOL_DOWN = "volume_down";
		static final String PROGRAM_UP = "program_up";
		static final String PROGRAM_DOWN = "program_down";
		
		static final String BACK = "back";
		static final String HOME = "home";
		static final String OSD = "OSD";
		static final String FULLSCREEN = "fullscreen";
		static final String UP = "up";
		static final String DOWN = "down";
		static final String LEFT = "left";
		static final String RIGHT = "right";
		
		static final String PLAY_PAUSE = "play_pause";
		static final String STOP = "stop";
		static final String PREVIOUS = "previous";
		static final String NEXT = "next";
		static final String REWIND = "rewind";
		static final String FORWARD = "forward";
		 		
		static final String CUSTOM1 = "custom1";
		static final String CUSTOM2 = "custom2";
		static final String CUSTOM3 = "custom3";
		static final String CUSTOM4 = "custom4";
		static final String CUSTOM5 = "custom5";
		static final String CUSTOM6 = "custom6";
		static final String CUSTOM7 = "custom7";
		static final String CUSTOM8 = "custom8";
	
		/**
		 * These two are readable phrases rather than lowercase keys.
		 */
		static final String ADD_TO_PLAYLIST = "Add to Playlist";
		static final String PLAY_FOLDER = "Play folder";
		
		
	/**
	 * Choices for the startup screen.
	 */
	static final String START_OPTION_BROWSE = "Browse";
	static final String START_OPTION_PLAYLIST = "Playlist";
	static final String START_OPTION_REMOTE = "Remote Control";
		
	static final String START_PLAY = "start_playback";
	
	/**
	 * Option names, kept as readable labels.
	 */
	static final String OPTION_HOME_DIR = "Home directory";
	static final String OPTION_PLAYING_MEDIA_QUERY = "Playing media query";
	static final String OPTION_STARTUP = "Startup screen";
	static final String OPTION_PERIODICAL_CHECK = "Periodical check";
}
