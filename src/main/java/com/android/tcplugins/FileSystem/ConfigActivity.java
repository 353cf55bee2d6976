/*
 * Configuration screen for the plugin: on creation it registers itself with the shared
 * PluginService instance, defaults its result to canceled, shows the main layout and hands
 * Button01 clicks to a ButtonClickListener built with this activity.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.widget.Button;

import com.ghisler.tcplugins.WebDAV.R;

public class ConfigActivity extends Activity {
	boolean serviceStarted = false;
	IPluginFunctions pluginFunctions = null;		
	
	private ServiceConnection serviceConnection = new ServiceConnectionHandler(this);

	private void startRemoteService() {
        try {
            IPluginFunctions.class.getName();
            // Implicit intent addressed only by its action string, so whichever service declares
            // that action receives it.
            Intent intent = new Intent("com.android.tcplugins.TcSamplePlugin.REMOTE_SERVICE");

            // Start the service from this activity.
            this.startService(intent);
        } catch (Exception e) {
            // Any exception from starting the service leaves the flag false.
            this.serviceStarted = false;
        }
    }
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        PluginService.getInstance().setActivity(this);
    	
        super.onCreate(savedInstanceState);
        // Leaving the activity reports canceled unless a later setResult call replaces it.
        setResult(Activity.RESULT_CANCELED);

        setTitle("test");
        setContentView(R.layout.main);
        
        Button button01 = (Button)findViewById(R.id.Button01);
        button01.setOnClickListener(new ButtonClickListener(this));
    }
    
}
