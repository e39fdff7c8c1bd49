/*
 * Lets a settings page hand itself to the preferences that need its host or its value resolution.
 */
package com.nordafen.miwidgets.preferences;

import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

/**
 * A preference that needs the settings page it stands on.
 */
public interface FragmentAwarePreference {

    void setFragment(WidgetSettingsFragment fragment);
}
