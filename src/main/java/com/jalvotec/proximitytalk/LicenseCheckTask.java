/*
 * Runs on a new thread from ProXimityTalkMain.onResume and stores the license result that
 * onDestroy uses.
 */
package com.jalvotec.proximitytalk;

import com.jalvotec.adgate.AdGate;

final class LicenseCheckTask implements Runnable {
	final ProXimityTalkMain main;
	
	LicenseCheckTask(ProXimityTalkMain main) {
		this.main = main;
	}
	
	public final void run() {
		main.licenseChecker = AdGate.checkLicense();
	}
}
