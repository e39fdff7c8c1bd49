/*
 * Main clock widget screen. Before the base activity is created, it reads the
 * whitelist-notification flag, asks ClockWidget whether an app update is pending, stores the
 * current version number and refreshes all widgets. On start, it adds MainFragment if the content
 * container is empty, then shows each pending dialog once.
 */
package com.nordafen.miwidgets.clock;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.nordafen.common.PreferenceStore;
import com.nordafen.miwidgets.MiMainActivity;
import com.nordafen.miwidgets.clock.round.R;

public class ClockMainActivity extends MiMainActivity {

    private boolean whitelistPending = false;
    private boolean changelistPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferenceStore prefs = new PreferenceStore(this, "main");
        whitelistPending = prefs.getPreferences().getBoolean("showWhitelistNotification", true);
        changelistPending = ClockWidget.checkAppUpdate(this, prefs, false, true);
        prefs.getPreferences().edit().putInt("appVersion", 200076).apply();

        ClockWidget.updateWidgets(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        FragmentManager fm = getSupportFragmentManager();

        // An existing fragment, for example after recreation, is kept so that a second
        // MainFragment is never stacked on top of it.
        if (fm.findFragmentById(R.id.content) == null) {
            fm.beginTransaction().add(R.id.content, new MainFragment()).commit();
        }

        if (whitelistPending) {
            // The flag is cleared before showing, so a later onStart of this instance does not
            // offer the dialog again.
            whitelistPending = false;
            WhitelistDialog.showIfNeeded(this, fm);
        }

        if (changelistPending) {
            changelistPending = false;
            ChangelistDialog.showIfNeeded(this, fm);
        }
    }

    @Override
    protected boolean showsHomeUp() {
        return true;
    }

}
