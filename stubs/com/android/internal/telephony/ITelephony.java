package com.android.internal.telephony;

/**
 * Stand-in for the phone's hidden telephony interface in the form the service calls it.
 * android-all 15's own interface lacks these methods; at run time the service reaches it only
 * through TelephonyManager's getITelephony by reflection, which answers null on this host.
 */
public interface ITelephony {
	void silenceRinger();

	boolean answerRingingCall();

	boolean endCall();
}
