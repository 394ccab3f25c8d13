/*
 * Holds 24 int identifiers as public static final constants, declared in name order rather than
 * value order. Their values fill 0x7f090000 through 0x7f090017 with no gap and no repeat, so
 * giving a new entry an existing value would collide with one here. Several names also appear in
 * sibling holders with other values, so the class qualifier decides which id a caller gets.
 */
package com.jalvotec.proximitytalk;

public final class IdResources {

    @SuppressWarnings("ALL") public static final int ContentContainer = 0x7f09000f;
    @SuppressWarnings("ALL") public static final int Layout = 0x7f09000e;
    /**
     * The three about_ entries hold the lowest values, 0x7f090000 to 0x7f090002; about_copyright
     * here differs from StringResources.about_copyright.
     */
    @SuppressWarnings("ALL") public static final int about_copyright = 0x7f090002;
    @SuppressWarnings("ALL") public static final int about_logo = 0x7f090000;
    @SuppressWarnings("ALL") public static final int about_name = 0x7f090001;
    @SuppressWarnings("ALL") public static final int adMobContainer = 0x7f090012;
    @SuppressWarnings("ALL") public static final int app_header = 0x7f090010;
    /**
     * The nine app_rating_ entries fill the unbroken run 0x7f090003 to 0x7f09000b.
     */
    @SuppressWarnings("ALL") public static final int app_rating_app_name = 0x7f090004;
    @SuppressWarnings("ALL") public static final int app_rating_ask_later = 0x7f09000a;
    @SuppressWarnings("ALL") public static final int app_rating_ask_never = 0x7f09000b;
    @SuppressWarnings("ALL") public static final int app_rating_email_suggestions = 0x7f090009;
    @SuppressWarnings("ALL") public static final int app_rating_header = 0x7f090003;
    @SuppressWarnings("ALL") public static final int app_rating_rate_now = 0x7f090007;
    @SuppressWarnings("ALL") public static final int app_rating_ratingbar = 0x7f090006;
    @SuppressWarnings("ALL") public static final int app_rating_suggestions_text = 0x7f090008;
    @SuppressWarnings("ALL") public static final int app_rating_text = 0x7f090005;
    @SuppressWarnings("ALL") public static final int black_screen = 0x7f09000c;
    @SuppressWarnings("ALL") public static final int enable_proximity_talk = 0x7f090011;
    @SuppressWarnings("ALL") public static final int lock_screen = 0x7f09000d;
    /**
     * menu_settings here is 0x7f090013, not MenuResources.menu_settings at 0x7f080001.
     */
    @SuppressWarnings("ALL") public static final int menu_about = 0x7f090015;
    @SuppressWarnings("ALL") public static final int menu_export_settings = 0x7f090016;
    @SuppressWarnings("ALL") public static final int menu_help = 0x7f090014;
    @SuppressWarnings("ALL") public static final int menu_import_settings = 0x7f090017;
    @SuppressWarnings("ALL") public static final int menu_settings = 0x7f090013;
}
