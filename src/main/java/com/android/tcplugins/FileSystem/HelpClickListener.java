package com.android.tcplugins.FileSystem;

import android.view.View;

import com.ghisler.tcplugins.WebDAV.R;

class HelpClickListener implements View.OnClickListener
{
    final ConnectActivity activity;
    
    HelpClickListener(ConnectActivity activity)
    {
        this.activity=activity;
    }    
    
    public void onClick(View view)
    {
        // Appends a line showing the LOG>servername form to the help text.
        activity.showHelp(activity.getString(R.string.helpServerDav) + "\nLOG>servername");
    }
}
