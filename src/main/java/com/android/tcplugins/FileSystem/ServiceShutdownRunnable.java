/*
 * Shuts down the plugin service and then finishes the loading activity. It disconnects every
 * notified connection name, removes the foreground state, waits 100 ms, marks the activity as no
 * longer running and finishes it. Errors at each step are swallowed, so the activity is finished
 * even if the shutdown fails.
 */
package com.android.tcplugins.FileSystem;

import java.util.List;

class ServiceShutdownRunnable implements Runnable
{
    final LoadingActivity activity;
    final PluginService service;
    
    ServiceShutdownRunnable(LoadingActivity activity, PluginService service)
    {
        this.activity=activity;
        this.service=service;
    }
    
public void run()
{
    try
    {
        if(service.functions != null)
        {
            List<String> notifiedNames = service.notifiedNames;
            if(notifiedNames != null)
            {
                // Counts down from the end, so if disconnect removes entries from this list, the
                // indices not yet visited stay valid.
                for(int i=notifiedNames.size()-1;i>=0;i--)
            {
                try
                {
                    // A failure for one name is ignored, and the loop goes on to the next name.
                    service.functions.disconnect((String)service.notifiedNames.get(i));
                }catch(Throwable ignore){}
            }    
            }
        }
        service.removeForeground("");
    }catch(Throwable ignore){}
    try
    {
        // Pauses the calling thread for 100 ms before finishing the activity.
        Thread.sleep(100);
    }catch(Throwable ignore){}                 
    activity.running = false;
    activity.finish();
}
}
