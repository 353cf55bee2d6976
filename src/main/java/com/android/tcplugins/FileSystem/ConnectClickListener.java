/*
 * Saves the connect activity's settings and then, after a short delay, broadcasts a password
 * request through PasswordRequestRunnable.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class ConnectClickListener implements View.OnClickListener
{
    final ConnectActivity activity;
    
    ConnectClickListener(ConnectActivity activity)
    {
        this.activity=activity;
    }
    
    public void onClick(View view)
    {
        // The password request is posted only when saving reports success.
        if(activity.saveSettings(true))
        {
            // The runnable runs on the activity's handler about 100 ms after this click returns.
            activity.handler.postDelayed(new PasswordRequestRunnable(this), 100);
        }
    }
}
