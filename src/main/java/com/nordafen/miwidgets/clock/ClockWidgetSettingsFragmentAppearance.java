package com.nordafen.miwidgets.clock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.PreferenceFilter;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Appearance settings page. It listens for "styleId" changes and shows or hides the preferences
 * that only some styles support.
 */
public class ClockWidgetSettingsFragmentAppearance extends WidgetSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // Preferences taken off the screen because the current style does not support them
    private Map<String, Preference> preferenceCache = new HashMap<>();

    // Shows or hides a preference depending on whether the style has the given flag
    private void updatePreference(PreferenceScreen screen, PreferenceFilter f, String key, long flags, Object defaultValue)
    {
        // Each key is kept in exactly one place: on the screen or in preferenceCache. A key found
        // in neither place is left alone.
        Preference p = screen.findPreference(key);
        boolean cached = false;
        if (p == null)
        {
            // Taken out of the cache so a preference that goes back on screen is not held twice.
            // If it stays hidden, the code below puts it back in the cache.
            p = preferenceCache.remove(key);
            cached = true;
        }
        if (p != null)
        {
            if (f.hasFlag(flags))
            {
                // The default value is set only when the preference is shown.
                p.setDefaultValue(defaultValue);
                if (cached)
                    screen.addPreference(p);
            }
            else
            {
                if (!cached)
                    screen.removePreference(p);
                preferenceCache.put(key, p);
            }
        }
    }

    /**
     * Shows each preference only where the style has its flag. The overlaps' flags are 1L << 29
     * and 1L << 30.
     */
    private void updatePreferences(PreferenceScreen screen, PreferenceFilter f)
    {
        updatePreference(screen, f, "alternateAmPm", ClockWidget.ALTERNATE_AM_PM, null);
        updatePreference(screen, f, "swapDayAndDayOfWeek", ClockWidget.SWAP_DAY_AND_DAY_OF_WEEK, null);
        updatePreference(screen, f, "horizontalOverlap", 536870912L, 0.25f);
        updatePreference(screen, f, "verticalOverlap", 1073741824L, 0.25f);
    }

    @Override
    protected void createPreferences()
    {
        addPreferencesFromResource(R.xml.clock_prefs_appearance);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences widgetSettings, String key)
    {
        // Only a style change alters which flags the filter reports.
        if ("styleId".equals(key))
            updatePreferences(getPreferenceScreen(), widgetHost.getPreferenceFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Registering and the first visibility pass only happen once a view exists. The matching
        // unregister is in onDestroyView().
        if (view != null)
        {
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // The style may have changed while this page was not listening, so visibility is
            // applied again here.
            updatePreferences(getPreferenceScreen(), widgetHost.getPreferenceFilter());
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Unregistered before delegating, matching the register in onCreateView.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }
}
