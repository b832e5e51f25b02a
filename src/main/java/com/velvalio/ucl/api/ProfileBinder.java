/*
 * Opens a ProfileAPI session across processes from a profile name and three optional
 * configurations. The Proxy writes the token, the name, and then each configuration preceded by a
 * 1 or 0 presence marker. The Stub reads these back in exactly that order, calls getSession, and
 * returns the resulting profile as a binder reference. Later calls on the session go through
 * ProfileAPI, which picks a local object or its own proxy.
 */
package com.velvalio.ucl.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ProfileBinder extends IInterface {
	ProfileAPI getSession(String profileName, ConfigurationBase conf, ConfigurationBase options, ConfigurationBase editableCommands) throws RemoteException;
	
	static abstract class Stub extends Binder implements ProfileBinder {
		private static final String DESCRIPTOR = "com.velvalio.ucl.api.ProfileBinder";
		static final int TRANSACTION_getSession = 1;
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Uses the same lookup as ProfileAPI.Stub.asInterface: it returns null for a null binder,
		 * the local stub when in-process, and otherwise a Proxy.
		 */
		public static ProfileBinder asInterface(IBinder obj) {
			if(obj== null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof ProfileBinder)) {
				return (ProfileBinder) iin;
			}
			return new ProfileBinder.Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
			case TRANSACTION_getSession:
				data.enforceInterface(DESCRIPTOR);
				String profileName = data.readString();
				ConfigurationBase conf = null;
				// Each configuration is optional, and its marker int decides whether CREATOR runs.
				// The three blocks must be read as conf, options, then editableCommands, because
				// the parcel is read sequentially.
				if (data.readInt() != 0) {
					conf = ConfigurationBase.CREATOR.createFromParcel(data);
				}
				ConfigurationBase options = null;
				if (data.readInt() != 0) {
					options = ConfigurationBase.CREATOR.createFromParcel(data);
				}
				ConfigurationBase editableCommands = null;
				if (data.readInt() != 0) {
					editableCommands = ConfigurationBase.CREATOR.createFromParcel(data);
				}
				ProfileAPI profile = getSession(profileName, conf, options, editableCommands);
				reply.writeNoException();
				// The session is returned as a live binder, so later ProfileAPI calls reach the
				// same object.
				reply.writeStrongBinder(profile != null ? profile.asBinder() : null);
				return true;				
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements ProfileBinder {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				this.mRemote =remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public ProfileAPI getSession(String profileName,
					ConfigurationBase conf, ConfigurationBase options,
					ConfigurationBase editableCommands) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(profileName);
					if (conf != null) {
						data.writeInt(1);
						// These are call arguments rather than a return value, so the flag is 0
						// and not PARCELABLE_WRITE_RETURN_VALUE.
						conf.writeToParcel(data, 0);						
					} else {
						data.writeInt(0);
					}

					if (options != null) {
						data.writeInt(1);
						options.writeToParcel(data, 0);						
					} else {
						data.writeInt(0);
					}

					if (editableCommands != null) {
						data.writeInt(1);
						editableCommands.writeToParcel(data, 0);						
					} else {
						data.writeInt(0);
					}

					mRemote.transact(TRANSACTION_getSession, data, reply, 0);
					reply.readException();
					// A null binder in the reply becomes null here, as ProfileAPI.Stub.asInterface
					// shows.
					return ProfileAPI.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
