/*
 * After 200 ms, starts ProXimityTalk with both the overlay and finish extras, so it finishes
 * itself at once in onCreate, then clears the screenOverlayActive flag that RestoreBrightnessTask
 * sets.
 */
package com.jalvotec.proximitytalk;

import android.content.Intent;

final class ShowOverlayTask implements Runnable {
	final ProXimityTalkService service;
	
	ShowOverlayTask(ProXimityTalkService service) {
		this.service = service;
	}
	
	public final void run() {
		try {
         // Short delay before starting the overlay
         Thread.sleep(200L);
		} catch (Exception e) {
		}
		
		Intent overlayIntent = new Intent(service.getApplicationContext(), ProXimityTalk.class);
		overlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		overlayIntent.putExtra("overlay", true);
		overlayIntent.putExtra("finish", true);
		service.startActivity(overlayIntent);

		ProXimityTalkService.screenOverlayActive = false;			
	}
}
