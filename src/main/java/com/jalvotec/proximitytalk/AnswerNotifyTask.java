package com.jalvotec.proximitytalk;

import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

final class AnswerNotifyTask implements Runnable {
	final ProXimityTalkService service;
	
	AnswerNotifyTask(ProXimityTalkService service) {
		this.service = service;
	}
	
	public final void run() {
		// Give android 5 seconds to go from ringing to offhook
		for (int k = 0; k < 50 && ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_RINGING); ++k) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		
		// Handle notification after android has accepted the phone call
		if (ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			// Call already answered...
			
			// Play the answered call notification
			String value = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).getString("answered_call_notification", service.getApplicationContext().getString(StringResources.notification_value_vibrate));
			
			// Played only once the call reached OFFHOOK. A call that went idle, or still rings
			// after 5 s, gets no notification.
			service.playNotification(value);
		}
	}
}
