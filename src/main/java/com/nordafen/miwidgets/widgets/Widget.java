/*
 * Groups one widget kind's styles by integer style id in a SparseArray that subclasses fill;
 * getStyles returns that same array, not a copy.
 */
package com.nordafen.miwidgets.widgets;

import android.util.SparseArray;

/**
 * A widget kind and the styles it offers.
 */
public abstract class Widget {

    public enum Type { CLOCK }

    protected final SparseArray<PreferenceFilter> styles = new SparseArray<PreferenceFilter>();

    /**
     * Every style of this kind, by style id.
     */
    public SparseArray<PreferenceFilter> getStyles() {
        return styles;
    }

    /**
     * The style ids offered for new settings; the first is the default.
     */
    public abstract int[] getStyleIds();
}
