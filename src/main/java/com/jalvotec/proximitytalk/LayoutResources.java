/*
 * Holds five int identifiers as public static final constants; name order and value order agree,
 * running 0x7f030000 to 0x7f030004.
 */
package com.jalvotec.proximitytalk;

public final class LayoutResources {

    @SuppressWarnings("ALL") public static final int about = 0x7f030000;
    @SuppressWarnings("ALL") public static final int app_rating = 0x7f030001;
    @SuppressWarnings("ALL") public static final int black = 0x7f030002;
    @SuppressWarnings("ALL") public static final int locked = 0x7f030003;
    @SuppressWarnings("ALL") public static final int proximity_talk = 0x7f030004;
}
