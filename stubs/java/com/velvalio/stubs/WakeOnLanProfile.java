/*
 * Executing the power action sends a magic packet through a real UDP socket; the controller's
 * playback queries return fixed empty values, and seek and item selection do nothing.
 */
package com.velvalio.stubs;

import com.velvalio.ucl.api.ControllerAPI;
import com.velvalio.ucl.api.TextParameter;
import com.velvalio.ucl.plugin.Controller;
import com.velvalio.ucl.plugin.ProfileAnnouncer;
import com.velvalio.ucl.plugin.UnconnectedProfile;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

/**
 * Stand-in plugin's "Wake_On_Lan" profile: its controller's "power" command sends a real
 * Wake-On-LAN magic packet (6 bytes 0xff, then the MAC address 16 times) by UDP to the broadcast
 * address and port of the target, this machine by default.
 */
public class WakeOnLanProfile extends UnconnectedProfile {
	public static final String PROFILE_NAME = "Wake_On_Lan";
	static final String MAC = "MAC address";
	static final String BROADCAST = "Broadcast address";
	static final String PORT = "Port";

	private final Controller controller;

	public WakeOnLanProfile(ProfileAnnouncer announcer) {
		super(announcer);
		defineParameter(MAC, new TextParameter("", true));
		defineParameter(BROADCAST, new TextParameter(InetAddress.getLoopbackAddress().getHostAddress(), true));
		defineParameter(PORT, new TextParameter("9", true));
		controller = new WakeController(this);
	}

	@Override
	public String getTargetNameField() {
		return MAC;
	}

	@Override
	public String getProfileName() {
		return PROFILE_NAME;
	}

	@Override
	public String getIconName() {
		return "wake_on_lan";
	}

	@Override
	public ControllerAPI getController() {
		return controller;
	}

	/** Sends the magic packet for the target's MAC address; false when it cannot be sent. */
	boolean wake() {
		String[] hex = getValue(MAC).split("[:-]");
		// A MAC that does not split into exactly six groups on ':' or '-' gives false before any
		// socket opens.
		if (hex.length != 6) return false;
		byte[] packet = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++) {
			packet[i] = (byte) 0xff;
		}
		for (int i = 6; i < packet.length; i++) {
			packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
		}
		try {
			DatagramSocket socket = new DatagramSocket();
			try {
				socket.setBroadcast(true);
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(getValue(BROADCAST)), Integer.parseInt(getValue(PORT))));
			} finally {
				socket.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static class WakeController extends Controller {
		private final WakeOnLanProfile profile;

		WakeController(WakeOnLanProfile profile) {
			super(profile);
			this.profile = profile;
			defineCommand(POWER, "wake", false);
		}

		@Override
		public boolean execute(String action) {
			return "wake".equals(getCommand(action)) && profile.wake();
		}

		@Override
		public String getLayoutName() {
			return null;
		}

		@Override
		public boolean isPlaying() {
			return false;
		}

		@Override
		public void onItemSelected(String action, String path) {
		}

		@Override
		public List<String> getContextMenuItems(int itemType) {
			return null;
		}

		@Override
		public int getMediaDuration() {
			return 0;
		}

		@Override
		public int getMediaPosition() {
			return 0;
		}

		@Override
		public void seek(int position) {
		}

		@Override
		public String getPlayingMedia() {
			return null;
		}
	}
}
