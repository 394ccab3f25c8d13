package com.jalvotec.proximitytalk;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

final class LockScreenTask implements Runnable {
	final ProXimityTalkService service;
	
	LockScreenTask(ProXimityTalkService service) {
		this.service = service;
	}
	
	/**
	 * Locks the device after 200 ms. lockNow needs this app to be an active device admin.
	 */
	public final void run() {
		try {
        	// Short delay before locking
        	Thread.sleep(200L);
        } catch (Exception e) {
        }
        
		try {
          DevicePolicyManager policyManager = (DevicePolicyManager)service.getSystemService(Context.DEVICE_POLICY_SERVICE);
          // Execute the method to lock the device
          policyManager.lockNow();
		} catch (NoClassDefFoundError e) {
         // Ignore if class does not exist, device admin not supported on this API version
		}
	}
}
