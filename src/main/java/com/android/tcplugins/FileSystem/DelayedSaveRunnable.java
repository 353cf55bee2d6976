/*
 * Sends the app's own broadcast, which setPackage keeps inside this package, carrying the command
 * and the connection name as it is when run executes.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;

/** Sends the "refresh" or "storepass" broadcast for the connection after it was saved. */
class DelayedSaveRunnable implements Runnable {
	final ConnectActivity activity;
	final String cmd;

	DelayedSaveRunnable(ConnectActivity activity, String cmd) {
		this.activity = activity;
		this.cmd = cmd;
	}

	public void run() {
		// Same broadcast as PasswordRequestRunnable, with this command in "op".
		Intent intent = new Intent();
		intent.setAction(MultiServer.BROADCAST_ACTION);
		intent.setPackage(activity.getPackageName());
		intent.putExtra("op", cmd);
		intent.putExtra("conn", activity.connectionName);
		activity.sendBroadcast(intent);
	}
}
