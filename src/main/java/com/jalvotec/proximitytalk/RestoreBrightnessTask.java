/*
 * Applies ProXimityTalkService.brightnessTarget, a percentage, to the system brightness, records
 * whether the setting now differs from the saved original, waits, then shows the lock or black
 * overlay; all of this state is static on ProXimityTalkService.
 */
package com.jalvotec.proximitytalk;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

final class RestoreBrightnessTask implements Runnable {
	final ProXimityTalkService service;
	
	RestoreBrightnessTask(ProXimityTalkService service) {
		this.service = service;
	}
	
	public final void run() {
		// Set before the brightness work and the delay; ShowOverlayTask clears it again.
		ProXimityTalkService.screenOverlayActive = true;
		
		// Restore the original brightness or apply the target brightness
		if (ProXimityTalkService.initialScreenBrightness != -1 && (ProXimityTalkService.initialScreenBrightnessChanged || ProXimityTalkService.brightnessTarget != 100)) {
			// The outer test skips all writes when no original was saved (-1), or when the target
			// is 100 and nothing was changed earlier, so there is nothing to restore.
			if (ProXimityTalkService.brightnessTarget == 100) {
				try {
					// Restore the brightness and the correct mode (automatic brightness or manual brightness)
					Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, ProXimityTalkService.initialScreenBrightness);
					Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, ProXimityTalkService.initialScreenBrightnessMode);
					// Cleared after restoring, so the next run with target 100 writes nothing.
					ProXimityTalkService.initialScreenBrightnessChanged = false;
				} catch (Exception e) {
				}
			} else if (ProXimityTalkService.brightnessTarget == 0) {
					try {
						// Set to minimum (1) in manual mode
						Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
						Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
						ProXimityTalkService.initialScreenBrightnessChanged = true;
					} catch (Exception e) {
					}					
			} else {
				if (ProXimityTalkService.initialScreenBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
					try {
						// Scales the saved manual value; saved 200 at target 50 gives (int)(200 *
						// 50 / 100.0) = 100, and the cast truncates.
						Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)(ProXimityTalkService.initialScreenBrightness * ProXimityTalkService.brightnessTarget / 100.0));
						ProXimityTalkService.initialScreenBrightnessChanged = true;
					} catch (Exception e) {
					}
				} else if (ProXimityTalkService.initialScreenBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					try {
						Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
						// No manual value was saved to scale, so 128 is the base; target 25 gives
						// (int)(128 * 25 / 100.0) = 32. A mode that is neither manual nor
						// automatic gets no write.
						Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)(128.0F * ProXimityTalkService.brightnessTarget / 100.0));
						ProXimityTalkService.initialScreenBrightnessChanged = true;
					} catch (Exception e) {
					}
				}
			}
		}
		
		// Saved even when nothing was written or a write threw, in which case the flag keeps its
		// earlier value.
		PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).edit().putBoolean("initial_screen_brightness_changed", ProXimityTalkService.initialScreenBrightnessChanged).commit();

		try {
         // Wait before starting the overlay
         Thread.sleep(750L);
		} catch (Exception e) {
		}         
         
		// Create intent for overlay activity
		Intent intent = new Intent(service.getApplicationContext(), ProXimityTalk.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Target 0 gets the black overlay and any other target the lock screen; ProXimityTalk
		// picks its theme and layout from these extras.
		intent.putExtra("overlay", true);
			
		// Check which overlay is needed
		if (ProXimityTalkService.brightnessTarget == 0) {
			// Black screen mode
			intent.putExtra("black", true);
		} else {
			// Locked screen mode
			intent.putExtra("locked", true);
		}
			
		// Start the overlay
		service.startActivity(intent);
	}
}
