/*
 * Saves the connect activity's settings when clicked, passing false and ignoring the returned
 * success flag.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class ConnectProbeClickListener implements View.OnClickListener
{
    final ConnectActivity activity;
    
    ConnectProbeClickListener(ConnectActivity activity)
    {
        this.activity=activity;
    }
    
    /**
     * Unlike ConnectClickListener, no password request follows the save.
     */
    public void onClick(View view)
    {
        activity.saveSettings(false);
    }
}
