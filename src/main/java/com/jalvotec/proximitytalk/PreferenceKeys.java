/*
 * A fixed set of preference key names, held as a HashMap in which each key maps to true, so
 * membership is tested by key lookup.
 */
package com.jalvotec.proximitytalk;

import java.util.HashMap;

/**
 * Container class for the set of ProXimityTalk preference keys
 * 
 *
 */
final class PreferenceKeys extends HashMap {
	/**
	 * The map is a raw HashMap, so each put raises an unchecked warning that this annotation
	 * silences for the constructor.
	 */
	@SuppressWarnings("unchecked")
	PreferenceKeys() {
		// Add preferences to set
		this.put("answer_call_enabled", true);
		this.put("answer_call_delay", true);
		this.put("answer_call_notification", true);
		this.put("answer_only_moved", true);
		
		this.put("answered_call_notification", true);
		
		this.put("incoming_offhook_action", true);
		this.put("outgoing_offhook_action", true);
		
		this.put("call_waiting_notification", true);
		this.put("bluetooth_locking_enabled", true);
		
		this.put("speaker_onoff_method", true);
		this.put("speaker_initially_on", true);
		
		this.put("speaker_on_delay_proximity", true);
		this.put("speaker_on_delay_facedown", true);
		this.put("speaker_on_notification", true);
		
		this.put("speaker_off_delay_proximity", true);
		this.put("speaker_off_delay_facedown", true);
		this.put("speaker_off_notification", true);
		
		this.put("end_call_method", true);
		this.put("end_call_delay", true);
		this.put("end_call_notification", true);
		this.put("end_call_incoming_action", true);
		this.put("end_call_outgoing_action", true);
		this.put("end_call_clear_missed", true);
		
		this.put("custom_ringer_volume", true);
		this.put("custom_ringer_volume_value", true);

		this.put("silent_facedown", true);
		this.put("decrease_ringer_volume", true);
		this.put("silence_ringer_enabled", true);
		this.put("silence_ringer_delay", true);
		this.put("silence_ringer_notification", true);
		
		this.put("face_down_sensitivity", true);
		this.put("shake_sensitivity", true);
		this.put("movement_sensitivity", true);
		
		this.put("dim_screen_when_locked", true);
		this.put("screen_off_ear", true);
		
		this.put("allow_standby", true);
		
		this.put("prevent_stopping", true);
		
		// A new key becomes part of the set only once a put for it is added here.
		this.put("muted_call_fix", true);
	}
}
