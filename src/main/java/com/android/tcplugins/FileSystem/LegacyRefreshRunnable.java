/*
 * Runnable that forces the connect activity's whole window to redraw by invalidating its decor
 * view.
 */
package com.android.tcplugins.FileSystem;

/** Before API 8 the connect screen is drawn again shortly after it was created. */
class LegacyRefreshRunnable implements Runnable {
	final ConnectActivity activity;

	LegacyRefreshRunnable(ConnectActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.getWindow().getDecorView().invalidate();
	}
}
