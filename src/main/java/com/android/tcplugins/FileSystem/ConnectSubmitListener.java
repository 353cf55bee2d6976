/*
 * Collects server, user name and password from a firewall dialog and hands them to the connect
 * activity. The dialog is closed before the values are saved.
 */
package com.android.tcplugins.FileSystem;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.ghisler.tcplugins.WebDAV.R;

class ConnectSubmitListener implements View.OnClickListener
{
    final ConnectActivity activity;
    final Dialog dialog;
    
    ConnectSubmitListener(ConnectActivity activity, Dialog dialog)
    {
        this.activity=activity;
        this.dialog = dialog;
    }
    
    /**
     * Empty fields are passed on as empty strings. Each findViewById must find an EditText in this
     * dialog, or the cast or call fails.
     */
    public void onClick(View view)
    {
        String 
        server = ((EditText)dialog.findViewById(R.id.serverName)).getText().toString(); 
        String
        user = ((EditText)dialog.findViewById(R.id.userName)).getText().toString(); 
        String
        pass = ((EditText)dialog.findViewById(R.id.password)).getText().toString();
        // The three values are copied out before dismissing, so the save does not depend on the
        // dialog's views afterwards.
        dialog.dismiss();
        activity.saveFirewallSettings(server, user, pass);
    }
    
}
