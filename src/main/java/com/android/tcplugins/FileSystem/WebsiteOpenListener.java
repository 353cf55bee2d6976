/*
 * Opens a fixed web page in whatever app handles ACTION_VIEW when the dialog button is pressed.
 */
package com.android.tcplugins.FileSystem;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class WebsiteOpenListener implements DialogInterface.OnClickListener
{
    final MainPreferenceActivity activity;
    
    WebsiteOpenListener(MainPreferenceActivity activity)
    {
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int whichButton)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://jcifs.samba.org/"));
        try
        {
            // Exceptions, such as ActivityNotFoundException when no app can show the page, are
            // ignored, and the dialog just closes.
            activity.startActivity(intent);
        }catch(Exception ignore){}
    }
}
