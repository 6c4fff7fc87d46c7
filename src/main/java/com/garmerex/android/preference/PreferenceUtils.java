/*
 * An empty final class with no members; nothing in it can be called.
 */
package com.garmerex.android.preference;

public final class PreferenceUtils {
}
