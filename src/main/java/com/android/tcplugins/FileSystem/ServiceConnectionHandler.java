/*
 * Service connection callbacks that store the bound service's binder in ConfigActivity and mark
 * the service as started. Disconnection clears both.
 */
package com.android.tcplugins.FileSystem;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Keeps ConfigActivity's plug-in functions while its service is bound (the binder is local). */
class ServiceConnectionHandler implements ServiceConnection {
	final ConfigActivity activity;

	ServiceConnectionHandler(ConfigActivity activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		// pluginFunctions is set only for an IPluginFunctions binder, but serviceStarted becomes
		// true either way.
		if (binder instanceof IPluginFunctions)
			activity.pluginFunctions = (IPluginFunctions) binder;
		activity.serviceStarted = true;
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.pluginFunctions = null;
		activity.serviceStarted = false;
	}
}
