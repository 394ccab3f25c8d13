/*
 * Opens the phone dialer, waits one second, then brings up the home screen, all from the service
 * context; the sleep blocks whichever thread runs this Runnable.
 */
package com.jalvotec.proximitytalk;

import android.content.Intent;

final class DialHomeTask implements Runnable {
	final ProXimityTalkService service;
	
	DialHomeTask(ProXimityTalkService service) {
		this.service = service;
	}
	
	public final void run() {
		// Open the dialer
		Intent dialScreenIntent = new Intent(Intent.ACTION_DIAL);
		// NEW_TASK is required here because a service, not an activity, starts the dialer.
		dialScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		service.startActivity(dialScreenIntent);

		try {
         // Wait before going to the home screen
         Thread.sleep(1000);
		} catch (Exception e) {
		}

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		service.startActivity(intent);
	}
}
