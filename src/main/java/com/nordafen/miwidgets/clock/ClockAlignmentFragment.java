/*
 * Shows the clock alignment settings page, filling it from the clock_prefs_alignment preference
 * resource.
 */
package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

public class ClockAlignmentFragment extends WidgetSettingsFragment {
    @Override
    protected void createPreferences() {
        addPreferencesFromResource(R.xml.clock_prefs_alignment);
    }
}
