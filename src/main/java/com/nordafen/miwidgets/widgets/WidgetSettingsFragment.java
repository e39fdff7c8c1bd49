/*
 * Base settings page that points its preference manager at the widget host's private preferences
 * file, lets the subclass add its preferences, then walks the preference tree so that every
 * FragmentAwarePreference holds this page. resolveValue is an overridable hook, and by default it
 * returns the stored value unchanged.
 */
package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

import com.nordafen.miwidgets.preferences.FragmentAwarePreference;

/**
 * Base of every settings page: its preferences live in the settings file of the parent screen's
 * widget host.
 */
public abstract class WidgetSettingsFragment extends PreferenceFragmentCompat {

    public WidgetHost widgetHost;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The parent is cast without a check, so any other parent type throws ClassCastException.
        widgetHost = ((BaseWidgetSettingsFragment) getParentFragment()).settings;
        // This must run before createPreferences so that the preferences added there read and
        // write this file.
        getPreferenceManager().setSharedPreferencesName(widgetHost.preferencesName);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        createPreferences();
        handOn(getPreferenceScreen());
    }

    private void handOn(PreferenceGroup group) {
        if (group == null) return;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof FragmentAwarePreference) ((FragmentAwarePreference) p).setFragment(this);
            // The recursion also reaches preferences nested in categories and sub-screens.
            if (p instanceof PreferenceGroup) handOn((PreferenceGroup) p);
        }
    }

    protected abstract void createPreferences();

    /**
     * The value a preference shows for key, given the stored one.
     */
    public Object resolveValue(String key, Object stored) {
        return stored;
    }
}
