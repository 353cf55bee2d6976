/*
 * Shows or hides the certificate options of the connect activity to match a checkbox. The clicked
 * view's checked state controls two other views together.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ghisler.tcplugins.WebDAV.R;

class CertCheckClickListener implements View.OnClickListener
{
    final ConnectActivity activity;
    
    CertCheckClickListener(ConnectActivity activity)
    {
        this.activity=activity;
    }
    
    public void onClick(View v)
    {
        // The listener must be attached to a CheckBox, or this cast throws ClassCastException.
        boolean checked=((CheckBox)v).isChecked();
        ((CheckBox)activity.findViewById(R.id.certCheck)).setVisibility(checked ? View.VISIBLE : View.GONE);
        ((LinearLayout)activity.findViewById(R.id.linearLayoutCert)).setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
