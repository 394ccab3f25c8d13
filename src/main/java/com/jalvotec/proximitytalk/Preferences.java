/*
 * Keeps the app's settings in the default SharedPreferences in step with the current layout and
 * backs the settings screen that edits them. The static migratePreferences rewrites or seeds keys
 * according to the stored app_version, then writes first-run defaults. The static export and
 * import helpers copy an allow-listed subset of keys to and from one file on external storage, one
 * key, type and Base64 value per line. The activity inflates the preference XML in onCreate and
 * caches the controls in fields. It refreshes their summaries in onResume and listens for changes
 * only between onResume and onPause; toggling the standby checkbox requests or drops device
 * administrator rights.
 */
package com.jalvotec.proximitytalk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;

/**
 * The activity is also the change listener. Between onResume and onPause every write to the
 * default preferences comes back through onSharedPreferenceChanged, including writes this class
 * makes itself.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cached controls from the inflated preference XML. They stay null until onCreate runs, and
     * updateSummary and onSharedPreferenceChanged dereference them, so neither may be called
     * before onCreate.
     */
    private ListPreference shakeSensitivity;
    private ListPreference movementSensitivity;
    private CheckBoxPreference screenOffEar;

    /**
     * The checked state of this box is not left to its stored value: onResume overwrites it with
     * whether the app's device admin receiver is currently active.
     */
    private CheckBoxPreference allowStandby;

    /**
     * Call answering and off-hook controls; updateSummary shows each one's selected entry label in
     * its summary.
     */
    private ListPreference answerCallDelay;
    private ListPreference answerCallNotification;
    private ListPreference answeredCallNotification;
    private ListPreference incomingOffhookAction;
    private ListPreference outgoingOffhookAction;
    private ListPreference callWaitingNotification;

    /**
     * Speaker switching controls; the delay and notification choices are split between the
     * proximity and face-down methods.
     */
    private ListPreference speakerOnoffMethod;
    private ListPreference speakerInitiallyOn;
    private ListPreference speakerOnDelayProximity;
    private ListPreference speakerOnDelayFacedown;
    private ListPreference speakerOnNotification;
    private ListPreference speakerOffDelayProximity;
    private ListPreference speakerOffDelayFacedown;
    private ListPreference speakerOffNotification;

    /**
     * End-of-call controls, summarized the same way as the list controls above.
     */
    private ListPreference endCallMethod;
    private ListPreference endCallDelay;
    private ListPreference endCallNotification;
    private ListPreference endCallIncomingAction;
    private ListPreference endCallOutgoingAction;

    /**
     * Unlike the list controls, the summary of this checkbox shows the saved ring level out of the
     * ring stream maximum rather than an entry label.
     */
    private CheckBoxPreference customRingerVolume;
    private ListPreference silentFacedown;
    private ListPreference decreaseRingerVolume;
    private ListPreference silenceRingerDelay;
    private ListPreference silenceRingerNotification;
    private ListPreference faceDownSensitivity;

    /**
     * Brings stored settings up to the current key layout and should run before anything reads the
     * keys it writes. Each block runs when the stored app_version sorts below its threshold under
     * String.compareTo, so the blocks accumulate in order. A stored "1.05" skips every block up to
     * 1.05 and runs 1.06 onward, since "1.05".compareTo("1.06") is negative. A missing app_version
     * reads as "1.0", which sorts below every threshold, so all blocks run. Each write is its own
     * synchronous commit, so a later block reads what an earlier one wrote.
     */
    public static void migratePreferences(Context context) {
        // check the stored app version and adjust any preferences added or changed since then
        String appVersion = PreferenceManager.getDefaultSharedPreferences(context).getString("app_version", "1.0");

        // Clearing the first-run flag makes the defaults block at the end run for anything older
        // than 1.01. That block then overwrites many of the values the later migration blocks
        // write.
        if (appVersion.compareTo("1.01") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PreferencesDefaultSet", false).commit();
        }
        // Seeds the settings introduced at this version with fixed starting values, whatever was
        // stored before.
        if (appVersion.compareTo("1.02") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_initially_on", context.getString(StringResources.calls_value_never)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("end_call_enabled", false).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_delay", context.getString(StringResources.delay_value_1000ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_notification", context.getString(StringResources.notification_value_beep)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("silence_ringer_enabled", false).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("silence_ringer_delay", context.getString(StringResources.delay_value_1000ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("silence_ringer_notification", context.getString(StringResources.notification_value_beep)).commit();
        }
        if (appVersion.compareTo("1.03") < 0) {
            // call_offhook_action only feeds the 1.05 block. That block copies it into the
            // separate incoming and outgoing keys, so an install below 1.03 ends up with the none
            // action in both.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("call_offhook_action", context.getString(StringResources.action_value_none)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_incoming_action", context.getString(StringResources.action_value_none)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_outgoing_action", context.getString(StringResources.action_value_home_screen)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("face_down_sensitivity", context.getString(StringResources.sensitivity_value_low)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dim_screen_when_locked", true).commit();
        }
        // Seeds ringer decrease as disabled and movement sensitivity as medium.
        if (appVersion.compareTo("1.04") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("decrease_ringer_volume", context.getString(StringResources.ringer_volume_value_disabled)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("movement_sensitivity", context.getString(StringResources.sensitivity_value_medium)).commit();
        }
        if (appVersion.compareTo("1.05") < 0) {
            // Both new keys take the single older value, falling back to the none action when it
            // is absent. For installs below 1.03 this relies on the 1.03 block having just written
            // call_offhook_action.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("incoming_offhook_action", PreferenceManager.getDefaultSharedPreferences(context).getString("call_offhook_action", context.getString(StringResources.action_value_none))).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("outgoing_offhook_action", PreferenceManager.getDefaultSharedPreferences(context).getString("call_offhook_action", context.getString(StringResources.action_value_none))).commit();
        }
        if (appVersion.compareTo("1.06") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("answered_call_notification", context.getString(StringResources.notification_value_vibrate)).commit();
            // A stored LOCK_BLUETOOTH value in either off-hook action is reset to the none action;
            // any other stored value is kept as is.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("incoming_offhook_action", context.getString(StringResources.action_value_none)).equals("LOCK_BLUETOOTH")) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("incoming_offhook_action", context.getString(StringResources.action_value_none)).commit();
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("outgoing_offhook_action", context.getString(StringResources.action_value_none)).equals("LOCK_BLUETOOTH")) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("outgoing_offhook_action", context.getString(StringResources.action_value_none)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("call_waiting_notification", context.getString(StringResources.notification_value_vibrate_long)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("bluetooth_locking_enabled", false).commit();
        }
        // Seeds shake sensitivity as low; below 1.09 the next block then widens it to lowest.
        if (appVersion.compareTo("1.08") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("shake_sensitivity", context.getString(StringResources.sensitivity_value_low)).commit();
        }
        if (appVersion.compareTo("1.09") < 0) {
            // Sensitivity levels are widened: low becomes lowest and high becomes highest, while
            // medium stays. Reading with lowest as the fallback means a missing key matches
            // neither check and is not written. Once the first check rewrites a value, it never
            // equals high, so the second check cannot undo it.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("face_down_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).equals(context.getString(StringResources.sensitivity_value_low))) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("face_down_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).commit();
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("face_down_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).equals(context.getString(StringResources.sensitivity_value_high))) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("face_down_sensitivity", context.getString(StringResources.sensitivity_value_highest)).commit();
            // Same remap for shake_sensitivity. For installs below 1.17 the 1.17 block later
            // overwrites this with medium regardless of the result.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("shake_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).equals(context.getString(StringResources.sensitivity_value_low))) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("shake_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).commit();
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("shake_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).equals(context.getString(StringResources.sensitivity_value_high))) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("shake_sensitivity", context.getString(StringResources.sensitivity_value_highest)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("allow_standby", false).commit();
        }
        // Seeds the ear screen-off option as off.
        if (appVersion.compareTo("1.14") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("screen_off_ear", false).commit();
        }
        if (appVersion.compareTo("1.16") < 0) {
            // The same low-to-lowest and high-to-highest remap, applied to movement_sensitivity.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("movement_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).equals(context.getString(StringResources.sensitivity_value_low))) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("movement_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).commit();
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("movement_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).equals(context.getString(StringResources.sensitivity_value_high))) PreferenceManager.getDefaultSharedPreferences(context).edit().putString("movement_sensitivity", context.getString(StringResources.sensitivity_value_highest)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("answer_only_moved", false).commit();
        }
        if (appVersion.compareTo("1.17") < 0) {
            // Overwrites shake_sensitivity unconditionally, so any value chosen before this
            // version is replaced with medium.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("shake_sensitivity", context.getString(StringResources.sensitivity_value_medium)).commit();
        }
        if (appVersion.compareTo("1.18") < 0) {
            // The older boolean end_call_enabled becomes the end_call_method choice. True maps to
            // the face-down-and-shake method; false or a missing key maps to never.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("end_call_enabled", false)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_method", context.getString(StringResources.end_call_value_facedown_shake)).commit();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_method", context.getString(StringResources.end_call_value_never)).commit();
            }
        }
        if (appVersion.compareTo("1.19") < 0) {
            // The answering method is stored as the literal strings HEADSET or TELEPHONY_SERVICE,
            // not resource values. The choice comes from the older using_alternate_answer flag,
            // where a missing key counts as false.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("using_alternate_answer", false)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("call_answering_method", "HEADSET").commit();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("call_answering_method", "TELEPHONY_SERVICE").commit();
            }
        }
        // Seeds two options introduced at this version as off.
        if (appVersion.compareTo("1.22") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("end_call_clear_missed", false).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("muted_call_fix", false).commit();
        }
        if (appVersion.compareTo("1.25") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prevent_stopping", false).commit();
        }
        if (appVersion.compareTo("1.26") < 0) {
            // A missing speaker_onoff_enabled counts as true, so older installs get the proximity
            // method unless the flag was stored as false.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("speaker_onoff_enabled", true)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_onoff_method", context.getString(StringResources.speaker_onoff_value_proximity)).commit();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_onoff_method", context.getString(StringResources.speaker_onoff_value_never)).commit();
            }
            // The older single delays carry over to the proximity variants: speaker_on_delay falls
            // back to 1000 ms and speaker_off_delay to 0 ms. The new face-down variants get fixed
            // values instead.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_on_delay_proximity", PreferenceManager.getDefaultSharedPreferences(context).getString("speaker_on_delay", context.getString(StringResources.delay_value_1000ms))).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_on_delay_facedown", context.getString(StringResources.delay_value_0ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_off_delay_proximity", PreferenceManager.getDefaultSharedPreferences(context).getString("speaker_off_delay", context.getString(StringResources.delay_value_0ms))).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_off_delay_facedown", context.getString(StringResources.delay_value_1000ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("silent_facedown", context.getString(StringResources.silent_mode_value_disabled)).commit();
        }
        // Seeds the custom ringer volume option as off; its saved level key is only written later,
        // by the change listener.
        if (appVersion.compareTo("1.31") < 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("custom_ringer_volume", false).commit();
        }

        // The current version is stored after every migration block and before the first-run
        // check. A later call with the same app version therefore runs none of the blocks above.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_version", context.getString(StringResources.app_version)).commit();

        // on first run, set all preferences to their default values
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PreferencesDefaultSet", false)) {
            // The flag is set before the defaults are written, so this block runs again only after
            // something clears the flag. It writes the full default set over whatever the
            // migration wrote; for example, a fresh install ends with shake_sensitivity medium and
            // face_down_sensitivity lowest.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PreferencesDefaultSet", true).commit();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("answer_call_enabled", true).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("answer_call_delay", context.getString(StringResources.delay_value_500ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("answer_call_notification", context.getString(StringResources.notification_value_beep)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("answer_only_moved", false).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("answered_call_notification", context.getString(StringResources.notification_value_vibrate)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("incoming_offhook_action", context.getString(StringResources.action_value_none)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("outgoing_offhook_action", context.getString(StringResources.action_value_none)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("call_waiting_notification", context.getString(StringResources.notification_value_vibrate_long)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("bluetooth_locking_enabled", false).commit();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_onoff_method", context.getString(StringResources.speaker_onoff_value_proximity)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_initially_on", context.getString(StringResources.calls_value_never)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_on_delay_proximity", context.getString(StringResources.delay_value_1000ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_on_delay_facedown", context.getString(StringResources.delay_value_0ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_on_notification", context.getString(StringResources.notification_value_none)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_off_delay_proximity", context.getString(StringResources.delay_value_0ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_off_delay_facedown", context.getString(StringResources.delay_value_1000ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("speaker_off_notification", context.getString(StringResources.notification_value_none)).commit();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_method", context.getString(StringResources.end_call_value_never)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_delay", context.getString(StringResources.delay_value_1000ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_notification", context.getString(StringResources.notification_value_beep)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_incoming_action", context.getString(StringResources.action_value_none)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("end_call_outgoing_action", context.getString(StringResources.action_value_home_screen)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("end_call_clear_missed", false).commit();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("custom_ringer_volume", false).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("silent_facedown", context.getString(StringResources.silent_mode_value_disabled)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("decrease_ringer_volume", context.getString(StringResources.ringer_volume_value_disabled)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("silence_ringer_enabled", false).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("silence_ringer_delay", context.getString(StringResources.delay_value_1000ms)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("silence_ringer_notification", context.getString(StringResources.notification_value_beep)).commit();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("face_down_sensitivity", context.getString(StringResources.sensitivity_value_lowest)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("shake_sensitivity", context.getString(StringResources.sensitivity_value_medium)).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("movement_sensitivity", context.getString(StringResources.sensitivity_value_medium)).commit();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dim_screen_when_locked", true).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("screen_off_ear", false).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("allow_standby", false).commit();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prevent_stopping", false).commit();

            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("muted_call_fix", false).commit();
        }
    }

    /**
     * Sets the summary of the control that owns key to its description text, followed by the
     * current entry label in full-width parentheses. custom_ringer_volume and screen_off_ear use
     * their own texts instead. A key that matches no branch, such as custom_ringer_volume_value or
     * allow_standby, changes nothing, so the change listener can pass every key through.
     */
    private void updateSummary(String key) {
        String entry;

        if (key.equals("answer_call_delay")) {
            // getEntry returns the display label for the stored value rather than the value
            // itself, so the summary shows the text the user picked in the list.
            entry = (String)answerCallDelay.getEntry();
            answerCallDelay.setSummary(getString(StringResources.setting_answer_call_delay_info) + "（" + entry + "）");
        }

        if (key.equals("answer_call_notification")) {
            entry = (String)answerCallNotification.getEntry();
            answerCallNotification.setSummary(getString(StringResources.setting_answer_call_notification_info) + "（" + entry + "）");
        }

        if (key.equals("answered_call_notification")) {
            entry = (String)answeredCallNotification.getEntry();
            answeredCallNotification.setSummary(getString(StringResources.setting_answered_call_notification_info) + "（" + entry + "）");
        }

        if (key.equals("incoming_offhook_action")) {
            entry = (String)incomingOffhookAction.getEntry();
            incomingOffhookAction.setSummary(getString(StringResources.setting_incoming_offhook_action_info) + "（" + entry + "）");
        }

        if (key.equals("outgoing_offhook_action")) {
            entry = (String)outgoingOffhookAction.getEntry();
            outgoingOffhookAction.setSummary(getString(StringResources.setting_outgoing_offhook_action_info) + "（" + entry + "）");
        }

        if (key.equals("call_waiting_notification")) {
            entry = (String)callWaitingNotification.getEntry();
            callWaitingNotification.setSummary(getString(StringResources.setting_call_waiting_notification_info) + "（" + entry + "）");
        }

        if (key.equals("speaker_onoff_method")) {
            entry = (String)speakerOnoffMethod.getEntry();
            speakerOnoffMethod.setSummary(getString(StringResources.setting_speaker_onoff_method_info) + "（" + entry + "）");
        }

        if (key.equals("speaker_initially_on")) {
            entry = (String)speakerInitiallyOn.getEntry();
            speakerInitiallyOn.setSummary(getString(StringResources.setting_speaker_initially_on_info) + "（" + entry + "）");
        }

        if (key.equals("speaker_on_delay_proximity")) {
            entry = (String)speakerOnDelayProximity.getEntry();
            speakerOnDelayProximity.setSummary(getString(StringResources.setting_speaker_on_delay_proximity_info) + "（" + entry + "）");
        }

        if (key.equals("speaker_on_delay_facedown")) {
            entry = (String)speakerOnDelayFacedown.getEntry();
            speakerOnDelayFacedown.setSummary(getString(StringResources.setting_speaker_on_delay_facedown_info) + "（" + entry + "）");
        }

        if (key.equals("speaker_on_notification")) {
            entry = (String)speakerOnNotification.getEntry();
            speakerOnNotification.setSummary(getString(StringResources.setting_speaker_on_notification_info) + "（" + entry + "）");
        }

        if (key.equals("speaker_off_delay_proximity")) {
            entry = (String)speakerOffDelayProximity.getEntry();
            speakerOffDelayProximity.setSummary(getString(StringResources.setting_speaker_off_delay_proximity_info) + "（" + entry + "）");
        }

        if (key.equals("speaker_off_delay_facedown")) {
            entry = (String)speakerOffDelayFacedown.getEntry();
            speakerOffDelayFacedown.setSummary(getString(StringResources.setting_speaker_off_delay_facedown_info) + "（" + entry + "）");
        }

        if (key.equals("speaker_off_notification")) {
            entry = (String)speakerOffNotification.getEntry();
            speakerOffNotification.setSummary(getString(StringResources.setting_speaker_off_notification_info) + "（" + entry + "）");
        }

        if (key.equals("end_call_method")) {
            entry = (String)endCallMethod.getEntry();
            endCallMethod.setSummary(getString(StringResources.setting_end_call_method_info) + "（" + entry + "）");
        }

        if (key.equals("end_call_delay")) {
            entry = (String)endCallDelay.getEntry();
            endCallDelay.setSummary(getString(StringResources.setting_end_call_delay_info) + "（" + entry + "）");
        }

        if (key.equals("end_call_notification")) {
            entry = (String)endCallNotification.getEntry();
            endCallNotification.setSummary(getString(StringResources.setting_end_call_notification_info) + "（" + entry + "）");
        }

        if (key.equals("end_call_incoming_action")) {
            entry = (String)endCallIncomingAction.getEntry();
            endCallIncomingAction.setSummary(getString(StringResources.setting_end_call_incoming_action_info) + "（" + entry + "）");
        }

        if (key.equals("end_call_outgoing_action")) {
            entry = (String)endCallOutgoingAction.getEntry();
            endCallOutgoingAction.setSummary(getString(StringResources.setting_end_call_outgoing_action_info) + "（" + entry + "）");
        }

        if (key.equals("custom_ringer_volume")) {
            // When checked, the summary shows the saved level against the ring stream maximum. For
            // example, a saved 5 on a stream whose maximum is 7 reads 5/7. With no saved level
            // yet, the maximum is shown against itself.
            if (customRingerVolume.isChecked()) {
                int maxRingerVolume = ((AudioManager)getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_RING);
                int customRingerVolumeValue = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("custom_ringer_volume_value", maxRingerVolume);
                String info = getString(StringResources.setting_custom_ringer_volume_info_on) + customRingerVolumeValue + "/" + maxRingerVolume;
                customRingerVolume.setSummary(info);
            }
            else
                customRingerVolume.setSummary(getString(StringResources.setting_custom_ringer_volume_info_off));
        }

        if (key.equals("silent_facedown")) {
            entry = (String)silentFacedown.getEntry();
            silentFacedown.setSummary(getString(StringResources.setting_silent_facedown_info) + "（" + entry + "）");
        }

        if (key.equals("decrease_ringer_volume")) {
            entry = (String)decreaseRingerVolume.getEntry();
            decreaseRingerVolume.setSummary(getString(StringResources.setting_decrease_ringer_volume_info) + "（" + entry + "）");
        }

        if (key.equals("silence_ringer_delay")) {
            entry = (String)silenceRingerDelay.getEntry();
            silenceRingerDelay.setSummary(getString(StringResources.setting_silence_ringer_delay_info) + "（" + entry + "）");
        }

        if (key.equals("silence_ringer_notification")) {
            entry = (String)silenceRingerNotification.getEntry();
            silenceRingerNotification.setSummary(getString(StringResources.setting_silence_ringer_notification_info) + "（" + entry + "）");
        }

        if (key.equals("face_down_sensitivity")) {
            entry = (String)faceDownSensitivity.getEntry();
            faceDownSensitivity.setSummary(getString(StringResources.setting_face_down_sensitivity_info) + "（" + entry + "）");
        }

        if (key.equals("shake_sensitivity")) {
            entry = (String)shakeSensitivity.getEntry();
            shakeSensitivity.setSummary(getString(StringResources.setting_shake_sensitivity_info) + "（" + entry + "）");
        }

        if (key.equals("movement_sensitivity")) {
            entry = (String)movementSensitivity.getEntry();
            movementSensitivity.setSummary(getString(StringResources.setting_movement_sensitivity_info) + "（" + entry + "）");
        }

        if (key.equals("screen_off_ear")) {
            // The ear option shows a fixed on or off text chosen by the checkbox state rather than
            // an entry label.
            if (screenOffEar.isChecked())
                screenOffEar.setSummary(getString(StringResources.setting_screen_off_ear_info_on));
            else
                screenOffEar.setSummary(getString(StringResources.setting_screen_off_ear_info_off));
        }
    }

    /**
     * Base64-encodes the string's bytes in the platform default charset. NO_WRAP keeps the output
     * free of line breaks, so each exported preference stays on one line. The Base64 alphabet
     * contains no colon, so the output cannot disturb the colon split in importSettings.
     */
    private static String encodeBase64(String s) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream b64os = new Base64OutputStream(baos, Base64.NO_WRAP);

        try {
            b64os.write(s.getBytes());
            // Closing the Base64 stream is what writes the final partial group and its padding. It
            // has to happen before the buffer is read, or the tail of the encoding would be
            // missing.
            b64os.close();
            baos.close();
        }
        catch (Exception e) {
        }

        // If an exception is thrown, whatever was written to the buffer before it is returned.
        return baos.toString();
    }

    /**
     * Allow-list shared by export and import. A key is copied only when it is present here and
     * mapped to true, so a key mapped to false is treated like an absent one. The unmodifiable
     * view rejects writes made through it.
     */
    private static final Map<String, Boolean> exportableKeys = Collections.unmodifiableMap(new PreferenceKeys());

    /**
     * Writes each allow-listed preference as key:type:value. The type is the Class toString, such
     * as class java.lang.Boolean, and the value is the Base64 of the value's toString. The file
     * sits in the external storage root, is named settings_ followed by the package name, and is
     * overwritten on each export. Any exception leaves success false and keeps whatever part of
     * the file was already written.
     */
    private static boolean exportSettings(Context context) {
        boolean success = false;

        try {
            File f = new File(Environment.getExternalStorageDirectory(), "settings_" + context.getPackageName());
            FileWriter fw = new FileWriter(f);
            PrintWriter pw = new PrintWriter(fw);
            Map<String, ?> allPrefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            for (Map.Entry<String, ?> pref : allPrefs.entrySet()) {
                // containsKey is checked first because get returns null for an absent key, and
                // unboxing that null for the && would throw.
                if (exportableKeys.containsKey(pref.getKey()) && exportableKeys.get(pref.getKey())) { // only export keys marked as exportable
                    pw.println(pref.getKey() + ":" + pref.getValue().getClass() + ":" + encodeBase64(pref.getValue().toString()));
                }
            }
            pw.close();
            fw.close();
            success = true;
        }
        catch (Exception e) {
        }

        return success;
    }

    /**
     * Reverses encodeBase64 by decoding the input through a Base64 stream in chunks of up to 1024
     * bytes, then returns the result as a string in the platform default charset. Input that is
     * not valid Base64 makes the read throw, and the method returns whatever was decoded before
     * that point.
     */
    private static String decodeBase64(String s) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
        Base64InputStream b64is = new Base64InputStream(bais, Base64.NO_WRAP);

        byte[] buffer = new byte[1024];
        int bytesread = 0;
        try {
            // read returns -1 at end of stream; a zero-length read also ends the loop.
            while ((bytesread = b64is.read(buffer)) > 0)
                baos.write(buffer, 0, bytesread);
            b64is.close();
            bais.close();
            baos.close();
        }
        catch (Exception e) {
        }

        return baos.toString();
    }

    /**
     * Reads the file written by exportSettings line by line and stores each allow-listed key with
     * the type named in its second field. Each accepted line is committed on its own. An exception
     * midway, such as a line with fewer than three colon-separated parts or a number that does not
     * parse, keeps the earlier lines applied and returns false. A missing file returns false with
     * nothing changed; true means the whole file was read.
     */
    private static boolean importSettings(Context context) {
        boolean success = false;
        BufferedReader in = null;

        try {
            File f = new File(Environment.getExternalStorageDirectory(), "settings_" + context.getPackageName());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (f.exists()) {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(f.toString()), "UTF8"));
                String str = "";
                while ((str = in.readLine()) != null) {
                    // A well-formed line splits into exactly three parts, because neither the key
                    // nor the Base64 field contains a colon. For a String preference, the type
                    // part reads class java.lang.String.
                    String[] pref = str.split(":");
                    String key = pref[0], type = pref[1], value = decodeBase64(pref[2]);
                    // The same allow-list as the export is applied here, so a line for any other
                    // key is read but skipped.
                    if (exportableKeys.containsKey(key) && exportableKeys.get(key)) { // only import keys marked as exportable
                        SharedPreferences.Editor spe = prefs.edit();
                        // The type is matched by substring, in the order Boolean, Integer, Float,
                        // Long, String. A type that matches none of these leaves the editor empty,
                        // so that line commits no change.
                        if (type.indexOf("Boolean") >= 0) spe.putBoolean(key, Boolean.parseBoolean(value));
                        else if (type.indexOf("Integer") >= 0) spe.putInt(key, Integer.parseInt(value));
                        else if (type.indexOf("Float") >= 0) spe.putFloat(key, Float.parseFloat(value));
                        else if (type.indexOf("Long") >= 0) spe.putLong(key, Long.parseLong(value));
                        else if (type.indexOf("String") >= 0) spe.putString(key, value);
                        // Committing per line means every accepted line is stored before the next
                        // one is parsed.
                        spe.commit();
                    }
                }
                success = true;
            }
        }
        catch (Exception e) {
        }
        finally {
            try {
                // The reader is closed in finally, so it is released on both success and failure.
                // An error while closing is ignored and does not change the result.
                if (in != null) in.close();
            }
            catch (Exception e) {
            }
        }

        return success;
    }

    /**
     * Inflates the preference XML and looks up each control by its key. The casts assume the XML
     * declares each key with the matching ListPreference or CheckBoxPreference type. Summaries are
     * filled in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating has to come first: before it, the preference screen is empty and every
        // findPreference call below would return null.
        addPreferencesFromResource(XmlResources.preferences);

        answerCallDelay = (ListPreference)getPreferenceScreen().findPreference("answer_call_delay");
        answerCallNotification = (ListPreference)getPreferenceScreen().findPreference("answer_call_notification");
        answeredCallNotification = (ListPreference)getPreferenceScreen().findPreference("answered_call_notification");
        incomingOffhookAction = (ListPreference)getPreferenceScreen().findPreference("incoming_offhook_action");
        outgoingOffhookAction = (ListPreference)getPreferenceScreen().findPreference("outgoing_offhook_action");
        callWaitingNotification = (ListPreference)getPreferenceScreen().findPreference("call_waiting_notification");

        speakerOnoffMethod = (ListPreference)getPreferenceScreen().findPreference("speaker_onoff_method");
        speakerInitiallyOn = (ListPreference)getPreferenceScreen().findPreference("speaker_initially_on");
        speakerOnDelayProximity = (ListPreference)getPreferenceScreen().findPreference("speaker_on_delay_proximity");
        speakerOnDelayFacedown = (ListPreference)getPreferenceScreen().findPreference("speaker_on_delay_facedown");
        speakerOnNotification = (ListPreference)getPreferenceScreen().findPreference("speaker_on_notification");
        speakerOffDelayProximity = (ListPreference)getPreferenceScreen().findPreference("speaker_off_delay_proximity");
        speakerOffDelayFacedown = (ListPreference)getPreferenceScreen().findPreference("speaker_off_delay_facedown");
        speakerOffNotification = (ListPreference)getPreferenceScreen().findPreference("speaker_off_notification");

        endCallMethod = (ListPreference)getPreferenceScreen().findPreference("end_call_method");
        endCallDelay = (ListPreference)getPreferenceScreen().findPreference("end_call_delay");
        endCallNotification = (ListPreference)getPreferenceScreen().findPreference("end_call_notification");
        endCallIncomingAction = (ListPreference)getPreferenceScreen().findPreference("end_call_incoming_action");
        endCallOutgoingAction = (ListPreference)getPreferenceScreen().findPreference("end_call_outgoing_action");

        customRingerVolume = (CheckBoxPreference)getPreferenceScreen().findPreference("custom_ringer_volume");
        silentFacedown = (ListPreference)getPreferenceScreen().findPreference("silent_facedown");
        decreaseRingerVolume = (ListPreference)getPreferenceScreen().findPreference("decrease_ringer_volume");
        silenceRingerDelay = (ListPreference)getPreferenceScreen().findPreference("silence_ringer_delay");
        silenceRingerNotification = (ListPreference)getPreferenceScreen().findPreference("silence_ringer_notification");

        faceDownSensitivity = (ListPreference)getPreferenceScreen().findPreference("face_down_sensitivity");
        shakeSensitivity = (ListPreference)getPreferenceScreen().findPreference("shake_sensitivity");
        movementSensitivity = (ListPreference)getPreferenceScreen().findPreference("movement_sensitivity");

        screenOffEar = (CheckBoxPreference)getPreferenceScreen().findPreference("screen_off_ear");
        allowStandby = (CheckBoxPreference)getPreferenceScreen().findPreference("allow_standby");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the export and import items that onOptionsItemSelected
        // matches by id.
        inflater.inflate(MenuResources.menu_settings, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Export and import run on the application context and report their outcome in a long
        // toast. Any other item goes to the superclass, whose return value is passed on.
        boolean returnValue = true;

        if (item.getItemId() == IdResources.menu_export_settings) {
            if (exportSettings(getApplicationContext()))
                Toast.makeText(this, getString(StringResources.settings_exported), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, getString(StringResources.settings_export_failed), Toast.LENGTH_LONG).show();
        }
        else if (item.getItemId() == IdResources.menu_import_settings) {
            if (importSettings(getApplicationContext())) {
                Toast.makeText(this, getString(StringResources.settings_imported), Toast.LENGTH_LONG).show();
                // After a successful import the screen is closed; reopening it rebuilds the
                // controls from the imported values.
                finish();
            }
            else
                Toast.makeText(this, getString(StringResources.settings_import_failed), Toast.LENGTH_LONG).show();
        }
        else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering keeps writes made while the screen is in the background from reaching
        // updateSummary or the device admin handling; onResume registers the listener again.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Refreshes every summary, syncs the standby checkbox with the real device admin state, then
     * registers the change listener. The listener must be registered last. setChecked here writes
     * allow_standby, and with the listener active that write would start an admin request or
     * remove admin rights.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();

        updateSummary("answer_call_delay");
        updateSummary("answer_call_notification");
        updateSummary("answered_call_notification");
        updateSummary("incoming_offhook_action");
        updateSummary("outgoing_offhook_action");
        updateSummary("call_waiting_notification");

        updateSummary("speaker_onoff_method");
        updateSummary("speaker_initially_on");
        updateSummary("speaker_on_delay_proximity");
        updateSummary("speaker_on_delay_facedown");
        updateSummary("speaker_on_notification");
        updateSummary("speaker_off_delay_proximity");
        updateSummary("speaker_off_delay_facedown");
        updateSummary("speaker_off_notification");

        updateSummary("end_call_method");
        updateSummary("end_call_delay");
        updateSummary("end_call_notification");
        updateSummary("end_call_incoming_action");
        updateSummary("end_call_outgoing_action");

        updateSummary("custom_ringer_volume");
        updateSummary("silent_facedown");
        updateSummary("decrease_ringer_volume");
        updateSummary("silence_ringer_delay");
        updateSummary("silence_ringer_notification");

        updateSummary("face_down_sensitivity");
        updateSummary("shake_sensitivity");
        updateSummary("movement_sensitivity");

        updateSummary("screen_off_ear");

        // check whether device administrator rights have been granted to decide what to show in the summary (requires API 8)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Below API 8 the device admin API does not exist, so the checkbox is disabled and
            // given a not-available summary.
            allowStandby.setSummary(getString(StringResources.setting_allow_standby_info_na));
            allowStandby.setEnabled(false);
        }
        else {
            // If the DevicePolicyManager classes cannot be loaded, the NoClassDefFoundError is
            // caught and the checkbox keeps its earlier state and summary.
            try {
                DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
                boolean isAdmin = dpm.isAdminActive(new ComponentName(this, ProXimityTalkDeviceAdminReceiver.class));

                // When the receiver is active, the enabled state is left unchanged; only the
                // inactive branch re-enables the checkbox.
                if (isAdmin) {
                    allowStandby.setChecked(true);
                    allowStandby.setSummary(getString(StringResources.setting_allow_standby_info_on));
                }
                else {
                    allowStandby.setChecked(false);
                    allowStandby.setSummary(getString(StringResources.setting_allow_standby_info_off));
                    allowStandby.setEnabled(true);
                }
            }
            catch (NoClassDefFoundError e) {
            }
        }

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called for a write to any default preference while this screen is registered. When
     * custom_ringer_volume is checked, the current ring volume is recorded first; then the key's
     * summary is refreshed and the standby case is handled. Saving custom_ringer_volume_value
     * calls back into this method with that key, which updateSummary ignores.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The level is saved before updateSummary runs, so the new summary shows it. Unchecking
        // leaves the old saved level in place and shows the off text.
        if (key.equals("custom_ringer_volume") && customRingerVolume.isChecked()) {
            int currentRingerVolume = ((AudioManager)getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("custom_ringer_volume_value", currentRingerVolume).commit();
        }

        updateSummary(key);

        // request or remove device administrator rights (requires API 8)
        if (key.equals("allow_standby") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Checking the box opens the system dialog that asks to activate the admin receiver,
            // showing the explanation text. The result is not awaited here; onResume later sets
            // the checkbox to match whatever the user chose.
            if (allowStandby.isChecked()) {
                try {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, ProXimityTalkDeviceAdminReceiver.class));
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(StringResources.device_admin_explanation));
                    startActivity(intent);
                }
                catch (NoClassDefFoundError e) {
                }
            }
            else {
                // Unchecking removes the admin rights at once, without asking the user.
                try {
                    DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
                    dpm.removeActiveAdmin(new ComponentName(this, ProXimityTalkDeviceAdminReceiver.class));
                }
                catch (NoClassDefFoundError e) {
                }
            }
        }
    }
}
