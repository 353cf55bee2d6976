/*
 * Sends a "getpass" broadcast for the connect activity's connection name. It is limited to this
 * app's package, and the "getpass" branch of CredentialBroadcastReceiver reads the same extras.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;

class PasswordRequestRunnable implements Runnable
{
    final ConnectClickListener owner;
    
    PasswordRequestRunnable(ConnectClickListener owner)
    {
        this.owner=owner;
    }
    
    public void run()
    {
        Intent intent = new Intent();
        intent.setAction(MultiServer.BROADCAST_ACTION);
        // setPackage keeps the broadcast inside this application's package.
        intent.setPackage(owner.activity.getPackageName());
        intent.putExtra("op", "getpass");
        intent.putExtra("conn", owner.activity.connectionName);
        owner.activity.sendBroadcast(intent);
    }
}
