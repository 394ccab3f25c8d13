package com.jalvotec.proximitytalk;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receiver for device admin events. An active admin is needed for the lockNow call in
 * LockScreenTask.
 */
public class ProXimityTalkDeviceAdminReceiver extends DeviceAdminReceiver {
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// Message shown when the user requests to disable this device admin
		return context.getString(StringResources.device_admin_onDisableRequested);
	}

	/**
	 * Called once the user grants device admin rights to the app.
	 */
	@Override
	public void onEnabled(Context context, Intent intent) {
		// Show toast to notify user that allow standby is enabled
		Toast.makeText(context, StringResources.setting_allow_standby_info_on, Toast.LENGTH_LONG).show();
	}
	
}
