package com.android.tcplugins.FileSystem;

import android.app.Dialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener
{
    final ConnectActivity activity;
    final Dialog dialog;
    
    DismissClickListener(ConnectActivity activity, Dialog dialog)
    {
        this.activity=activity;
        this.dialog = dialog;
    }
    
    /**
     * Only closes the dialog. Nothing typed into it is saved.
     */
    public void onClick(View view)
    {
        dialog.dismiss();
    }
}
