package com.android.tcplugins.FileSystem;

import android.view.View;

class DoneClickListener implements View.OnClickListener
{
    final ConnectActivity activity;
    
    DoneClickListener(ConnectActivity activity)
    {
        this.activity=activity;
    }
    
    public void onClick(View view)
    {
        // Every click opens the certificate file picker.
        activity.pickCertFile();
    }
}
