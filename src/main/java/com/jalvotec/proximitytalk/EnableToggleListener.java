package com.jalvotec.proximitytalk;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

/**
 * Saves the main switch and passes the new state to the service.
 */
final class EnableToggleListener implements CompoundButton.OnCheckedChangeListener {
	final ProXimityTalkMain main;
	
	EnableToggleListener(ProXimityTalkMain main) {
		this.main = main;
	}
	
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// Save new value of enabled checkbox
    	PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("enabled_proximity_talk", isChecked).commit();
    	
    	// Send intent with new state
    	Intent intent = new Intent(main.getApplicationContext(), ProXimityTalkService.class);
    	
    	// Turning on sends no extras, only a plain start. Turning off sends activate=false
    	// together with manual=true.
    	if (!isChecked) {
    		// Sending false (not checked), disable and manual turn off
    		intent.putExtra("activate", false);
    		intent.putExtra("manual", true);
    	}
    	
    	// Start the service
    	main.startService(intent);
	}
}
