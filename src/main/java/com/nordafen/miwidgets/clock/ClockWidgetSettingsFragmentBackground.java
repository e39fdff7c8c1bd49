package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.round.R;

/**
 * Static page built entirely from clock_prefs_background, with no listener.
 */
public class ClockWidgetSettingsFragmentBackground extends com.nordafen.miwidgets.widgets.WidgetSettingsFragment
{
    @Override
    protected void createPreferences()
    {
        addPreferencesFromResource(R.xml.clock_prefs_background);
    }
}
