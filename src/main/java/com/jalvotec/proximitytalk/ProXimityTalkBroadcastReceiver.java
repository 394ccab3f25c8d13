package com.jalvotec.proximitytalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

/**
 * Broadcast receiver for BOOT_COMPLETED and PHONE_STATE
 * 
 *
 */
public class ProXimityTalkBroadcastReceiver extends BroadcastReceiver {

	/**
	 * True from OFFHOOK until the next IDLE. It lets a RINGING during a call be treated as call
	 * waiting, not a new call.
	 */
	private static boolean wasOffHook = false;
	
	/**
	 * Set on RINGING of a new call and cleared on IDLE. wasCallActive keeps its value from before
	 * the IDLE.
	 */
	public static boolean callActive = false;
	
	public static boolean wasCallActive = false;
	
	/**
	 * Last phone state, read by MotionSensorListener and AnswerNotifyTask. It starts as IDLE, so
	 * nothing call-related runs before the first broadcast.
	 */
	public static String callState = TelephonyManager.EXTRA_STATE_IDLE;
	
	public void onReceive(Context context, Intent intent) {
		// All broadcasts, boot included, are ignored unless the main switch preference is on; it
		// defaults to off.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enabled_proximity_talk", false)) {
			String action = intent.getAction();
			
			// Check if action is NULL
			if (action != null) {
				// Check if the android.intent.action.BOOT_COMPLETED broadcast has been received
				if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
					// Start the proximity talk service on boot
					Intent proximityTalkIntent = new Intent(context, ProXimityTalkService.class);
					context.startService(proximityTalkIntent);
				}
			
				// Check if the android.intent.action.PHONE_STATE broadcast has been received
				if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
					// Get extras of the broadcast
					Bundle extra = intent.getExtras();
					
					if (extra != null) {
						// Replaced on every PHONE_STATE that has extras. A RINGING while off-hook
						// is rewritten to OFFHOOK below.
						callState = extra.getString(TelephonyManager.EXTRA_STATE);
						
						if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
							// State IDLE - phone is now ready to place/receive calls again
							wasCallActive = callActive;
							callActive = false;
							wasOffHook = false;
	
							// Start service to deactivate ProXimity Talk
							Intent proXimityTalkService = new Intent(context, ProXimityTalkService.class);
							proXimityTalkService.putExtra("activate", false);
							// The extra is added unless the call waiting preference equals the
							// "none" value. The default is the long vibrate value.
							if (!PreferenceManager.getDefaultSharedPreferences(context).getString("call_waiting_notification", context.getString(StringResources.notification_value_vibrate_long)).equals(context.getString(StringResources.notification_value_none))) {
								proXimityTalkService.putExtra("call_waiting_off", true);
							}
							
							context.startService(proXimityTalkService);
						} else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
							// State OFF-HOOK - phone call in progress (either outgoing or incoming)
							wasOffHook = true;
	
							// Start service to activate ProXimity Talk
							Intent proXimityTalkService = new Intent(context, ProXimityTalkService.class);
							proXimityTalkService.putExtra("activate", true);
							if (!PreferenceManager.getDefaultSharedPreferences(context).getString("call_waiting_notification", context.getString(StringResources.notification_value_vibrate_long)).equals(context.getString(StringResources.notification_value_none))) {
								// If call waiting notification is not none, add extra to service start intent
								proXimityTalkService.putExtra("call_waiting_off", true);
							}
							
							context.startService(proXimityTalkService);
						} else if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
							// State RINGING - a phone call is ringing, user must answer
							
							// Check if we were off-hook before
							if (wasOffHook) {
								// Phone has kept state, report OFF-HOOK as before
								callState = TelephonyManager.EXTRA_STATE_OFFHOOK;
								
								// Start service to perform unlock
								Intent proXimityTalkService = new Intent(context, ProXimityTalkService.class);
								proXimityTalkService.putExtra("unlock", true);
								if (!PreferenceManager.getDefaultSharedPreferences(context).getString("call_waiting_notification", context.getString(StringResources.notification_value_vibrate_long)).equals(context.getString(StringResources.notification_value_none))) {
									// If call waiting notification is not none, add extra to service start intent
									proXimityTalkService.putExtra("call_waiting_on", true);
								}
								
								context.startService(proXimityTalkService);
							} else {
								// Report state normally, since this is a new phone call
								callActive = true;
								
								Intent proXimityTalkService = new Intent(context, ProXimityTalkService.class);
								proXimityTalkService.putExtra("activate", true);
								context.startService(proXimityTalkService);
							}
						}
					}
				}
			}
		}
	}
}
