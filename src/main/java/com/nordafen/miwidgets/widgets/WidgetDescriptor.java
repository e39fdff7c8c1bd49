/*
 * Wraps the settings-type string that WidgetHost appends to a file name.
 */
package com.nordafen.miwidgets.widgets;

/**
 * Names one settings file of a widget: type null is the widget's own, "edit" the working copy.
 */
public class WidgetDescriptor {

    public final String type;

    public WidgetDescriptor(String type) {
        this.type = type;
    }
}
