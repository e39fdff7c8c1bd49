/*
 * Builds a non-persistent checkbox list from the style ids and keeps at most one box checked, like
 * radio buttons. On a click it writes the choice through widgetHost, then checks only the clicked
 * entry.
 */
package com.nordafen.miwidgets.clock;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

/**
 * One entry per style id; choosing one makes it the widget's style.
 */
public class ClockWidgetSettingsFragmentStyle extends WidgetSettingsFragment
{
    @Override
    protected void createPreferences()
    {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
        int[] ids = ClockWidget.getInstance(getContext()).getStyleIds();
        for (int i = 0; i < ids.length; i++)
        {
            final int styleId = ids[i];
            CheckBoxPreference p = new CheckBoxPreference(getPreferenceManager().getContext());
            p.setPersistent(false);
            // Titles come from R.array.styleNames by position, so the array needs an entry for
            // each id, in the same order as getStyleIds.
            p.setTitle(getResources().getStringArray(R.array.styleNames)[i]);
            p.setChecked(widgetHost.getStyleId() == styleId);
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    widgetHost.setStyle(styleId).commit();
                    PreferenceScreen s = getPreferenceScreen();
                    // The loop also checks the clicked entry again, so tapping the current style a
                    // second time leaves it checked. The cast holds because this screen holds only
                    // CheckBoxPreference entries.
                    for (int j = 0; j < s.getPreferenceCount(); j++)
                        ((CheckBoxPreference) s.getPreference(j)).setChecked(s.getPreference(j) == preference);
                    return true;
                }
            });
            screen.addPreference(p);
        }
        setPreferenceScreen(screen);
    }
}
