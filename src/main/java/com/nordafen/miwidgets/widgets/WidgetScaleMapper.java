/*
 * Converts between a 0..1 slider position and a value on a logarithmic scale, and each method
 * undoes the other.
 */
package com.nordafen.miwidgets.widgets;

/**
 * Maps a slider position (0..1) onto a value in min..max logarithmically, so that a range such as
 * 0.25..4 has 1.0 half-way.
 */
public class WidgetScaleMapper {

    public float toValue(float position, float min, float max) {
        // Example: 0.25 * (4 / 0.25)^0.5 = 0.25 * 4 = 1.
        return (float) (min * Math.pow(max / min, position));
    }

    public float toPosition(float value, float min, float max) {
        return (float) (Math.log(value / min) / Math.log(max / min));
    }
}
