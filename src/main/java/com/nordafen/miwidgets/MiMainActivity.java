/*
 * Sets the main_activity layout and shows the action bar's up arrow only when a subclass overrides
 * showsHomeUp to return true; without an action bar this step is skipped.
 */
package com.nordafen.miwidgets;

import android.os.Bundle;

import com.nordafen.miwidgets.clock.round.R;

/**
 * An activity whose content goes into the container @id/content.
 */
public class MiMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showsHomeUp());
        }
    }

    protected boolean showsHomeUp() {
        return false;
    }
}
