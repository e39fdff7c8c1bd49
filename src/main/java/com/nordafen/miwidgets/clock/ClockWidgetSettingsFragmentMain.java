/*
 * Loads the main settings page from XML and wires its "whitelist" entry to launch the intent
 * returned by ClockWidget.getWhitelistIntent, hiding the entry when no intent is available.
 */
package com.nordafen.miwidgets.clock;

import android.content.Intent;
import android.support.v7.preference.Preference;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

public class ClockWidgetSettingsFragmentMain extends WidgetSettingsFragment
{
    @Override
    protected void createPreferences()
    {
        addPreferencesFromResource(R.xml.clock_prefs_main);

        // The entry may be absent from the resource, in which case nothing is wired.
        Preference launchWhiteListButton = findPreference("whitelist");
        if (launchWhiteListButton != null)
        {
            Intent launchIntent = ClockWidget.getWhitelistIntent(getContext());
            if (launchIntent != null)
            {
                launchWhiteListButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference pref)
                    {
                        // Any failure to start the activity is swallowed, and the click still
                        // counts as handled.
                        try
                        {
                            getContext().startActivity(launchIntent);
                        }
                        catch (Throwable t)
                        {
                        }
                        return true;
                    }
                });
            }
            else
                launchWhiteListButton.setVisible(false);
        }
    }
}
