/*
 * Receives the binding to ForegroundService, stores the service object on the plugin service and
 * unbinds right away. Only the object reference is kept.
 */
package com.android.tcplugins.FileSystem;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

class PluginServiceConnection implements ServiceConnection
{
    final Context context;
    final PluginService service;

    PluginServiceConnection(PluginService service, Context context)
    {
        this.service=service;
        this.context = context;
    }
    
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        try
        {
            // The cast assumes a local, same-process binder. Any failure, including a
            // ClassCastException, is swallowed, and foregroundService keeps its previous value.
            service.foregroundService = ((ForegroundService.LocalBinder)binder).getService();            
            // Unbinds through the connection stored on the service, not through this object, so
            // that field must hold this connection.
            context.unbindService(service.foregroundConnection);
        }catch(Throwable ignore){}
    }

    public void onServiceDisconnected(ComponentName name){}
    
}
