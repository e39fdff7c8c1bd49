/*
 * Sizes its image once, at construction, from the display width. Each call to update then draws a
 * fresh bitmap at the current time through ClockWidgetImpl.draw, so changed settings show only
 * after update runs.
 */
package com.nordafen.miwidgets.clock;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordafen.miwidgets.clock.impl.ClockWidgetImpl;
import com.nordafen.miwidgets.widgets.WidgetPreview;

import java.util.Calendar;

/**
 * The clock as the widget draws it, in a square ImageView added to the list.
 */
public class ClockWidgetPreview extends WidgetPreview {

    private final ClockWidgetSettings settings;
    private final ImageView image;
    private final int size;

    /**
     * @param index   the image's place in the list (-1 appends)
     * @param percent the image's side as a percentage of the display's width
     */
    public ClockWidgetPreview(ClockWidgetSettings settings, ViewGroup list, int index, int percent) {
        this.settings = settings;
        // Integer arithmetic: a display 1080 pixels wide at 40 percent gives 432 pixels per side.
        this.size = list.getResources().getDisplayMetrics().widthPixels * percent / 100;
        this.image = new ImageView(list.getContext());
        list.addView(image, index, new ViewGroup.LayoutParams(size, size));
    }

    @Override
    public void update() {
        image.setImageBitmap(ClockWidgetImpl.draw(settings, Calendar.getInstance(), size, size));
    }
}
