package com.jalvotec.proximitytalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

// Handles headset plug and screen on/off broadcasts on behalf of ProXimityTalkService.
public final class ServiceEventReceiver extends BroadcastReceiver {

    /**
     * The owning service. Brightness and ringer restores go through this instance, while the
     * shared flags are read and written as statics on ProXimityTalkService.
     */
    final ProXimityTalkService service;

    public ServiceEventReceiver(ProXimityTalkService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent is dropped without touching any state.
        if (intent != null) {
            // Handle the headset plug event.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Read the "ignore" and "state" extras if present; the state is saved unless ignored.
                boolean ignore = false;
                // A missing "ignore" extra counts as false, so a plug event without it still
                // updates the saved state.
                if (intent.hasExtra("ignore"))
                    ignore = intent.getExtras().getBoolean("ignore", false);

                if (intent.hasExtra("state")) {
                    // With no "state" extra, or with ignore set, headsetState keeps its previous
                    // value.
                    if (!ignore) ProXimityTalkService.headsetState = intent.getExtras().getInt("state");
                }
            }
            // Handle the screen on event.
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Brightness is restored only while the overlay is active and proximity is not
                // near, so a near reading leaves it as it is.
                if (ProXimityTalkService.screenOverlayActive) {
                    // Only when the proximity sensor does not report "near".
                    if (!ProXimityTalkService.proximityNear) {
                        service.restoreScreenBrightness();
                    }
                }
            }
            // Handle the screen off event.
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Preferences are read on every screen-off, so a changed custom_ringer_volume
                // takes effect at the next event.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                if (preferences.getBoolean("custom_ringer_volume", false) &&
                        ProXimityTalkBroadcastReceiver.callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Custom ringer volume is enabled and the phone is idle.
                    ProXimityTalkService.turnRingerOn(service);
                }
            }
        }
    }
}
