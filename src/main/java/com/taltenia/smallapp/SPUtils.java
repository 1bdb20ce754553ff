/*
 * Opens the app's private preferences file, named by PREFS_NAME, so every instance reads and
 * writes the same file.
 */
package com.taltenia.smallapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences, opened once on the application context.
 */
public class SPUtils {
    private static final String PREFS_NAME = "smallapp";
    private final SharedPreferences preferences;

    public SPUtils(Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
