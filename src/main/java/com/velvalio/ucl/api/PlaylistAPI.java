/*
 * Carries six playlist calls from the host to a plugin over Binder. asInterface gives the host a
 * Proxy, and each Proxy method writes the interface token and its arguments and transacts with a
 * code. In the plugin, Stub.onTransact checks the token, reads the arguments in the same order,
 * calls the plugin's implementation and answers with an exception marker, followed by a result for
 * the two queries. Unlike ControllerAPI, each case checks the token itself, and any code the
 * switch does not list falls through to Binder's default handling.
 */
package com.velvalio.ucl.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface to the playlist of a profile's target. Stub is the plugin side and Proxy the host
 * side, and both must agree on DESCRIPTOR and the transaction codes.
 */
public interface PlaylistAPI extends IInterface {
	List<AdapterItem> getPlaylistItems() throws RemoteException;
	int getPlayingMediaIndex() throws RemoteException;
	void play(int position, long id) throws RemoteException;
	void remove(int position, long id) throws RemoteException;
	void clear() throws RemoteException;
	void add(String path) throws RemoteException;

	static abstract class Stub extends Binder implements PlaylistAPI {
		private static final String DESCRIPTOR = "com.velvalio.ucl.api.PlaylistAPI";
		/**
		 * Codes start at FIRST_CALL_TRANSACTION and must stay fixed, since Proxy and Stub match
		 * calls only by them.
		 */
		static final int TRANSACTION_getPlaylistItems = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getPlayingMediaIndex = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_remove = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_add = IBinder.FIRST_CALL_TRANSACTION + 5;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static PlaylistAPI asInterface(IBinder obj) {
			// Callers in the same process get the Stub itself; others get a Proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof PlaylistAPI)) {
				return (PlaylistAPI) iin;
			}
			return new PlaylistAPI.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getPlaylistItems: {
				data.enforceInterface(DESCRIPTOR);
				List<AdapterItem> result = getPlaylistItems();
				reply.writeNoException();
				// Each item crosses as its id and three texts only. On the host it is rebuilt with
				// its text as a String value and no icon, so an item whose value is a View tagged
				// "Music" arrives with the String "Music" as its value.
				reply.writeTypedList(result);
				return true;
			}
			case TRANSACTION_getPlayingMediaIndex: {
				data.enforceInterface(DESCRIPTOR);
				int result = getPlayingMediaIndex();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_play: {
				data.enforceInterface(DESCRIPTOR);
				// The position is read into a local first so that it comes before the id, which is
				// the order callWithItem writes them.
				int position = data.readInt();
				play(position, data.readLong());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_remove: {
				data.enforceInterface(DESCRIPTOR);
				int position = data.readInt();
				remove(position, data.readLong());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_clear:
				data.enforceInterface(DESCRIPTOR);
				clear();
				reply.writeNoException();
				return true;
			case TRANSACTION_add:
				data.enforceInterface(DESCRIPTOR);
				add(data.readString());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements PlaylistAPI {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public List<AdapterItem> getPlaylistItems() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPlaylistItems, data, reply, 0);
					reply.readException();
					// Rebuilt through AdapterItem.CREATOR, so every returned item has a null icon.
					return reply.createTypedArrayList(AdapterItem.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getPlayingMediaIndex() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPlayingMediaIndex, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void play(int position, long id) throws RemoteException {
				callWithItem(TRANSACTION_play, position, id);
			}

			@Override
			public void remove(int position, long id) throws RemoteException {
				callWithItem(TRANSACTION_remove, position, id);
			}

			/**
			 * Shared by play and remove, which send the same int position and long id and differ
			 * only in the code.
			 */
			private void callWithItem(int code, int position, long id) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(position);
					data.writeLong(id);
					mRemote.transact(code, data, reply, 0);
					// No result follows; readException only rethrows a failure reported by the
					// plugin.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void clear() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_clear, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void add(String path) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The path is the only argument, and the Stub's add case reads it with
					// readString.
					data.writeString(path);
					mRemote.transact(TRANSACTION_add, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
