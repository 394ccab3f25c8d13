/*
 * Holds 249 int identifiers as public static final constants whose upper 16 bits are all 0x7f05,
 * read by name from other classes without an instance. Fields are declared in alphabetical name
 * order, so neighbouring lines may carry distant values and a numeric scale reads out of order by
 * name. In each of the nine groups that have _value_ entries, a value id equals its display id
 * plus the group's size. Being compile-time constants, they are inlined into every class that
 * reads them, so a changed value reaches those classes only after they are recompiled.
 */
package com.jalvotec.proximitytalk;

/**
 * One annotation on the class covers all 249 fields, where the sibling holders repeat it on every
 * field; removing it here affects the whole class at once.
 */
@SuppressWarnings({"UnusedDeclaration", "HardCodedStringLiteral", "all"})
public final class StringResources {

    // about_copyright shares its name with IdResources.about_copyright but holds 0x7f050075, not
    // 0x7f090002, so the class qualifier decides which id a caller gets.
    public static final int about_copyright = 0x7f050075;
    public static final int about_logo = 0x7f050074;
    public static final int about_title = 0x7f050073;
    // Five display entries, 0x7f0500c0 to 0x7f0500c4, each paired with the action_value_ entry
    // five higher, for example action_lock_screen 0x7f0500c3 and action_value_lock_screen
    // 0x7f0500c8; action_none has the lowest id although it sorts fourth by name.
    public static final int action_home_screen = 0x7f0500c1;
    public static final int action_home_screen_standby = 0x7f0500c2;
    public static final int action_lock_screen = 0x7f0500c3;
    public static final int action_none = 0x7f0500c0;
    public static final int action_standby = 0x7f0500c4;
    public static final int action_value_home_screen = 0x7f0500c6;
    public static final int action_value_home_screen_standby = 0x7f0500c7;
    public static final int action_value_lock_screen = 0x7f0500c8;
    public static final int action_value_none = 0x7f0500c5;
    public static final int action_value_standby = 0x7f0500c9;
    public static final int app_description = 0x7f0500ec;
    // app_license_invalid (0x7f05000f) and license_invalid (0x7f050011) are distinct constants
    // with similar names; trial_period_expired takes the id between them, 0x7f050010, though it is
    // declared near the end of the class.
    public static final int app_license_invalid = 0x7f05000f;
    public static final int app_licensed = 0x7f05000e;
    public static final int app_name = 0x7f050001;
    public static final int app_name_lite = 0x7f050002;
    // The eleven app_rating_ entries hold 0x7f050000 and 0x7f050003 through 0x7f05000c, with
    // app_name and app_name_lite in the gap; app_rating_title is declared last but has the lowest
    // id. app_rating_button_rate_now (0x7f050005) and app_rating_rate_now (0x7f050009) are
    // different constants, and IdResources has its own app_rating_rate_now.
    public static final int app_rating_button_ask_again = 0x7f050007;
    public static final int app_rating_button_ask_never = 0x7f050008;
    public static final int app_rating_button_rate_now = 0x7f050005;
    public static final int app_rating_button_send_email = 0x7f050006;
    public static final int app_rating_intro = 0x7f050003;
    public static final int app_rating_rate_now = 0x7f050009;
    public static final int app_rating_rated = 0x7f05000a;
    public static final int app_rating_send_email_recipient = 0x7f05000b;
    public static final int app_rating_send_email_subject = 0x7f05000c;
    public static final int app_rating_suggestions = 0x7f050004;
    public static final int app_rating_title = 0x7f050000;
    public static final int app_version = 0x7f05000d;
    // Four display entries, 0x7f0500aa to 0x7f0500ad, each paired with the calls_value_ entry four
    // higher: calls_never 0x7f0500aa goes with calls_value_never 0x7f0500ae, and calls_all
    // 0x7f0500ad with calls_value_all 0x7f0500b1.
    public static final int calls_all = 0x7f0500ad;
    public static final int calls_incoming = 0x7f0500ab;
    public static final int calls_never = 0x7f0500aa;
    public static final int calls_outgoing = 0x7f0500ac;
    public static final int calls_value_all = 0x7f0500b1;
    public static final int calls_value_incoming = 0x7f0500af;
    public static final int calls_value_never = 0x7f0500ae;
    public static final int calls_value_outgoing = 0x7f0500b0;
    // Twenty-one display entries for delays from 0 to 2000 ms in steps of 100. Name order puts
    // delay_1000ms before delay_100ms, but ids follow the numeric delay: delay_0ms is 0x7f050076
    // and each step adds one, so delay_1000ms is 0x7f050076 + 10 = 0x7f050080 and delay_2000ms is
    // 0x7f05008a.
    public static final int delay_0ms = 0x7f050076;
    public static final int delay_1000ms = 0x7f050080;
    public static final int delay_100ms = 0x7f050077;
    public static final int delay_1100ms = 0x7f050081;
    public static final int delay_1200ms = 0x7f050082;
    public static final int delay_1300ms = 0x7f050083;
    public static final int delay_1400ms = 0x7f050084;
    public static final int delay_1500ms = 0x7f050085;
    public static final int delay_1600ms = 0x7f050086;
    public static final int delay_1700ms = 0x7f050087;
    public static final int delay_1800ms = 0x7f050088;
    public static final int delay_1900ms = 0x7f050089;
    public static final int delay_2000ms = 0x7f05008a;
    public static final int delay_200ms = 0x7f050078;
    public static final int delay_300ms = 0x7f050079;
    public static final int delay_400ms = 0x7f05007a;
    public static final int delay_500ms = 0x7f05007b;
    public static final int delay_600ms = 0x7f05007c;
    public static final int delay_700ms = 0x7f05007d;
    public static final int delay_800ms = 0x7f05007e;
    public static final int delay_900ms = 0x7f05007f;
    // Each delay_value_ id is its display entry's id plus 21 (0x15): delay_0ms 0x7f050076 pairs
    // with 0x7f05008b, and delay_2000ms 0x7f05008a with 0x7f05009f, so the two runs sit back to
    // back with no gap.
    public static final int delay_value_0ms = 0x7f05008b;
    public static final int delay_value_1000ms = 0x7f050095;
    public static final int delay_value_100ms = 0x7f05008c;
    public static final int delay_value_1100ms = 0x7f050096;
    public static final int delay_value_1200ms = 0x7f050097;
    public static final int delay_value_1300ms = 0x7f050098;
    public static final int delay_value_1400ms = 0x7f050099;
    public static final int delay_value_1500ms = 0x7f05009a;
    public static final int delay_value_1600ms = 0x7f05009b;
    public static final int delay_value_1700ms = 0x7f05009c;
    public static final int delay_value_1800ms = 0x7f05009d;
    public static final int delay_value_1900ms = 0x7f05009e;
    public static final int delay_value_2000ms = 0x7f05009f;
    public static final int delay_value_200ms = 0x7f05008d;
    public static final int delay_value_300ms = 0x7f05008e;
    public static final int delay_value_400ms = 0x7f05008f;
    public static final int delay_value_500ms = 0x7f050090;
    public static final int delay_value_600ms = 0x7f050091;
    public static final int delay_value_700ms = 0x7f050092;
    public static final int delay_value_800ms = 0x7f050093;
    public static final int delay_value_900ms = 0x7f050094;
    public static final int device_admin_explanation = 0x7f0500f0;
    public static final int device_admin_help = 0x7f0500ef;
    public static final int device_admin_onDisableRequested = 0x7f0500f1;
    public static final int enable_proximity_talk = 0x7f0500ed;
    // Four display entries, 0x7f0500b8 to 0x7f0500bb, paired with end_call_value_ entries four
    // higher, for example end_call_shake 0x7f0500ba with end_call_value_shake 0x7f0500be; they are
    // separate from the setting_end_call_ entries, which sit far lower at 0x7f050043 to
    // 0x7f05004f.
    public static final int end_call_facedown = 0x7f0500b9;
    public static final int end_call_facedown_shake = 0x7f0500bb;
    public static final int end_call_never = 0x7f0500b8;
    public static final int end_call_shake = 0x7f0500ba;
    public static final int end_call_value_facedown = 0x7f0500bd;
    public static final int end_call_value_facedown_shake = 0x7f0500bf;
    public static final int end_call_value_never = 0x7f0500bc;
    public static final int end_call_value_shake = 0x7f0500be;
    public static final int help_title = 0x7f050072;
    public static final int license_invalid = 0x7f050011;
    // Five label and shortcut pairs in which each shortcut id is its label id plus one, from
    // menu_settings_label 0x7f050012 and menu_settings_shortcut 0x7f050013 up to
    // menu_import_settings_shortcut 0x7f05001b; IdResources has five menu_ ids with matching stems
    // but unrelated values.
    public static final int menu_about_label = 0x7f050016;
    public static final int menu_about_shortcut = 0x7f050017;
    public static final int menu_export_settings_label = 0x7f050018;
    public static final int menu_export_settings_shortcut = 0x7f050019;
    public static final int menu_help_label = 0x7f050014;
    public static final int menu_help_shortcut = 0x7f050015;
    public static final int menu_import_settings_label = 0x7f05001a;
    public static final int menu_import_settings_shortcut = 0x7f05001b;
    public static final int menu_settings_label = 0x7f050012;
    public static final int menu_settings_shortcut = 0x7f050013;
    // Five display entries, 0x7f0500a0 to 0x7f0500a4, paired with notification_value_ entries five
    // higher, so notification_vibrate_3x 0x7f0500a3 goes with 0x7f0500a8;
    // notification_prevent_stopping, at 0x7f0500f2, lies outside both runs and has no value
    // partner.
    public static final int notification_beep = 0x7f0500a4;
    public static final int notification_none = 0x7f0500a0;
    public static final int notification_prevent_stopping = 0x7f0500f2;
    public static final int notification_value_beep = 0x7f0500a9;
    public static final int notification_value_none = 0x7f0500a5;
    public static final int notification_value_vibrate = 0x7f0500a6;
    public static final int notification_value_vibrate_3x = 0x7f0500a8;
    public static final int notification_value_vibrate_long = 0x7f0500a7;
    public static final int notification_vibrate = 0x7f0500a1;
    public static final int notification_vibrate_3x = 0x7f0500a3;
    public static final int notification_vibrate_long = 0x7f0500a2;
    public static final int preferences_title = 0x7f05001c;
    // Six display entries, 0x7f0500e0 to 0x7f0500e5, in the id order disabled, 0, 20, 40, 60, 80;
    // each pairs with the ringer_volume_value_ entry six higher, so ringer_volume_40 0x7f0500e3
    // goes with 0x7f0500e9, while name order puts disabled last.
    public static final int ringer_volume_0 = 0x7f0500e1;
    public static final int ringer_volume_20 = 0x7f0500e2;
    public static final int ringer_volume_40 = 0x7f0500e3;
    public static final int ringer_volume_60 = 0x7f0500e4;
    public static final int ringer_volume_80 = 0x7f0500e5;
    public static final int ringer_volume_disabled = 0x7f0500e0;
    public static final int ringer_volume_value_0 = 0x7f0500e7;
    public static final int ringer_volume_value_20 = 0x7f0500e8;
    public static final int ringer_volume_value_40 = 0x7f0500e9;
    public static final int ringer_volume_value_60 = 0x7f0500ea;
    public static final int ringer_volume_value_80 = 0x7f0500eb;
    public static final int ringer_volume_value_disabled = 0x7f0500e6;
    // Eight display entries, 0x7f0500d0 to 0x7f0500d7; alphabetical declaration scrambles the
    // scale, but ids rise along it as off, lowest, lower, low, medium, high, higher, highest, and
    // each pairs with the sensitivity_value_ entry eight higher, so sensitivity_medium 0x7f0500d4
    // goes with 0x7f0500dc.
    public static final int sensitivity_high = 0x7f0500d5;
    public static final int sensitivity_higher = 0x7f0500d6;
    public static final int sensitivity_highest = 0x7f0500d7;
    public static final int sensitivity_low = 0x7f0500d3;
    public static final int sensitivity_lower = 0x7f0500d2;
    public static final int sensitivity_lowest = 0x7f0500d1;
    public static final int sensitivity_medium = 0x7f0500d4;
    public static final int sensitivity_off = 0x7f0500d0;
    public static final int sensitivity_value_high = 0x7f0500dd;
    public static final int sensitivity_value_higher = 0x7f0500de;
    public static final int sensitivity_value_highest = 0x7f0500df;
    public static final int sensitivity_value_low = 0x7f0500db;
    public static final int sensitivity_value_lower = 0x7f0500da;
    public static final int sensitivity_value_lowest = 0x7f0500d9;
    public static final int sensitivity_value_medium = 0x7f0500dc;
    public static final int sensitivity_value_off = 0x7f0500d8;
    // Most setting_ entries have an _info partner one id higher, as setting_answer_call_delay
    // 0x7f050021 with its info at 0x7f050022; setting_allow_standby instead has _info_na,
    // _info_off and _info_on, taking 0x7f05006a to 0x7f05006d.
    public static final int setting_allow_standby = 0x7f05006a;
    public static final int setting_allow_standby_info_na = 0x7f05006b;
    public static final int setting_allow_standby_info_off = 0x7f05006c;
    public static final int setting_allow_standby_info_on = 0x7f05006d;
    public static final int setting_answer_call_delay = 0x7f050021;
    public static final int setting_answer_call_delay_info = 0x7f050022;
    public static final int setting_answer_call_enabled = 0x7f05001e;
    public static final int setting_answer_call_enabled_info = 0x7f050020;
    // Where a setting has an _na entry it sits between the base and _info ids:
    // setting_answer_call_enabled 0x7f05001e, _na 0x7f05001f, _info 0x7f050020, and
    // setting_end_call_method repeats that layout at 0x7f050043 to 0x7f050045.
    public static final int setting_answer_call_enabled_na = 0x7f05001f;
    public static final int setting_answer_call_notification = 0x7f050023;
    public static final int setting_answer_call_notification_info = 0x7f050024;
    public static final int setting_answer_only_moved = 0x7f050025;
    public static final int setting_answer_only_moved_info = 0x7f050026;
    public static final int setting_answered_call_notification = 0x7f050027;
    public static final int setting_answered_call_notification_info = 0x7f050028;
    public static final int setting_bluetooth_locking_enabled = 0x7f05002f;
    public static final int setting_bluetooth_locking_enabled_info = 0x7f050030;
    public static final int setting_call_waiting_notification = 0x7f05002d;
    public static final int setting_call_waiting_notification_info = 0x7f05002e;
    // The _info_off id is one above the base and _info_on two above, 0x7f050051 to 0x7f050053;
    // setting_screen_off_ear follows the same layout at 0x7f050067 to 0x7f050069.
    public static final int setting_custom_ringer_volume = 0x7f050051;
    public static final int setting_custom_ringer_volume_info_off = 0x7f050052;
    public static final int setting_custom_ringer_volume_info_on = 0x7f050053;
    public static final int setting_decrease_ringer_volume = 0x7f050056;
    public static final int setting_decrease_ringer_volume_info = 0x7f050057;
    public static final int setting_dim_screen_when_locked = 0x7f050065;
    public static final int setting_dim_screen_when_locked_info = 0x7f050066;
    public static final int setting_end_call_clear_missed = 0x7f05004e;
    public static final int setting_end_call_clear_missed_info = 0x7f05004f;
    public static final int setting_end_call_delay = 0x7f050046;
    public static final int setting_end_call_delay_info = 0x7f050047;
    public static final int setting_end_call_incoming_action = 0x7f05004a;
    public static final int setting_end_call_incoming_action_info = 0x7f05004b;
    public static final int setting_end_call_method = 0x7f050043;
    public static final int setting_end_call_method_info = 0x7f050045;
    public static final int setting_end_call_method_na = 0x7f050044;
    public static final int setting_end_call_notification = 0x7f050048;
    public static final int setting_end_call_notification_info = 0x7f050049;
    public static final int setting_end_call_outgoing_action = 0x7f05004c;
    public static final int setting_end_call_outgoing_action_info = 0x7f05004d;
    public static final int setting_face_down_sensitivity = 0x7f05005f;
    public static final int setting_face_down_sensitivity_info = 0x7f050060;
    public static final int setting_incoming_offhook_action = 0x7f050029;
    public static final int setting_incoming_offhook_action_info = 0x7f05002a;
    public static final int setting_movement_sensitivity = 0x7f050063;
    public static final int setting_movement_sensitivity_info = 0x7f050064;
    public static final int setting_muted_call_fix = 0x7f050070;
    public static final int setting_muted_call_fix_info = 0x7f050071;
    public static final int setting_outgoing_offhook_action = 0x7f05002b;
    public static final int setting_outgoing_offhook_action_info = 0x7f05002c;
    public static final int setting_prevent_stopping = 0x7f05006e;
    public static final int setting_prevent_stopping_info = 0x7f05006f;
    // setting_ringing_action and its info hold 0x7f0500f7 and 0x7f0500f8, the two highest ids in
    // the class, though they are declared mid-list.
    public static final int setting_ringing_action = 0x7f0500f7;
    public static final int setting_ringing_action_info = 0x7f0500f8;
    public static final int setting_screen_off_ear = 0x7f050067;
    public static final int setting_screen_off_ear_info_off = 0x7f050068;
    public static final int setting_screen_off_ear_info_on = 0x7f050069;
    public static final int setting_shake_sensitivity = 0x7f050061;
    public static final int setting_shake_sensitivity_info = 0x7f050062;
    public static final int setting_silence_ringer_delay = 0x7f05005a;
    public static final int setting_silence_ringer_delay_info = 0x7f05005b;
    public static final int setting_silence_ringer_enabled = 0x7f050058;
    public static final int setting_silence_ringer_enabled_info = 0x7f050059;
    public static final int setting_silence_ringer_notification = 0x7f05005c;
    public static final int setting_silence_ringer_notification_info = 0x7f05005d;
    public static final int setting_silent_facedown = 0x7f050054;
    public static final int setting_silent_facedown_info = 0x7f050055;
    public static final int setting_speaker_initially_on = 0x7f050032;
    public static final int setting_speaker_initially_on_info = 0x7f050033;
    public static final int setting_speaker_off_delay_facedown = 0x7f05003e;
    public static final int setting_speaker_off_delay_facedown_info = 0x7f05003f;
    public static final int setting_speaker_off_delay_proximity = 0x7f05003c;
    public static final int setting_speaker_off_delay_proximity_info = 0x7f05003d;
    public static final int setting_speaker_off_notification = 0x7f050040;
    public static final int setting_speaker_off_notification_info = 0x7f050041;
    public static final int setting_speaker_on_delay_facedown = 0x7f050038;
    public static final int setting_speaker_on_delay_facedown_info = 0x7f050039;
    public static final int setting_speaker_on_delay_proximity = 0x7f050036;
    public static final int setting_speaker_on_delay_proximity_info = 0x7f050037;
    public static final int setting_speaker_on_notification = 0x7f05003a;
    public static final int setting_speaker_on_notification_info = 0x7f05003b;
    public static final int setting_speaker_onoff_method = 0x7f050034;
    public static final int setting_speaker_onoff_method_info = 0x7f050035;
    // The five settings_category_ entries use the plural prefix settings_, distinct from the
    // singular setting_ entries above, and take scattered ids from 0x7f05001d to 0x7f05005e.
    public static final int settings_category_advanced = 0x7f05005e;
    public static final int settings_category_call = 0x7f05001d;
    public static final int settings_category_end_call = 0x7f050042;
    public static final int settings_category_ringer = 0x7f050050;
    public static final int settings_category_speaker_onoff = 0x7f050031;
    // Export and import each have a success and a failure entry, with success one id below
    // failure: settings_exported 0x7f0500f3 and settings_export_failed 0x7f0500f4, then
    // settings_imported 0x7f0500f5 and settings_import_failed 0x7f0500f6.
    public static final int settings_export_failed = 0x7f0500f4;
    public static final int settings_exported = 0x7f0500f3;
    public static final int settings_import_failed = 0x7f0500f6;
    public static final int settings_imported = 0x7f0500f5;
    // Three display entries, 0x7f0500ca to 0x7f0500cc, in id order disabled, silent, vibration,
    // paired with silent_mode_value_ entries three higher; name order places silent_mode_vibration
    // after the value entries, so its partner 0x7f0500cf is declared one line above it.
    public static final int silent_mode_disabled = 0x7f0500ca;
    public static final int silent_mode_silent = 0x7f0500cb;
    public static final int silent_mode_value_disabled = 0x7f0500cd;
    public static final int silent_mode_value_silent = 0x7f0500ce;
    public static final int silent_mode_value_vibration = 0x7f0500cf;
    public static final int silent_mode_vibration = 0x7f0500cc;
    // Three display entries in id order never, facedown, proximity at 0x7f0500b2 to 0x7f0500b4,
    // each paired with the speaker_onoff_value_ entry three higher; setting_speaker_onoff_method
    // at 0x7f050034 is a separate constant.
    public static final int speaker_onoff_facedown = 0x7f0500b3;
    public static final int speaker_onoff_never = 0x7f0500b2;
    public static final int speaker_onoff_proximity = 0x7f0500b4;
    public static final int speaker_onoff_value_facedown = 0x7f0500b6;
    public static final int speaker_onoff_value_never = 0x7f0500b5;
    public static final int speaker_onoff_value_proximity = 0x7f0500b7;
    public static final int trial_period_expired = 0x7f050010;
    // unlock_instruction, 0x7f0500ee, sits between enable_proximity_talk 0x7f0500ed and
    // device_admin_help 0x7f0500ef in id order, though declared last.
    public static final int unlock_instruction = 0x7f0500ee;
}
