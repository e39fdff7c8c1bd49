/*
 * Reads the widget id from the launching intent and hosts a ClockWidgetSettingsFragment, passing
 * the id in its arguments under the same key.
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.miwidgets.clock.round.R;

/**
 * The settings of one clock widget: the launcher's configure step for a new widget, and the editor
 * that the main screen opens. The result stays RESULT_CANCELED until the settings are saved.
 */
public class ClockWidgetSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Set before anything else, so an early exit reports cancelled and the launcher drops the
        // widget it asked to configure; the id extra tells it which widget that is.
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        setContentView(R.layout.main_activity);
        // After a recreation the fragment manager restores the fragment by itself, and adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            ClockWidgetSettingsFragment fragment = new ClockWidgetSettingsFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
    }
}
