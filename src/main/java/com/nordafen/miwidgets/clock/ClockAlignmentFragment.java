package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetPreferenceFragment;

public class ClockAlignmentFragment extends WidgetPreferenceFragment {
    @Override
    protected void loadPreferences() {
        addPreferences(R.xml.clock_prefs_alignment);
    }
}
