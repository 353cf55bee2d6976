/*
 * Carries a chunked copy between processes as Binder transactions; the Stub runs on the side that
 * holds the data, and a Proxy serves the side that asks for it. asInterface hands out the local
 * object within one process and a Proxy otherwise. The Proxy packs its arguments in exactly the
 * order the Stub's onTransact unpacks them.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Source of a copy between plug-ins: seekTo opens the file at a position, writeChunk fills the
 * buffer with up to size bytes and returns the count (-1 at the end), close ends the read.
 * Codes (two-way, reply starts with the exception header): 1 seekTo(long) -> int 0/1;
 * 2 writeChunk(byte[] in-out as Parcel.writeByteArray, int) -> int, then the buffer written back;
 * 3 close().
 */
public interface IRemoteCopyCallback extends IInterface {
	boolean seekTo(long position) throws RemoteException;
	int writeChunk(byte[] buffer, int size) throws RemoteException;
	void close() throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteCopyCallback {
		static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteCopyCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteCopyCallback asInterface(IBinder b) {
			if (b == null) return null;
			IInterface local = b.queryLocalInterface(DESCRIPTOR);
			// The instanceof check keeps an unrelated local interface under this descriptor from
			// being cast.
			if (local instanceof IRemoteCopyCallback) return (IRemoteCopyCallback) local;
			return new Proxy(b);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Other codes go to Binder's default handling.
			if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			if (code == 1) {
				boolean r = seekTo(data.readLong());
				reply.writeNoException();
				reply.writeInt(r ? 1 : 0);
			} else if (code == 2) {
				// The buffer arrives as a copy that writeChunk fills; after r, the whole array is
				// written back, not just r bytes.
				byte[] buffer = data.createByteArray();
				int r = writeChunk(buffer, data.readInt());
				reply.writeNoException();
				reply.writeInt(r);
				reply.writeByteArray(buffer);
			} else {
				close();
				reply.writeNoException();
			}
			return true;
		}

		/** Proxy for a copy callback of another process. */
		private static class Proxy implements IRemoteCopyCallback {
			private final IBinder binder;

			Proxy(IBinder binder) {
				this.binder = binder;
			}

			public IBinder asBinder() {
				return binder;
			}

			public boolean seekTo(long position) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(position);
					binder.transact(1, data, reply, 0);
					// readException rethrows an exception the other side reported in the header,
					// before the result is read.
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					// The parcels go back to the pool in finally, also when transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			public int writeChunk(byte[] buffer, int size) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The whole buffer is sent even though it only receives data; size tells the
					// other side how much to fill.
					data.writeByteArray(buffer);
					data.writeInt(size);
					binder.transact(2, data, reply, 0);
					reply.readException();
					int r = reply.readInt();
					// The data read by the other side comes back in the caller's buffer.
					reply.readByteArray(buffer);
					return r;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void close() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					binder.transact(3, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
