/*
 * Fills the background settings page from a single XML preference resource, with no listeners or
 * preferences added in code.
 */
package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

public class ClockWidgetSettingsFragmentBackground extends WidgetSettingsFragment
{
    @Override
    protected void createPreferences()
    {
        addPreferencesFromResource(R.xml.clock_prefs_background);
    }
}
