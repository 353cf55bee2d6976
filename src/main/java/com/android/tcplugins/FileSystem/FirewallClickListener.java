package com.android.tcplugins.FileSystem;

import android.view.View;
import android.widget.Spinner;

import com.ghisler.tcplugins.WebDAV.R;

class FirewallClickListener implements View.OnClickListener
{
    final ConnectActivity activity;
    
    FirewallClickListener(ConnectActivity activity)
    {
        this.activity=activity;
    }
    
    public void onClick(View view)
    {
        Spinner spinner = (Spinner)activity.findViewById(R.id.firewallSpinner);
        int selected = spinner.getSelectedItemPosition();
        // Positions 0 and 1 have no stored name, so the dialog opens empty. Higher positions index
        // firewallNames directly.
        if (selected > 1)
        {
            activity.showFirewallDialog(activity.firewallNames[selected]);
        }
        else
            activity.showFirewallDialog(null);
    }
}
