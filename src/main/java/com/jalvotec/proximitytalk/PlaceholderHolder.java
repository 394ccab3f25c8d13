/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalvotec.proximitytalk;

public final class PlaceholderHolder {
}
