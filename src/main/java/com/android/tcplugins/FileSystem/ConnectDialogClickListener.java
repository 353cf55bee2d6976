/*
 * Dialog button handler tied to the connect activity. Its onClick body is empty, so a click runs
 * no code of its own.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;

class ConnectDialogClickListener implements DialogInterface.OnClickListener
{
    final ConnectActivity activity;
    
    ConnectDialogClickListener(ConnectActivity activity)
    {
        this.activity=activity;
    }
    
    public void onClick(DialogInterface dialog, int position)
    {
    }    
}
