/*
 * Handles in-app broadcasts that carry an "op" command and a "conn" connection name. "getpass"
 * fetches a password through the dialog callback and relaunches ConnectActivity with it.
 * "storepass" hands a stored password to the dialog callback and then blanks the setting.
 * "refresh" clears the cached connections and reports a list refresh through the progress
 * callback.
 */
package com.android.tcplugins.FileSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class CredentialBroadcastReceiver extends BroadcastReceiver
{
    final PluginFunctions functions;
    
    CredentialBroadcastReceiver(PluginFunctions functions)
    {
        this.functions=functions;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Both extras are read up front. A missing "op" extra makes the equals calls below throw.
        String connectionName = intent.getStringExtra("conn");
        String command = intent.getStringExtra("op");
        if(command.equals("getpass"))
        {
            String result=null;
            try
            {
                // Callback failures are swallowed, and result stays null, so no activity is
                // launched.
                result = functions.dialogCallback.requestDialog(102, connectionName, "");
            }catch(Exception ignore){}
            if(result != null)
            {
                Intent serviceIntent = new Intent(functions.service, ConnectActivity.class);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The connection name travels as the scheme-specific part of a "server:" URI, and
                // the password travels as an extra.
                serviceIntent.setData(Uri.fromParts("server", connectionName, ""));
                serviceIntent.putExtra("pass", result);
                functions.launchIntent(serviceIntent);
            }
        }else if(command.equals("storepass"))
        {
            // Clearing the connection cache makes later requests build fresh connections.
            if(functions.connections != null)
            {
                functions.connections.clear();
            }
            String password = Utilities.decryptPassword(MultiServer.getSetting(functions.service, connectionName, "password"));
            // A stored single-tab value skips the hand-off. After a hand-off the setting is
            // replaced by a tab, so repeated "storepass" broadcasts do not send the same password
            // again.
            if(!password.equals("\t"))
            {
                try
                {
                    functions.dialogCallback.requestDialog(101, connectionName, password);
                }catch(Exception ignore){}
                MultiServer.setSetting(functions.service, connectionName, "password", "\t");
            }
        }else if(command.equals("refresh"))
        {
            if(functions.connections != null)
            {
                functions.connections.clear();
            }        
            try
            {        
                // The callback failing does not stop the receiver; the cache has already been
                // cleared.
                functions.progressCallback.reportProgress(8, "refresh list");
            }catch(Exception ignore){}
        }
    }

}
