/*
 * Defines the cross-process contract for a profile session and implements its Binder plumbing by
 * hand. A caller's Proxy packs each call into a Parcel that starts with the interface token and
 * sends it under a numeric transaction code. The receiving Stub's onTransact checks the token,
 * calls the concrete implementation, and writes an exception header followed by the result.
 * asInterface chooses between the local object and a Proxy, so callers in the same process skip
 * marshalling entirely. Proxy and Stub must agree on every transaction number and on the order of
 * values written and read; changing one side alone corrupts replies.
 */
package com.velvalio.ucl.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Interface to interract with a profile
 */
public interface ProfileAPI extends IInterface {
	/**
	 * Retrieves the icon file name that should be used when creating a shortcut in the application.
	 * Normally, the shortcut should appear with the same look than in the application main screen.
	 * @return The icon file name
	 * @throws RemoteException
	 */
	public String getIconName() throws RemoteException;
	
	/**
	 * Retrieves profile name
	 * @return Name of the current profile
	 * @throws RemoteException
	 */
	public String getProfileName() throws RemoteException;
	
	/**
	 * Retrieves the name of the field that defines the name of the target this profile is associated to.
	 * @return The name of the target field
	 * @throws RemoteException
	 */
	public String getTargetNameField() throws RemoteException;
	
	/**
	 * Retrieves a copy of profile configuration. This configuration can be used when creating a new target.
	 * @return A copy of default configuration for this profile
	 * @throws RemoteException
	 */
	public ConfigurationBase getDefaultConfiguration() throws RemoteException;
	
	
	/**
	 * Retrieves a copy of a configuration that contains fields profile required when used
	 * @return A copy of default options for this profile
	 * @throws RemoteException
	 */
	public ConfigurationBase getDefaultOptions() throws RemoteException;
	
	/**
	 * Initialise profile before first use
	 * @throws RemoteException
	 */
	public boolean init() throws RemoteException;
	
	/**
	 * Retrieves an object to send commands to the remote application
	 * @return An object whom implements ControllerAPI interface
	 * @throws RemoteException
	 */
	public ControllerAPI getController() throws RemoteException;
	
	
	/**
	 * Retrieves an object to browse the remote application's database
	 * @return An object whom implements BrowserAPI interface
	 * @throws RemoteException
	 */
	public BrowsableAPI getBrowser() throws RemoteException;
	
	
	/**
	 * Retrieves an object to track the current playing song
	 */
	public PlaylistAPI getPlaylistManager() throws RemoteException;
	
	/**
	 * Booleans cross the Binder as an int, written as 1 or 0 by the stub, and the proxy treats any
	 * nonzero value as true.
	 */
	public boolean isConnectable() throws RemoteException;
	
	public boolean isActive() throws RemoteException;
	
	public boolean isPasswordRequired() throws RemoteException;
	
	/**
	 * The password travels as a Parcel string placed directly after the interface token, which is
	 * where the stub reads it back.
	 */
	public void setPassword(String password) throws RemoteException;
	
	public void close() throws RemoteException;
	
	
	
	/**
	 * Implementing this interface assumen object is local, stub will hold current instance
	 * into a member and commands will be performed directly calling object's function.
	 * In any other case, stub will hold references to proxy's remote functions.
	 */
	static abstract class Stub extends Binder implements ProfileAPI {
		/**
		 * Every proxy call writes this token first, and enforceInterface checks it on the stub
		 * side; it also keys queryLocalInterface, so the constructor and asInterface must use the
		 * same string.
		 */
		private static final String DESCRIPTOR = "com.velvalio.ucl.api.ProfileAPI";
		/**
		 * These codes identify each method on the wire, and proxy and stub must use identical
		 * numbers. They start at 1, the first code Binder leaves for user calls, and must stay
		 * distinct.
		 */
		static final int TRANSACTION_getIconName = 1;
		static final int TRANSACTION_getProfileName = 2;
		static final int TRANSACTION_getTargetNameField = 3;
		static final int TRANSACTION_getDefaultConfiguration = 4;
		static final int TRANSACTION_getDefaultOptions =5;
		static final int TRANSACTION_init = 6;
		static final int TRANSACTION_getController = 7;
		static final int TRANSACTION_getBrowser = 8;
		static final int TRANSACTION_getPlaylistManager= 9;
		static final int TRANSACTION_isConnectable= 10;
		static final int TRANSACTION_isActive= 11;
		static final int TRANSACTION_isPasswordRequired= 12;
		static final int TRANSACTION_setPassword= 13;
		static final int TRANSACTION_close= 14;
		
