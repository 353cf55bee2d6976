/*
 * Grows a dialog's content panel so that the text view plus the scroll view's vertical padding
 * fits without being cut off. The panel is never shrunk.
 */
package com.android.tcplugins.FileSystem;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ghisler.tcplugins.WebDAV.R;

class DialogResizeRunnable implements Runnable
{
    final Dialog dialog;
    
    DialogResizeRunnable(Dialog dialog)
    {
        this.dialog=dialog;
    }
    
    /**
     * The heights are 0 until the dialog has been laid out, so this must run after layout. If it
     * runs earlier, target stays small and nothing changes.
     */
    public void run()
    {
        if(dialog != null)
        {
            LinearLayout contentPanel=(LinearLayout)dialog.findViewById(R.id.contentPanel);
            ScrollView sc=(ScrollView)dialog.findViewById(R.id.scrollView);
            TextView textArea=(TextView)dialog.findViewById(R.id.TextView01);
            // Silently does nothing if any of the three views is missing from this dialog's
            // layout.
            if(textArea != null && contentPanel != null && sc != null)
            {
                // Example: text height 400 with padding 8 top and 8 bottom gives 416. A 300-pixel
                // panel grows to 416, while a 500-pixel panel stays as it is.
                int target=textArea.getHeight()+sc.getPaddingBottom()+sc.getPaddingTop();
                if(target > contentPanel.getHeight())
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)contentPanel.getLayoutParams();
                    params.height=target;
                    contentPanel.setLayoutParams(params);
                }
            }
        }
    }    
}
