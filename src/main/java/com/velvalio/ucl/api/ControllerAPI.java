/*
 * Carries fourteen calls from the host to a plugin over Binder. The host gets a Proxy from
 * asInterface, and each Proxy method writes the interface token and its arguments into a Parcel
 * and transacts with a code. In the plugin, Stub.onTransact checks the token, reads the arguments
 * in the same order, calls the plugin's implementation and writes an exception marker and then the
 * result. Booleans travel as the ints 1 or 0, and a configuration travels as a 1 or 0 marker
 * followed by its parcel. Every Proxy method goes through the private helper call, which owns both
 * parcels until the reply is handed back.
 */
package com.velvalio.ucl.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface to send commands to the target of a profile and to read what it plays. Stub is the
 * plugin side and Proxy the host side, and both must agree on DESCRIPTOR and the transaction codes.
 */
public interface ControllerAPI extends IInterface {
	List<String> getActionList() throws RemoteException;
	List<Bundle> getPredefinedKeys() throws RemoteException;
	ConfigurationBase getDefaultEditableCommands() throws RemoteException;
	boolean isAdvancedController() throws RemoteException;
	List<String> getDeviceList() throws RemoteException;
	boolean execute(String action) throws RemoteException;
	String getLayoutName() throws RemoteException;
	boolean isPlaying() throws RemoteException;
	void onItemSelected(String action, String path) throws RemoteException;
	List<String> getContextMenuItems(int itemType) throws RemoteException;
	int getMediaDuration() throws RemoteException;
	int getMediaPosition() throws RemoteException;
	void seek(int position) throws RemoteException;
	String getPlayingMedia() throws RemoteException;

