/*
 * Short-lived activity whose onCreate either hands disconnection to a ServiceShutdownRunnable
 * thread or foregrounds one connection in the service and finishes at once. The static running
 * flag lets other code tell whether it is showing.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by list() with the server id in "extra": puts the plug-in in the foreground for that
 * connection and finishes. Started from the notification with "disconnectAll": disconnects all
 * connections on a thread, which then finishes it. running is true while it is up.
 */
public class LoadingActivity extends Activity {
	static boolean running = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the branch, so the flag is already true while the shutdown thread runs. In
		// the other branch it is cleared again just before finish.
		running = true;
		Intent intent = getIntent();
		PluginService ps = PluginService.getInstance();
		if (intent.getBooleanExtra("disconnectAll", false)) {
			new Thread(new ServiceShutdownRunnable(this, ps)).start();
			return;
		}
		String id = intent.getStringExtra("extra");
		// Without a running service or an id, nothing is foregrounded, but the activity still
		// finishes.
		if (ps != null && id != null)
			ps.updateForeground(this, 1, id);
		running = false;
		finish();
	}
}
