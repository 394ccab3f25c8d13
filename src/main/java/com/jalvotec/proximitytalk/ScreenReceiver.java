package com.jalvotec.proximitytalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Brings the main switch in step with the stored setting when the service sends UPDATE_UI.
 */
final class ScreenReceiver extends BroadcastReceiver {
	final ProXimityTalkMain main;
	
	ScreenReceiver(ProXimityTalkMain main) {
		this.main = main;
	}
	
	public final void onReceive(Context context, Intent intent) {
		main.syncEnabledCheckBox();
	}
}
