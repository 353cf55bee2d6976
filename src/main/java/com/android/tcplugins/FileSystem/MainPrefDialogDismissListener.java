package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

class MainPrefDialogDismissListener implements DialogInterface.OnClickListener
{
    final MainPreferenceActivity activity;
    
    MainPrefDialogDismissListener(MainPreferenceActivity activity)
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
