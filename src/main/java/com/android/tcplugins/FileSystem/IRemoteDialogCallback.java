/*
 * Lets the plug-in ask the host to show a dialog or start an Intent on its behalf. Calls go
 * through asInterface: the same-process object is used directly, otherwise a Proxy parcels the
 * arguments, sends them with the matching code and reads the reply written by the Stub's
 * onTransact.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Dialog callback of the host. Codes (two-way, reply starts with the exception header):
 * 1 requestDialog(int mode, String title, String text) -> String;
 * 2 startIntent(Intent, int) -> int, the Intent written as int 1 + Intent.writeToParcel or int 0 for null.
 */
public interface IRemoteDialogCallback extends IInterface {
	String requestDialog(int mode, String title, String text) throws RemoteException;
	int startIntent(Intent intent, int requestCode) throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteDialogCallback {
		static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteDialogCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteDialogCallback asInterface(IBinder b) {
			if (b == null) return null;
			IInterface local = b.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IRemoteDialogCallback) return (IRemoteDialogCallback) local;
			return new Proxy(b);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The token is checked per code, so unknown codes reach the default handler without
			// anything being read.
			if (code == 1) {
				data.enforceInterface(DESCRIPTOR);
				String r = requestDialog(data.readInt(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeString(r);
				return true;
			} else if (code == 2) {
				data.enforceInterface(DESCRIPTOR);
				// The flag int comes before the Intent so that null can cross, and the request
				// code follows it.
				Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
				int r = startIntent(intent, data.readInt());
				reply.writeNoException();
				reply.writeInt(r);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		/** Proxy for a host's dialog callback in another process. */
		private static class Proxy implements IRemoteDialogCallback {
			private final IBinder binder;

			Proxy(IBinder binder) {
				this.binder = binder;
			}

			public IBinder asBinder() {
				return binder;
			}

			public String requestDialog(int mode, String title, String text) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(mode);
					data.writeString(title);
					data.writeString(text);
					// Flags 0 makes this a two-way call that waits for the reply.
					binder.transact(1, data, reply, 0);
					reply.readException();
					// writeString and readString carry null, so a null title, text or result
					// survives the trip.
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public int startIntent(Intent intent, int requestCode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Matches the Stub's reading: 1 then the Intent, or 0 for none.
					if (intent != null) {
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(requestCode);
					binder.transact(2, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