		/**
		 * Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
		 * returns it directly when caller and implementation share a process.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder and the object itself when it is local. For any other
		 * binder it returns a Proxy that marshals each call through transact.
		 */
		public static ProfileAPI asInterface(IBinder obj) {
			if(obj== null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof ProfileAPI)) {
				return (ProfileAPI) iin;
			}
			return new ProfileAPI.Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			// A stub is its own Binder, so the object handed across processes is this instance.
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			String str;
			boolean b;
			ControllerAPI controller;
			BrowsableAPI browser;
			PlaylistAPI playlist;
			ConfigurationBase defaultConf;
			
			switch(code) {
			// Answers the framework's descriptor query without a token check, because that query
			// carries no token.
			case INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
			case TRANSACTION_getIconName: 
				// enforceInterface rejects a parcel whose leading token is not DESCRIPTOR, so a
				// misrouted call is not decoded as this interface.
				data.enforceInterface(DESCRIPTOR);
				str = getIconName();
				// writeNoException must come before the result, because the proxy's readException
				// consumes this header before reading anything else.
				reply.writeNoException();
				reply.writeString(str);
				return true;
				
			case TRANSACTION_getProfileName:
				data.enforceInterface(DESCRIPTOR);
				str = getProfileName();
				reply.writeNoException();
				reply.writeString(str);
				return true;
				
			case TRANSACTION_getTargetNameField: 
				data.enforceInterface(DESCRIPTOR);
				str = getTargetNameField();
				reply.writeNoException();
				reply.writeString(str);
				return true;
				
			case TRANSACTION_getDefaultConfiguration:
				data.enforceInterface(DESCRIPTOR);
				defaultConf = getDefaultConfiguration();
				reply.writeNoException();
				// A leading int 1 or 0 marks whether a configuration follows, so null can cross
				// the boundary. The proxy reads this marker before calling CREATOR. The flag says
				// that the object is a return value.
				if(defaultConf != null) {
					reply.writeInt(1);
					defaultConf.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
				
			case TRANSACTION_getDefaultOptions:
				data.enforceInterface(DESCRIPTOR);
				defaultConf = getDefaultOptions();
				reply.writeNoException();
				if(defaultConf != null) {
					reply.writeInt(1);
					defaultConf.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
				
			case TRANSACTION_init: 
				data.enforceInterface(DESCRIPTOR);
				b = init();
				reply.writeNoException();
				// For example, true is written as 1 and false as 0.
				reply.writeInt((b? 1: 0));
				return true;
				
			case TRANSACTION_getController: 
				data.enforceInterface(DESCRIPTOR);
				controller = getController();
				reply.writeNoException();
				// Sub-interfaces travel as live binder references, not copies. A null
				// implementation is written as a null binder.
				reply.writeStrongBinder(controller != null ? controller.asBinder() : null);
				return true;
				
			case TRANSACTION_getBrowser: 
				data.enforceInterface(DESCRIPTOR);
				browser = getBrowser();
				reply.writeNoException();
				reply.writeStrongBinder(browser != null ? browser.asBinder() : null);
				return true;
				
			case TRANSACTION_getPlaylistManager: 
				data.enforceInterface(DESCRIPTOR);
				playlist = getPlaylistManager();
				reply.writeNoException();
				reply.writeStrongBinder(playlist != null ? playlist.asBinder() : null);
				return true;
				
			case TRANSACTION_isConnectable:
				data.enforceInterface(DESCRIPTOR);
				b = isConnectable();
				reply.writeNoException();
				reply.writeInt((b? 1: 0));
				return true;
				
			case TRANSACTION_isActive:
				data.enforceInterface(DESCRIPTOR);
				b = isActive();
				reply.writeNoException();
				reply.writeInt((b? 1: 0));
				return true;
				
			case TRANSACTION_isPasswordRequired:
				data.enforceInterface(DESCRIPTOR);
				b = isPasswordRequired();
				reply.writeNoException();
				reply.writeInt((b? 1: 0));
				return true;
				
			case TRANSACTION_setPassword:
				data.enforceInterface(DESCRIPTOR);
				// setPassword is the only transaction here that carries an argument, and it is
				// read only after the token check passes.
				setPassword(data.readString());
				reply.writeNoException();
				return true;
	
			case TRANSACTION_close:
				data.enforceInterface(DESCRIPTOR);
				close();
				reply.writeNoException();
				return true;
				
			}
			// Codes not handled here go to Binder's default handler.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Client-side implementation that wraps a remote binder. Each method obtains two Parcels,
		 * sends one transaction, and recycles both in finally, so the pooled Parcels are returned
		 * even when transact or readException throws.
		 */
		private static class Proxy implements ProfileAPI {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				this.mRemote =remote;
			}
			
			@Override
			public IBinder asBinder() {
				// Returns the remote binder, so passing this proxy on to another process forwards
				// the original target rather than wrapping the proxy.
				return mRemote;
			}
			
			
			/**
			 * This is not part of ProfileAPI; it reports the token that this proxy writes on every
			 * call.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public String getIconName() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags of 0 make the call synchronous, so transact blocks until the stub has
					// written the reply.
					mRemote.transact(TRANSACTION_getIconName, data, reply, 0);
					// readException rethrows an exception that the remote side reported in the
					// reply header. It must run before the result is read, because the header
					// comes first.
					reply.readException();
					return reply.readString();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public String getProfileName() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getProfileName, data, reply, 0);
					reply.readException();
					return reply.readString();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public String getTargetNameField() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getTargetNameField, data, reply, 0);
					reply.readException();
					return reply.readString();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public ConfigurationBase getDefaultConfiguration() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDefaultConfiguration, data, reply, 0);
					reply.readException();
					ConfigurationBase config = null;
					if (reply.readInt() !=0) {
						// CREATOR consumes the configuration bytes in the same order that the
						// stub's writeToParcel produced them.
						config = ConfigurationBase.CREATOR.createFromParcel(reply);
					}
					return config;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public ConfigurationBase getDefaultOptions() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDefaultOptions, data, reply, 0);
					reply.readException();
					ConfigurationBase options = null;
					if (reply.readInt() !=0) {
						options = ConfigurationBase.CREATOR.createFromParcel(reply);
					}
					return options;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				
			}
			
			
			@Override
			public boolean init() throws RemoteException {
				// result is declared outside try so it can be returned after finally has recycled
				// both Parcels.
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_init, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public ControllerAPI getController() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getController, data, reply, 0);
					reply.readException();
					// The reply carries a binder reference rather than a copy, and
					// ControllerAPI.Stub.asInterface turns it into a usable ControllerAPI.
					return ControllerAPI.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public BrowsableAPI getBrowser() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getBrowser, data, reply, 0);
					reply.readException();
					return BrowsableAPI.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public PlaylistAPI getPlaylistManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPlaylistManager, data, reply, 0);
					reply.readException();
					return PlaylistAPI.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public boolean isConnectable() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isConnectable, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			
			@Override
			public boolean isActive() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isActive, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			
			@Override
			public boolean isPasswordRequired() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isPasswordRequired, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			
			@Override
			public void setPassword(String password) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null password is carried as a null string and is read back as null by the
					// stub.
					data.writeString(password);
					mRemote.transact(TRANSACTION_setPassword, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void close() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The call waits for the remote close to finish and surfaces any exception it
					// reported through readException.
					mRemote.transact(TRANSACTION_close, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
