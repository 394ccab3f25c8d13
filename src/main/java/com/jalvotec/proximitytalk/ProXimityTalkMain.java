package com.jalvotec.proximitytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.adgate.AdGate;
import com.jalvotec.apprating.AppRating;

public class ProXimityTalkMain extends Activity {
  	/**
  	 * Written by LicenseCheckTask on a background thread, so it may still be null when onDestroy
  	 * runs.
  	 */
  	com.android.vending.licensing.h licenseChecker;
  	
	/**
	 * Created once and reused. It is registered in onResume and unregistered in onPause.
	 */
	private ScreenReceiver screenReceiver;
	
	private Intent proximityTalkService;

	/**
	 * Reloads the checkbox from the stored preference so it matches the saved value each time the
	 * activity resumes.
	 */
	final void syncEnabledCheckBox() {
		CheckBox enableProximityTalkCheckBox = (CheckBox)findViewById(IdResources.enable_proximity_talk);
		enableProximityTalkCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enabled_proximity_talk", false));
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Migrate preferences if necessary
        Preferences.migratePreferences(this);
        
        setContentView(LayoutResources.proximity_talk);
        
        // Get the app header layout
        LinearLayout appHeader = (LinearLayout)findViewById(IdResources.app_header);
        
        // Check if we are dealing with android 2.x (i.e. not 3+)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	// Make custom title header visible
        	appHeader.setVisibility(View.VISIBLE);
        }
        
        // Handle event when clicking the main enable checkbox
        CheckBox enableProximityTalkCheckBox = (CheckBox)findViewById(IdResources.enable_proximity_talk);
        // Set the checkbox status to value in preferences
        enableProximityTalkCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enabled_proximity_talk", false));
        // Add checked change listener
        enableProximityTalkCheckBox.setOnCheckedChangeListener(new EnableToggleListener(this));
        
        // Start the proximity talk service
        proximityTalkService = new Intent(this, ProXimityTalkService.class);
        // Plain start with no extras. The same intent is sent again on every resume.
        startService(proximityTalkService);

        // Init AdGate
        AdGate.init(this, ((LinearLayout)findViewById(IdResources.adMobContainer)));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
    	
       MenuInflater menuInflater = getMenuInflater();
       menuInflater.inflate(MenuResources.menu, menu);
       
       return true;
    }
    
    @Override
    public void onDestroy() {
    	 // Null if the background license check has not finished yet.
    	 if (licenseChecker != null) {
    		 licenseChecker.a();
    	 }
    	 
       super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the three items handled here; any other item is passed to the superclass.
        boolean returnValue = true;
        
        if (item.getItemId() == IdResources.menu_settings) {
            // "Settings" menu item clicked, show preferences
           Intent intent = new Intent(this, Preferences.class);
           startActivity(intent);
        } else if (item.getItemId() == IdResources.menu_help) {
	        // "Help" menu item clicked, show help (android_asset/help_<lang>.html)
        	 Intent intent = new Intent(this, Help.class);
             startActivity(intent);
		  } else if (item.getItemId() == IdResources.menu_about) {       		
			  // Inflate about view
			  View view = LayoutInflater.from(this).inflate(LayoutResources.about, null);
       		
			  // Gives "<name> v<version>". The licensed or invalid text in brackets is appended
			  // only when AdGate.licensed is set.
			  String name = getString(StringResources.app_name) + " v" + getString(StringResources.app_version) + (AdGate.licensed ? " (" + (AdGate.hideAds ? getString(StringResources.app_licensed) : getString(StringResources.app_license_invalid)) + ")" : "");

			  // Create about dialog
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  builder.setTitle(getString(StringResources.about_title));
       		
			  // Set and show about dialog
			  ((TextView)view.findViewById(IdResources.about_name)).setText(name);
			  builder.setView(view);
			  builder.show();
        } else {
        	returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
    
    @Override
    public void onPause() {
    	// unregister screen receiver
      if (screenReceiver != null) {
         // Pairs with the registerReceiver in onResume, which always runs before a pause, so every
         // unregister matches a register.
         unregisterReceiver(screenReceiver);
      }

      super.onPause();
    }
    
    @Override
    public void onResume() {    
      super.onResume();
              
      // Make sure service is started
      startService(proximityTalkService);
              
      syncEnabledCheckBox();
        
      // Runs off the main thread on every resume and overwrites licenseChecker.
      new Thread(new LicenseCheckTask(this)).start();
 	        
      // Register receiver for UI updates from the service
      if (screenReceiver == null ) {
         screenReceiver = new ScreenReceiver(this);
      }
        	
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.jalvotec.proximitytalk.ProXimityTalkService.UPDATE_UI");
      // Only the service's UPDATE_UI broadcast is received, and only while the activity is in the
      // foreground.
      registerReceiver(screenReceiver, intentFilter);

      // Show app rating if necessary
      long nextTimestamp = PreferenceManager.getDefaultSharedPreferences(this).getLong("AppRatingNextTimestamp", -1);
      
      // Check if we have no timestamp already
      if (nextTimestamp == -1) {
    	  // We don't have a timestamp, set the timestamp for later rating
    	  PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("AppRatingNextTimestamp", System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 4)).commit();
      } else if (nextTimestamp != 0) {
    	  // 0 = don't rate; != 0 = we have a timestamp... check if the timestamp is in the past
    	  if (System.currentTimeMillis() > nextTimestamp) {
    		  // The timestamp has passed, show the app rating
    		  Intent intent = new Intent(this, AppRating.class);
    		  // The timestamp is -1 when unset and 0 for never. The first resume stores now plus 4
    		  // days (345,600,000 ms). This class never changes it again, so the rating opens on
    		  // each resume while the time is in the past.
    		  startActivity(intent);
    	  }

      }
    }
}
