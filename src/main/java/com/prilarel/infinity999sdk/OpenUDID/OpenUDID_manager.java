/*
 * sync loads the id from private SharedPreferences or, on the first run, makes one and commits it.
 * A static field caches the id, so getOpenUDID returns null until sync has run in this process.
 */
package com.prilarel.infinity999sdk.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * One random 16-character id per install, made on the first sync and kept in SharedPreferences.
 */
public class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String OpenUDID = null;

    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_KEY, null);
        if (stored == null) {
            // %016x zero-pads to 16 hex digits, so 255 becomes 00000000000000ff, and a negative
            // long prints its 64-bit pattern.
            stored = String.format("%016x", new SecureRandom().nextLong());
            prefs.edit().putString(PREF_KEY, stored).commit();
        }
        OpenUDID = stored;
    }

    public static boolean isInitialized() {
        return OpenUDID != null;
    }

    public static String getOpenUDID() {
        return OpenUDID;
    }
}
