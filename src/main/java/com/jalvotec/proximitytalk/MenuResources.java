/*
 * Holds two int constants, 0x7f080000 and 0x7f080001, one per name.
 */
package com.jalvotec.proximitytalk;

public final class MenuResources {

    @SuppressWarnings("ALL") public static final int menu = 0x7f080000;
    @SuppressWarnings("ALL") public static final int menu_settings = 0x7f080001;
}
