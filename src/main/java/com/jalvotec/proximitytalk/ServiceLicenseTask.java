/*
 * Initializes AdGate with the application context and no ad container, then stores its license
 * check result in ProXimityTalkService's static licenseChecker.
 */
package com.jalvotec.proximitytalk;

import com.jalvotec.adgate.AdGate;

final class ServiceLicenseTask implements Runnable {
	final ProXimityTalkService service;
	
	ServiceLicenseTask(ProXimityTalkService service) {
		this.service = service;
	}
	
	public final void run() {
		// Init AdGate
		AdGate.init(service.getApplicationContext(), null);
		
		// Check license 
		ProXimityTalkService.licenseChecker = AdGate.checkLicense();
	}
}
