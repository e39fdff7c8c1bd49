/*
 * Passes a type name up to WidgetDescriptor and adds nothing of its own.
 */
package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.widgets.WidgetDescriptor;

public class ClockWidgetDescriptor extends WidgetDescriptor {

    public ClockWidgetDescriptor(String type) {
        super(type);
    }
}
