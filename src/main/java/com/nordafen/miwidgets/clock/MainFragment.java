/*
 * Shows one button per placed clock widget, each opening ClockWidgetSettingsActivity for that
 * widget id, or a hint text when none is placed. The plain vertical LinearLayout is made in
 * onCreateView and refilled in every onResume, so widgets added or removed while the screen was
 * hidden show on return.
 */
package com.nordafen.miwidgets.clock;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordafen.miwidgets.clock.round.R;

/**
 * The main screen: the placed clock widgets, each opening its settings, or how to add one.
 */
public class MainFragment extends Fragment {

    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 that is 32 pixels on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the views from the last pass first; without this, each resume would add another
        // full set of buttons.
        list.removeAllViews();
        int[] ids = ClockWidget.getWidgetIds(getContext());
        if (ids.length == 0) {
            TextView text = new TextView(getContext());
            text.setText(R.string.noWidgets);
            list.addView(text);
        }
        for (final int id : ids) {
            Button button = new Button(getContext());
            button.setText(getString(R.string.widgetEntry, id));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), ClockWidgetSettingsActivity.class)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
                }
            });
            list.addView(button);
        }
    }
}
