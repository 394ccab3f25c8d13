/*
 * Starts the ProXimityTalk overlay activity, waits one second, then launches the home screen over
 * it.
 */
package com.jalvotec.proximitytalk;

import android.content.Intent;

final class GoHomeTask implements Runnable {
	final ProXimityTalkService service;
	
	GoHomeTask(ProXimityTalkService service) {
		this.service = service;
	}
	
	public final void run() {
		// Start the overlay activity
		Intent overlayIntent = new Intent(service.getApplicationContext(), ProXimityTalk.class);
		overlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only "overlay" is set, so ProXimityTalk shows no layout but marks itself an overlay, and
		// its onPause finishes it once the home screen covers it.
		overlayIntent.putExtra("overlay", true);
		service.startActivity(overlayIntent);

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
