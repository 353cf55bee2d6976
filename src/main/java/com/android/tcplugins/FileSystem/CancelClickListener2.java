/*
 * Closes the connect activity when its view is clicked, by calling finish without saving any field
 * on the screen.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;

class CancelClickListener2 implements View.OnClickListener
{
    final ConnectActivity activity;
    
    CancelClickListener2(ConnectActivity activity)
    {
        this.activity=activity;
    }

    public void onClick(View view)
    {
        // Only finishes the activity; nothing entered on the screen is saved here.
        activity.finish();
    }
    
}
