package com.jalvotec.proximitytalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Overlay activity for the lock and black screens, otherwise opens the main activity
 * 
 *
 */
public class ProXimityTalk extends Activity implements View.OnTouchListener {

	/**
	 * Static, so it is shared by all instances. onPause and onResume read it, and a non-overlay
	 * instance closes itself on resume.
	 */
	private static boolean overlayActive = false;

	/**
	 * Position of the last ACTION_DOWN, which ACTION_UP measures the swipe against. Static, so
	 * shared by all instances.
	 */
	private static float touchDownX = 0;
	
	private static float touchDownY = 0;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Get intent that started the activity
        Intent i = getIntent();

    	// Check if black screen activity
        if (i.hasExtra("black")) {
        	// Apply theme for black screen
        	setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }
        
        // The black-screen theme is applied above because setTheme must run before super.onCreate
        // and setContentView to take effect.
        super.onCreate(savedInstanceState);
        
        // Reset on every creation, since the static flag can still be true from an earlier overlay
        // instance.
        overlayActive = false;

        if (i != null && i.hasExtra("overlay")) {
        	// Overlay requested, notify onPause to finish the activity
        	overlayActive = true;
        	
        	// Apply screen layout based on overlay mode
        	if (i.hasExtra("locked")) {
        		setContentView(LayoutResources.locked);
               RelativeLayout mainLayout = (RelativeLayout)findViewById(IdResources.lock_screen);
               mainLayout.setOnTouchListener(this);
        	} else if (i.hasExtra("black")) {
        		setContentView(LayoutResources.black);
               LinearLayout mainLayout = (LinearLayout)findViewById(IdResources.black_screen);
        		mainLayout.setOnTouchListener(this);
        	}
        	
	        // Finish the activity immediately if requested
        	if (i.hasExtra("finish")) {
	        	// ShowOverlayTask sends this extra, so that overlay closes right after it starts
	        	// and shows no locked or black layout.
	        	finish();
        	}
        } else {
        	// No overlay requested, switch to main app activity
        	Intent main = new Intent(this, ProXimityTalkMain.class);
            startActivity(main);
        }
    }
    
    @Override
    public void onPause() {
    	// On pause of this activity, close it if it is supposed to be an overlay (lock / black screen)
    	if (overlayActive) {
         finish();
    	}
    	
    	super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // On resume of this activity, apply the system screen brightness to the window if it is an overlay (lock / black screen)
        if (overlayActive) {
        	// Stays -1 only if reading the setting throws, and then the catch skips setAttributes.
        	int brightness = -1;
        	
        	try {
           	// Get screen brightness
        		brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	         
	         WindowManager.LayoutParams lp = getWindow().getAttributes();
	         // Maps the system range 0..255 to the window range 0..1, e.g. 128 becomes about 0.50.
	         lp.screenBrightness = brightness / 255f;

	         // Set screen brightness
	         getWindow().setAttributes(lp);
        	} catch (Exception e) {
        		
        	}
        } else {
        	// No screen overlay requested, close activity
        	finish();
        }
    }
    
	@Override
	public boolean onTouch(View view, MotionEvent event) {
						
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Press down, register position
			touchDownX = event.getX();
			touchDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			final float swipeMinDistance = 100;
			
			float diffx = Math.abs(touchDownX - event.getX());
			float diffy = Math.abs(touchDownY - event.getY());
						
			// Convert threshold to pixels, then check if horizontal difference greater than threshold (and vertical difference less than threshold)
			final float threshold = getResources().getDisplayMetrics().densityDpi * swipeMinDistance / 160f;
			if (diffx > threshold && diffy < threshold) {				
				// Horizontal swipe detected
				Intent proXimityTalkService = new Intent(this, ProXimityTalkService.class);
				proXimityTalkService.putExtra("unlock", true);
				
				// Unlock the device
				startService(proXimityTalkService);
			}
			
			break;
		}
			
		// Always consumes the event so that the matching ACTION_UP is delivered after ACTION_DOWN.
		return true;
	}
}
