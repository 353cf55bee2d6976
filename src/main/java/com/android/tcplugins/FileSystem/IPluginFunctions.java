/*
 * Declares the plug-in API the host calls and the Binder stub that unpacks incoming transactions
 * into calls on the implementing object. onTransact checks the token, reads the arguments in the
 * order the host wrote them and calls the method. It then writes the exception header followed by
 * the result.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The calls the host makes on the plug-in. Transaction codes are 1..17 in declaration order.
 * Each call carries the interface token; each reply starts with the exception header
 * (writeNoException), then the result. Booleans go as int 0/1. The String[] of open and get is
 * in-out: written with writeStringArray, and written back after the result.
 */
public interface IPluginFunctions extends IInterface {
	void setOption(String name, int type, int optionId) throws RemoteException;
	int getCapabilities() throws RemoteException;
	List list(String path) throws RemoteException;
	int put(String localName, String remoteName, int mode) throws RemoteException;
	boolean mkdir(String remoteName) throws RemoteException;
	String disconnect(String path) throws RemoteException;
	void setCallbacks(IRemoteProgressCallback progressCallback, IRemoteDialogCallback dialogCallback) throws RemoteException;
	int open(String[] sbuffer, String action) throws RemoteException;
	int get(String remoteName, String[] localName, int mode, long offset, long maxBytes) throws RemoteException;
	boolean removeFile(String fileName) throws RemoteException;
	Bitmap getThumbnail(String path) throws RemoteException;
	int move(String oldName, String newName, boolean move, boolean overwrite, long size0, long size1) throws RemoteException;
	void setAborted(String serverid, boolean autoreconnect) throws RemoteException;
	int copyWithCallback(IRemoteCopyCallback in, String path, int mode, long offset, long maxBytes) throws RemoteException;
	String getLink(String path) throws RemoteException;
	boolean delete2(String fileName) throws RemoteException;
	IRemoteCopyCallback createCopyCallback(String remotePath) throws RemoteException;

	public static abstract class Stub extends Binder implements IPluginFunctions {
		static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IPluginFunctions";

		public Stub() {
			// attachInterface makes queryLocalInterface return this object for DESCRIPTOR, which
			// asInterface relies on.
			attachInterface(this, DESCRIPTOR);
		}

		/** A host in the same process gets the local object. */
		public static IPluginFunctions asInterface(IBinder b) {
			return b == null ? null : (IPluginFunctions) b.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Other codes, including the framework's own such as INTERFACE_TRANSACTION, go to
			// Binder's default handling.
			if (code < 1 || code > 17) return super.onTransact(code, data, reply, flags);
			// Throws SecurityException when the caller's token differs, before any argument is
			// read.
			data.enforceInterface(DESCRIPTOR);
			String[] sa;
			switch (code) {
			case 1:
				// Java evaluates arguments left to right, so the reads follow the wire order:
				// name, type, then optionId.
				setOption(data.readString(), data.readInt(), data.readInt());
				reply.writeNoException();
				break;
			case 2: {
				int r = getCapabilities();
				reply.writeNoException();
				reply.writeInt(r);
				break;
			}
			case 3: {
				List r = list(data.readString());
				reply.writeNoException();
				// The host reads it with createTypedArrayList(PluginItem.CREATOR): an int count (-1
				// for null), then per item int 1 + PluginItem.writeToParcel (see measureParcelSize).
				reply.writeTypedList((List<PluginItem>) r);
				break;
			}
			case 4: {
				int r = put(data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeInt(r);
				break;
			}
			case 5: {
				boolean r = mkdir(data.readString());
				reply.writeNoException();
				reply.writeInt(r ? 1 : 0);
				break;
			}
			case 6: {
				String r = disconnect(data.readString());
				reply.writeNoException();
				reply.writeString(r);
				break;
			}
			case 7: {
				// The progress binder comes before the dialog binder in the parcel; either may be
				// null, and asInterface then gives null.
				IRemoteProgressCallback p = IRemoteProgressCallback.Stub.asInterface(data.readStrongBinder());
				setCallbacks(p, IRemoteDialogCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			case 8: {
				// The array is read before the action string and written back after the result, so
				// changes made by open reach the host.
				sa = data.createStringArray();
				int r = open(sa, data.readString());
				reply.writeNoException();
				reply.writeInt(r);
				reply.writeStringArray(sa);
				break;
			}
			case 9: {
				String name = data.readString();
				sa = data.createStringArray();
				// Wire order: name, array, mode, offset, then maxBytes.
				int r = get(name, sa, data.readInt(), data.readLong(), data.readLong());
				reply.writeNoException();
				reply.writeInt(r);
				reply.writeStringArray(sa);
				break;
			}
			case 10: {
				boolean r = removeFile(data.readString());
				reply.writeNoException();
				reply.writeInt(r ? 1 : 0);
				break;
			}
			case 11: {
				Bitmap r = getThumbnail(data.readString());
				reply.writeNoException();
				// The leading int, 1 or 0, lets the host tell a bitmap from null.
				if (r != null) {
					reply.writeInt(1);
					r.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				break;
			}
			case 12: {
				// Both flags arrive as ints, and any nonzero value means true.
				int r = move(data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0,
						data.readLong(), data.readLong());
				reply.writeNoException();
				reply.writeInt(r);
				break;
			}
			case 13:
				setAborted(data.readString(), data.readInt() != 0);
				reply.writeNoException();
				break;
			case 14: {
				// The callback binder comes before the path, and asInterface gives a proxy when
				// the copy source lives in another process.
				IRemoteCopyCallback in = IRemoteCopyCallback.Stub.asInterface(data.readStrongBinder());
				int r = copyWithCallback(in, data.readString(), data.readInt(), data.readLong(), data.readLong());
				reply.writeNoException();
				reply.writeInt(r);
				break;
			}
			case 15: {
				String r = getLink(data.readString());
				reply.writeNoException();
				reply.writeString(r);
				break;
			}
			case 16: {
				boolean r = delete2(data.readString());
				reply.writeNoException();
				reply.writeInt(r ? 1 : 0);
				break;
			}
			// Only code 17 gets here, since the range was checked above.
			default: {
				IRemoteCopyCallback r = createCopyCallback(data.readString());
				reply.writeNoException();
				// A null callback is sent as a null binder.
				reply.writeStrongBinder(r != null ? r.asBinder() : null);
			}
			}
			// Returning true tells Binder that the code was handled.
			return true;
		}
	}
}
