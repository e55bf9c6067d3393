/*
 * Singleton wrapper exposing string settings from the default SharedPreferences; init must run
 * before getString, since preferences stays null until then.
 */
package com.melvimex.ggwin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, read from its default SharedPreferences.
 */
public class ConfigRegistry {

    private static final ConfigRegistry instance = new ConfigRegistry();

    private SharedPreferences preferences;

    public static ConfigRegistry getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defValue) {
        // Reads the live preferences, so values committed later are returned without another init.
        return preferences.getString(key, defValue);
    }
}
