/*
 * Describes one style as bit masks over element bits plus default colours. hasFeature and hasFlag
 * need every bit asked for, so asking for several bits at once means all of them.
 */
package com.nordafen.miwidgets.widgets;

/**
 * One style: which elements it has (features), which are shown (flags), which of those the user
 * may toggle, which elements take a common colour or font, and each element's default colour.
 */
public class PreferenceFilter {

    public final long features;
    public final long flags;
    public final long toggleableFlags;
    public final long colorMask;
    public final long fontMask;
    /**
     * Default colour of each element index 0-29.
     */
    public final int[] values;

    public PreferenceFilter(long features, long flags, long toggleableFlags, long colorMask, long fontMask, int[] values) {
        this.features = features;
        this.flags = flags;
        this.toggleableFlags = toggleableFlags;
        this.colorMask = colorMask;
        this.fontMask = fontMask;
        this.values = values;
    }

    /**
     * True when the style has all of the given feature bits.
     */
    public boolean hasFeature(long bits) {
        // E.g. features 0b1011: bits 0b0011 gives true, while bits 0b0110 gives false because bit
        // 2 is missing.
        return (features & bits) == bits;
    }

    /**
     * True when the style has all of the given flag bits.
     */
    public boolean hasFlag(long bits) {
        return (flags & bits) == bits;
    }

    public boolean isSet(long bits) {
        return bits != 0;
    }
}