	static abstract class Stub extends Binder implements ControllerAPI {
		private static final String DESCRIPTOR = "com.velvalio.ucl.api.ControllerAPI";
		/**
		 * Codes run without gaps from FIRST_CALL_TRANSACTION in declaration order. The range check
		 * in onTransact takes getActionList as the lowest code and getPlayingMedia as the highest,
		 * so a new call must take the next number and become the new upper bound. Existing numbers
		 * must stay as they are, since Proxy and Stub match calls only by them.
		 */
		static final int TRANSACTION_getActionList = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getPredefinedKeys = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getDefaultEditableCommands = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_isAdvancedController = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getDeviceList = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_execute = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getLayoutName = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_onItemSelected = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getContextMenuItems = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getMediaDuration = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_getMediaPosition = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_getPlayingMedia = IBinder.FIRST_CALL_TRANSACTION + 13;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it when host and plugin share a process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder and the Stub itself when the binder lives in this
		 * process, so those calls skip parceling; otherwise it returns a Proxy that sends each
		 * call across.
		 */
		public static ControllerAPI asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof ControllerAPI)) {
				return (ControllerAPI) iin;
			}
			return new ControllerAPI.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the framework's descriptor query directly, without reading anything from
			// data.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the contiguous range, such as other system transactions, go to
			// Binder's default handling.
			if (code < TRANSACTION_getActionList || code > TRANSACTION_getPlayingMedia) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the caller wrote a different interface token, before
			// any argument is read.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_getActionList: {
				List<String> result = getActionList();
				// writeNoException comes before every result because each Proxy method reads the
				// exception marker first.
				reply.writeNoException();
				reply.writeStringList(result);
				break;
			}
			case TRANSACTION_getPredefinedKeys: {
				List<Bundle> result = getPredefinedKeys();
				reply.writeNoException();
				reply.writeTypedList(result);
				break;
			}
			case TRANSACTION_getDefaultEditableCommands: {
				ConfigurationBase result = getDefaultEditableCommands();
				reply.writeNoException();
				// 1 or 0 marks whether a configuration follows, as in ProfileAPI.
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				break;
			}
			case TRANSACTION_isAdvancedController: {
				boolean result = isAdvancedController();
				reply.writeNoException();
				// Booleans go as 1 or 0, and Proxy takes any non-zero int as true.
				reply.writeInt(result ? 1 : 0);
				break;
			}
			case TRANSACTION_getDeviceList: {
				List<String> result = getDeviceList();
				reply.writeNoException();
				reply.writeStringList(result);
				break;
			}
			case TRANSACTION_execute: {
				boolean result = execute(data.readString());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				break;
			}
			case TRANSACTION_getLayoutName: {
				String result = getLayoutName();
				reply.writeNoException();
				reply.writeString(result);
				break;
			}
			case TRANSACTION_isPlaying: {
				boolean result = isPlaying();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				break;
			}
			case TRANSACTION_onItemSelected: {
				// The action is read into a local first so that it is taken before path, which is
				// the order Proxy writes them.
				String action = data.readString();
				onItemSelected(action, data.readString());
				reply.writeNoException();
				break;
			}
			case TRANSACTION_getContextMenuItems: {
				List<String> result = getContextMenuItems(data.readInt());
				reply.writeNoException();
				reply.writeStringList(result);
				break;
			}
			case TRANSACTION_getMediaDuration: {
				int result = getMediaDuration();
				reply.writeNoException();
				reply.writeInt(result);
				break;
			}
			case TRANSACTION_getMediaPosition: {
				int result = getMediaPosition();
				reply.writeNoException();
				reply.writeInt(result);
				break;
			}
			case TRANSACTION_seek: {
				seek(data.readInt());
				reply.writeNoException();
				break;
			}
			case TRANSACTION_getPlayingMedia: {
				String result = getPlayingMedia();
				reply.writeNoException();
				reply.writeString(result);
				break;
			}
			}
			// Every handled code reports true to Binder, including seek and onItemSelected, which
			// write no result.
			return true;
		}

		/**
		 * Each call writes the token and its arguments in the order the matching Stub case reads
		 * them, then reads the exception marker before the result.
		 */
		private static class Proxy implements ControllerAPI {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Not part of ControllerAPI; it reports the descriptor this Proxy writes as its token.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Sends a call with no arguments, or with the given string and int arguments, and
			 * returns the reply positioned at the result; the caller recycles it.
			 */
			private Parcel call(int code, String[] strings, int[] ints) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				// sent stays false if transact or readException throws, so finally then recycles
				// the reply as well; data is recycled either way.
				boolean sent = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Strings are written before ints, so a call that passes both kinds needs a
					// Stub case that reads them in that order.
					if (strings != null) {
						for (String s : strings) {
							data.writeString(s);
						}
					}
					if (ints != null) {
						for (int i : ints) {
							data.writeInt(i);
						}
					}
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the plugin side reported, before any result is read.
					reply.readException();
					sent = true;
					return reply;
				} finally {
					data.recycle();
					if (!sent) {
						reply.recycle();
					}
				}
			}

			private List<String> callStringList(int code, int[] ints) throws RemoteException {
				Parcel reply = call(code, null, ints);
				try {
					// createStringArrayList gives null when the plugin returned a null list, so
					// callers can get null as well as an empty list.
					return reply.createStringArrayList();
				} finally {
					reply.recycle();
				}
			}

			private int callInt(int code, String[] strings) throws RemoteException {
				Parcel reply = call(code, strings, null);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			private String callString(int code) throws RemoteException {
				Parcel reply = call(code, null, null);
				try {
					return reply.readString();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public List<String> getActionList() throws RemoteException {
				return callStringList(TRANSACTION_getActionList, null);
			}

			@Override
			public List<Bundle> getPredefinedKeys() throws RemoteException {
				Parcel reply = call(TRANSACTION_getPredefinedKeys, null, null);
				try {
					// Read with Bundle.CREATOR to match the writeTypedList in the Stub case; a
					// null list arrives as null.
					return reply.createTypedArrayList(Bundle.CREATOR);
				} finally {
					reply.recycle();
				}
			}

			@Override
			public ConfigurationBase getDefaultEditableCommands() throws RemoteException {
				Parcel reply = call(TRANSACTION_getDefaultEditableCommands, null, null);
				try {
					// Reads the 1 or 0 marker written by the Stub; a 0 gives null without reading
					// the rest of the reply.
					return reply.readInt() != 0 ? ConfigurationBase.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}

			@Override
			public boolean isAdvancedController() throws RemoteException {
				return callInt(TRANSACTION_isAdvancedController, null) != 0;
			}

			@Override
			public List<String> getDeviceList() throws RemoteException {
				return callStringList(TRANSACTION_getDeviceList, null);
			}

			@Override
			public boolean execute(String action) throws RemoteException {
				return callInt(TRANSACTION_execute, new String[] { action }) != 0;
			}

			@Override
			public String getLayoutName() throws RemoteException {
				return callString(TRANSACTION_getLayoutName);
			}

			@Override
			public boolean isPlaying() throws RemoteException {
				return callInt(TRANSACTION_isPlaying, null) != 0;
			}

			@Override
			public void onItemSelected(String action, String path) throws RemoteException {
				// No result is read, so the reply is recycled at once; readException inside call
				// still surfaces a failure reported by the plugin.
				call(TRANSACTION_onItemSelected, new String[] { action, path }, null).recycle();
			}

			@Override
			public List<String> getContextMenuItems(int itemType) throws RemoteException {
				// itemType goes as the single int argument, which the Stub reads with readInt.
				return callStringList(TRANSACTION_getContextMenuItems, new int[] { itemType });
			}

			@Override
			public int getMediaDuration() throws RemoteException {
				return callInt(TRANSACTION_getMediaDuration, null);
			}

			@Override
			public int getMediaPosition() throws RemoteException {
				return callInt(TRANSACTION_getMediaPosition, null);
			}

			@Override
			public void seek(int position) throws RemoteException {
				call(TRANSACTION_seek, null, new int[] { position }).recycle();
			}

			@Override
			public String getPlayingMedia() throws RemoteException {
				return callString(TRANSACTION_getPlayingMedia);
			}
		}
	}
}
