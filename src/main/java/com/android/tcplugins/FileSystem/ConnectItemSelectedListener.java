/*
 * Opens the firewall dialog, with no entry name, when the adapter reports item id 1 as selected.
 * Any other selection is ignored.
 */
package com.android.tcplugins.FileSystem;

import android.view.View;
import android.widget.AdapterView;

class ConnectItemSelectedListener implements AdapterView.OnItemSelectedListener
{
    final ConnectActivity activity;

    ConnectItemSelectedListener(ConnectActivity activity)
    {
        this.activity=activity;
    }
    
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        // Compares the item id, not the position, so the adapter's ids decide which entry triggers
        // the dialog.
        if (id == 1)
        {
            // A null name opens the dialog without a stored firewall entry.
            activity.showFirewallDialog(null);
        }
    }
    
    public void onNothingSelected(AdapterView parent)
    {
    }
    
}
