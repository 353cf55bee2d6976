/*
 * Binder interface through which a caller in another process reports progress and copied files to
 * the host. asInterface gives the caller either the object living in this process or a
 * RemoteProgressCallbackProxy around the binder. On the receiving side, Stub.onTransact reads the
 * arguments of codes 1 to 3 in the same order the proxy writes them and dispatches each code to
 * one of the three methods. defaultImpl is static, so all stubs share it.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress and log callback of the host. Codes: 1 setProgress, 2 reportFile, 3 reportProgress,
 * all one-way (see RemoteProgressCallbackProxy).
 */
public interface IRemoteProgressCallback extends IInterface {
	void setProgress(int progress) throws RemoteException;
	void reportFile(String source, String target) throws RemoteException;
	void reportProgress(int progress, String title) throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteProgressCallback {
		static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteProgressCallback";
		private static IRemoteProgressCallback defaultImpl;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from this process is returned as itself, so its calls
		 * skip parceling entirely.
		 */
		public static IRemoteProgressCallback asInterface(IBinder b) {
			if (b == null) return null;
			IInterface local = b.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IRemoteProgressCallback) return (IRemoteProgressCallback) local;
			return new RemoteProgressCallbackProxy(b);
		}

		public static IRemoteProgressCallback getDefaultImpl() {
			return defaultImpl;
		}

		/**
		 * Returns false for null, which also clears the shared default.
		 */
		public static boolean setDefaultImpl(IRemoteProgressCallback impl) {
			defaultImpl = impl;
			return impl != null;
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes outside 1..3, including Binder's own system codes, go to Binder's standard
			// handling.
			if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
			// Rejects a parcel written for another descriptor before any argument is read from it.
			data.enforceInterface(DESCRIPTOR);
			if (code == 1) {
				setProgress(data.readInt());
			} else if (code == 2) {
				// The strings must be read in the order the proxy wrote them: source first, then
				// target.
				reportFile(data.readString(), data.readString());
			} else {
				reportProgress(data.readInt(), data.readString());
			}
			// No reply is written, because all three calls are one-way.
			return true;
		}
	}
}
