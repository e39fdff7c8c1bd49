/*
 * Builds SimpleDateFormat patterns for the clock texts. It gives fixed hour-and-minute patterns,
 * locale-best date and weekday patterns from android.text.format.DateFormat, and rewrites user
 * patterns to follow the 24-hour and padding choices.
 */
package com.nordafen.miwidgets.clock.impl.format;

import android.text.format.DateFormat;

import java.util.Locale;

/**
 * The date patterns of the clock's texts, for java.text.SimpleDateFormat.
 */
public final class FormatPatterns {

    private FormatPatterns() {
    }

    /**
     * Hours and minutes; AM/PM is an element of its own, so the 12-hour pattern has no "a".
     */
    public static String timeFormat(boolean use24, boolean padded, Locale locale) {
        // Example: 12-hour unpadded gives "h:mm", and 24-hour padded gives "HH:mm".
        return (use24 ? (padded ? "HH" : "H") : (padded ? "hh" : "h")) + ":mm";
    }

    public static String dateFormat(boolean use24, boolean padded, Locale locale) {
        // Asks for the locale's best order of day and short month; the "dd" skeleton requests a
        // two-digit day.
        return DateFormat.getBestDateTimePattern(locale, padded ? "ddMMM" : "dMMM");
    }

    /**
     * The locale's pattern, or "EEE" where it has the stand-alone "c" that SimpleDateFormat lacks.
     */
    public static String weekdayFormat(Locale locale) {
        String pattern = DateFormat.getBestDateTimePattern(locale, "EEE");
        return pattern.indexOf('c') < 0 ? pattern : "EEE";
    }

    /**
     * The user's pattern with its hour letters following the 24-hour choice (h/K to H, or H/k
     * to h); padded doubles a single hour letter. Quoted text stays as it is.
     */
    public static String format(String pattern, boolean use24, boolean padded, Locale locale) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // The quote itself is always copied because it is not an hour letter; two quotes in a
            // row toggle twice and leave the state unchanged.
            if (c == '\'') quoted = !quoted;
            if (quoted || "hHkK".indexOf(c) < 0) {
                out.append(c);
                continue;
            }
            // Example: "h:mm a" with use24 and padded becomes "HH:mm a", and "kk" without use24
            // becomes "hh". Runs are counted by the original letter, so "hH" is two runs.
            char hour = use24 ? (c == 'h' || c == 'K' ? 'H' : c) : (c == 'H' || c == 'k' ? 'h' : c);
            int run = 1;
            while (i + run < pattern.length() && pattern.charAt(i + run) == c) run++;
            i += run - 1;
            for (int n = (padded && run == 1) ? 2 : run; n > 0; n--) out.append(hour);
        }
        return out.toString();
    }
}
