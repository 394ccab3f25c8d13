/*
 * Holds two int constants, 0x7f040000 and 0x7f040001, each annotated individually.
 */
package com.jalvotec.proximitytalk;

public final class XmlResources {

    @SuppressWarnings("ALL") public static final int device_admin = 0x7f040000;
    @SuppressWarnings("ALL") public static final int preferences = 0x7f040001;
}
