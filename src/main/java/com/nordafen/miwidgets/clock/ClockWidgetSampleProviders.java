/*
 * Builds SampleProvider objects that render through ClockWidgetImpl.elementText, so a preference's
 * sample follows the same pattern rules as the widget.
 */
package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.impl.ClockWidgetImpl;
import com.nordafen.miwidgets.preferences.TextStylePreference;

import java.util.Calendar;

/**
 * Sample texts for the text style preferences, from the same code as the drawing.
 */
public final class ClockWidgetSampleProviders {

    private ClockWidgetSampleProviders() {
    }

    /**
     * The element's text now (the next alarm's time for the next alarm, when one is set).
     */
    public static TextStylePreference.SampleProvider forElement(final ClockWidgetSettings settings, final int index) {
        return new TextStylePreference.SampleProvider() {
            @Override
            public String getSample(String format) {
                // index % 15 == 9 picks element 9 and its second-set twin 24; when no alarm is
                // set, the sample uses the current time.
                Calendar alarm = index % 15 == 9 ? ClockWidgetImpl.nextAlarm(settings.context) : null;
                // A null format becomes an empty one, which elementText treats as no pattern, so
                // it falls back to the element's default rather than the stored user pattern.
                return ClockWidgetImpl.elementText(settings, index, format == null ? "" : format, alarm != null ? alarm : Calendar.getInstance());
            }
        };
    }
}
