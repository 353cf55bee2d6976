package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

class MainPrefDialogIgnoreListener implements DialogInterface.OnClickListener
{
    final MainPreferenceActivity activity;
    
    MainPrefDialogIgnoreListener(MainPreferenceActivity activity)
    {
        this.activity=activity;
    }    
    
    /**
     * Does nothing. The dialog closes through its standard button handling.
     */
    public void onClick(DialogInterface dialog, int whichButton)
    {
    }
}
