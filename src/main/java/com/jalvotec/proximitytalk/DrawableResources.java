/*
 * Holds eight int identifiers as public static final constants, readable without an instance;
 * their values run 0x7f020000 to 0x7f020007 in the same order as the names.
 */
package com.jalvotec.proximitytalk;

public final class DrawableResources {

    /**
     * Each field carries its own SuppressWarnings, so removing one affects only that field.
     */
    @SuppressWarnings("ALL") public static final int ic_launcher = 0x7f020000;
    @SuppressWarnings("ALL") public static final int ic_launcher_bw = 0x7f020001;

    @SuppressWarnings("ALL") public static final int ic_locked = 0x7f020002;
    @SuppressWarnings("ALL") public static final int ic_menu_about = 0x7f020003;
    @SuppressWarnings("ALL") public static final int ic_menu_export = 0x7f020004;
    @SuppressWarnings("ALL") public static final int ic_menu_help = 0x7f020005;
    @SuppressWarnings("ALL") public static final int ic_menu_import = 0x7f020006;
    @SuppressWarnings("ALL") public static final int ic_menu_settings = 0x7f020007;
}
