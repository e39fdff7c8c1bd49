package com.nordafen.miwidgets.widgets;

/**
 * A live picture of the widget on the settings screen.
 */
public abstract class WidgetPreview {

    /**
     * Draws the preview again from the current settings.
     */
    public abstract void update();
}
