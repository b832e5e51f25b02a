/*
 * Defines a remote browsing interface and its Binder plumbing: a caller gets a BrowsableAPI from
 * asInterface, which returns the local Stub when the binder lives in the same process and
 * otherwise wraps it in a Proxy. The Proxy writes the descriptor token and arguments into a
 * Parcel, sends it with a numbered transaction, and reads the reply. Stub.onTransact, running on
 * the implementing side, checks the token, reads the arguments in the same order, calls the
 * matching method and writes the result. Both sides must agree on DESCRIPTOR, on the TRANSACTION_
 * codes and on the order of values in each parcel.
 */
package com.velvalio.ucl.api;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface BrowsableAPI extends IInterface  {
	abstract class Stub extends Binder implements BrowsableAPI {
		/**
		 * Written as the interface token by every Proxy call and checked by enforceInterface in
		 * onTransact, so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.velvalio.ucl.api.BrowsableAPI";

		  /** Construct the stub at attach it to the interface. */
	    public Stub() {
	        // Registers this object under DESCRIPTOR so queryLocalInterface can hand it back
	        // directly to callers in the same process.
	        this.attachInterface(this, DESCRIPTOR);
	    }

	    /**
	     * Cast an IBinder object into an BrowsableAPI interface,
	     * generating a proxy if needed.
	     */
	    public static BrowsableAPI asInterface(IBinder obj) {
	        // A null binder gives a null interface rather than a Proxy around nothing.
	        if ((obj == null)) {
	            return null;
	        }
	        // Non-null only when the binder is a local Stub, in which case calls skip parceling
	        // entirely.
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (((iin != null) && (iin instanceof BrowsableAPI))) {
	            return ((BrowsableAPI) iin);
	        }
	        // For a binder from another process every call goes through the Proxy's transact path.
	        return new BrowsableAPI.Stub.Proxy(obj);
	    }

	    public IBinder asBinder() {
	        return this;
	    }

	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        switch (code) {
	            // Standard query for the interface name; it needs no token check.
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            case TRANSACTION_browseBack: {
	                // Reads and checks the token the Proxy wrote first; a mismatch throws
	                // SecurityException instead of running the call.
	                data.enforceInterface(DESCRIPTOR);
	                List<AdapterItem> _result = this.browseBack();
	                // Must come before the result because the Proxy calls readException before
	                // reading it.
	                reply.writeNoException();
	                // A typed list is written as a count followed by the items; on the Proxy side
	                // createTypedArrayList reads it back as a new ArrayList built with
	                // AdapterItem.CREATOR.
	                reply.writeTypedList(_result);
	                return true;
	            }
	            case TRANSACTION_browse: {
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0;
	                // Arguments are read in the same order the Proxy wrote them; here the single
	                // string is the directory.
	                _arg0 = data.readString();
	                List<AdapterItem> _result = this.browse(_arg0);
	                reply.writeNoException();
	                reply.writeTypedList(_result);
	                return true;
	            }
	            case TRANSACTION_getCurrentDir: {
	                data.enforceInterface(DESCRIPTOR);
	                String _result = this.getCurrentDir();
	                reply.writeNoException();
	                reply.writeString(_result);
	                return true;
	            }
	            case TRANSACTION_getFullPath: {
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0;
	                _arg0 = data.readString();
	                String _result = this.getFullPath(_arg0);
	                reply.writeNoException();
	                reply.writeString(_result);
	                return true;
	            }
	            case TRANSACTION_getItemType: {
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0;
	                _arg0 = data.readString();
	                int _result = this.getItemType(_arg0);
	                reply.writeNoException();
	                reply.writeInt(_result);
	                return true;
	            }
	            case TRANSACTION_getCover: {
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0;
	                _arg0 = data.readString();
	                Bitmap _result = this.getCover(_arg0);
	                reply.writeNoException();
	                // A leading int marks presence: 1 followed by the bitmap, or 0 for null, which
	                // the Proxy's getCover reads back as a null result.
	                if ((_result != null)) {
	                    reply.writeInt(1);
	                    // PARCELABLE_WRITE_RETURN_VALUE tells the bitmap it is being written as a
	                    // return value.
	                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	                }
	                else {
	                    reply.writeInt(0);
	                }
	                return true;
	            }
	            case TRANSACTION_onItemSelected: {
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0;
	                _arg0 = data.readString();
	                List<AdapterItem> _result = this.onItemSelected(_arg0);
	                reply.writeNoException();
	                reply.writeTypedList(_result);
	                return true;
	            }
	            case TRANSACTION_getLastSelectedItem: {
	                data.enforceInterface(DESCRIPTOR);
	                String _result = this.getLastSelectedItem();
	                reply.writeNoException();
	                reply.writeString(_result);
	                return true;
	            }
	        }
	        // Codes not listed here fall through to Binder's own handling.
	        return super.onTransact(code, data, reply, flags);
	    }

	    private static class Proxy implements BrowsableAPI {
	        /**
	         * The remote binder that every Proxy call transacts on.
	         */
	        private IBinder mRemote;

	        Proxy(IBinder remote) {
	            mRemote = remote;
	        }

	        public IBinder asBinder() {
	            return mRemote;
	        }

	        public String getInterfaceDescriptor() {
	            return DESCRIPTOR;
	        }

			public List<AdapterItem> browseBack() throws RemoteException {
	           // Each Proxy method follows one pattern: obtain request and reply parcels, write
	           // token and arguments, transact, rethrow any remote exception, read the result, and
	           // recycle both parcels.
	           Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	           List<AdapterItem> _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                // Flags 0 make this a blocking call that waits for the reply parcel.
	                mRemote.transact(Stub.TRANSACTION_browseBack, _data, _reply, 0);
	                // Rethrows an exception that the other side wrote into the reply, so it
	                // surfaces here as if thrown locally.
	                _reply.readException();
	                _result = _reply.createTypedArrayList(AdapterItem.CREATOR);
	            }
	            finally {
	                // Recycling in finally returns both parcels to the pool even when transact or
	                // readException throws.
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;
			}

			public List<AdapterItem> browse(String directory) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	           List<AdapterItem> _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                // The string must be written after the token, matching the readString order in
	                // onTransact.
	                _data.writeString(directory);
	                mRemote.transact(Stub.TRANSACTION_browse, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.createTypedArrayList(AdapterItem.CREATOR);
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;	
			}

			public String getCurrentDir() throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	           String _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_getCurrentDir, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.readString();
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;	
			}

			public String getFullPath(String item) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	           String _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeString(item);
	                mRemote.transact(Stub.TRANSACTION_getFullPath, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.readString();
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;	
			}

			public int getItemType(String item) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
	            android.os.Parcel _reply = android.os.Parcel.obtain();
	            int _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeString(item);
	                mRemote.transact(Stub.TRANSACTION_getItemType, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.readInt();
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;
			}

			public Bitmap getCover(String item) throws RemoteException {
				 android.os.Parcel _data = android.os.Parcel.obtain();
		            android.os.Parcel _reply = android.os.Parcel.obtain();
		           Bitmap _result;
		            try {
		                _data.writeInterfaceToken(DESCRIPTOR);
		                _data.writeString(item);
		                mRemote.transact(Stub.TRANSACTION_getCover, _data, _reply, 0);
		                _reply.readException();
		                // Reads the presence flag written by onTransact; 0 means no cover was
		                // returned.
		                if ((0 != _reply.readInt())) {
		                    _result = Bitmap.CREATOR.createFromParcel(_reply);
		                }
		                else {
		                    _result = null;
		                }
		            }
		            finally {
		                _reply.recycle();
		                _data.recycle();
		            }
		            return _result;	
			}

			public List<AdapterItem> onItemSelected(String item) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	           List<AdapterItem> _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeString(item);
	                mRemote.transact(Stub.TRANSACTION_onItemSelected, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.createTypedArrayList(AdapterItem.CREATOR);
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;	
			}

			
			public String getLastSelectedItem() throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	           String _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_getLastSelectedItem, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.readString();
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;		
			}
		}


		/**
		 * Codes run from FIRST_CALL_TRANSACTION upward, one per method; for example getCover is
		 * FIRST_CALL_TRANSACTION + 5 on both sides, so renumbering one side alone would dispatch
		 * calls to the wrong method.
		 */
		static final int TRANSACTION_browseBack = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_browse = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getCurrentDir = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getFullPath = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getItemType = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getCover = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onItemSelected = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getLastSelectedItem = (IBinder.FIRST_CALL_TRANSACTION + 7);
	}
	
	 /**
	  * Every method can throw RemoteException, since through a Proxy it crosses a process
	  * boundary.
	  */
	 List<AdapterItem> browseBack() throws RemoteException;
	 List<AdapterItem> browse(String directory) throws RemoteException;
	 String getCurrentDir() throws RemoteException;
	 String getFullPath(String item) throws RemoteException;
	 int getItemType(String item) throws RemoteException;
	 Bitmap getCover(String item) throws RemoteException;
	 List<AdapterItem> onItemSelected(String item) throws RemoteException;
	 String getLastSelectedItem() throws RemoteException;
}
