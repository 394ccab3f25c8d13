package com.android.vending.licensing;

/**
 * Stand-in for the licence checker handle that AdGate.checkLicense returns; the real library
 * can't be had here. a() releases it, and this stand-in holds nothing to release.
 */
public class h {
	public void a() {
	}
}
