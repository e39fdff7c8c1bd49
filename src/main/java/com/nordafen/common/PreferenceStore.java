/*
 * Opens the named preferences file in private mode once, when the object is built, and hands every
 * caller that same SharedPreferences object for reading and editing.
 */
package com.nordafen.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named preferences file of the app.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
