package com.jalvotec.adgate;

import android.content.Context;
import android.widget.LinearLayout;

import com.android.vending.licensing.h;

/**
 * Stand-in for the maker's ad and licence library, which can't be had here. It shows no ad (no
 * ad network here) and asks no licence server: the check always refuses, so licensed and hideAds
 * stay false. The seed fields are the app's licence gate; nothing here sets them.
 */
public final class AdGate {
	public static boolean licensed = false;
	public static boolean hideAds = false;

	public static int seedD, seedE, seedF, seedG, seedH, seedI;

	private AdGate() {
	}

	public static void init(Context context, LinearLayout adContainer) {
	}

	public static h checkLicense() {
		licensed = false;
		hideAds = false;
		return new h();
	}
}
