/*
 * Holds the clock's style table and the static helpers for placed widgets. The lazily built single
 * instance fills styles with PreferenceFilter entries, each made from feature and flag bit masks
 * and a 30-entry default colour table. The static methods list the placed widgets and redraw them
 * through ClockWidgetImpl. They also tell a first install or an update apart from a stored version
 * code, and move version 1 bits and text styles into the current layout.
 */
package com.nordafen.miwidgets.clock;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.nordafen.common.PreferenceStore;
import com.nordafen.miwidgets.clock.impl.ClockWidgetImpl;
import com.nordafen.miwidgets.widgets.PreferenceFilter;
import com.nordafen.miwidgets.widgets.Widget;

/**
 * The clock widget kind: its styles, and the app-wide helpers around the placed widgets.
 */
public class ClockWidget extends Widget {

    private static ClockWidget instance;

    // Feature and flag bits: element N is 1 << (N - 1) for 1-11 and 1 << (N - 2) for 16-26.
    private static final long ROUND_ELEMENTS = 1L | 2L | 32L | 256L | 512L | 1024L;
    private static final long DAY_NIGHT_ELEMENTS = 4L | 8L | 16L | 32L | 64L | 1024L;
    /**
     * The same elements in the second set: shifting by 14 moves element 3 (bit 2) to bit 16, which
     * is element 18.
     */
    private static final long DAY_SET = DAY_NIGHT_ELEMENTS << 14;
    /**
     * ClockWidgetImpl.drawArcs reads bits 11-13 as the full track, the minutes arc and the hours
     * arc of the first set; DAY_ARCS holds the same for the second set.
     */
    private static final long ARCS = 2048L | 4096L | 8192L;
    private static final long DAY_ARCS = ARCS << 14;
    public static final long PADDED = 1L << 28;
    public static final long BARREL = 1L << 28;
    private static final long OVERLAPS = (1L << 29) | (1L << 30);
    public static final long ALTERNATE_AM_PM = 1L << 32;
    public static final long SWAP_DAY_AND_DAY_OF_WEEK = 1L << 38;

    /**
     * Of these four styles, only 102 carries bits 14-24, the second set, so only it switches sets
     * by time of day in ClockWidgetImpl.draw.
     */
    private ClockWidget() {
        // ROUND_ELEMENTS & 0x3FFL keeps elements 1, 2, 6, 9 and 10 and drops element 11 (bit 10).
        styles.put(101, new PreferenceFilter(ROUND_ELEMENTS,
                ROUND_ELEMENTS | ARCS | BARREL | ALTERNATE_AM_PM,
                2L | 32L | 256L | 512L | ARCS,
                ROUND_ELEMENTS, ROUND_ELEMENTS & 0x3FFL,
                colors(0xDD101418, 0xFFFFFFFF, 0xFFB0BEC5, 0xFFFFB74D, 0xFF4FC3F7)));
        styles.put(102, new PreferenceFilter(DAY_NIGHT_ELEMENTS | DAY_SET | PADDED,
                DAY_NIGHT_ELEMENTS | DAY_SET | ARCS | DAY_ARCS | BARREL | OVERLAPS | SWAP_DAY_AND_DAY_OF_WEEK,
                16L | 32L | 64L | ARCS | (16L << 14) | (32L << 14) | (64L << 14) | DAY_ARCS,
                DAY_NIGHT_ELEMENTS | DAY_SET, (DAY_NIGHT_ELEMENTS | DAY_SET) & ~(1024L | (1024L << 14)),
                colors(0xDD0D1B2A, 0xFFE3F2FD, 0xFF90CAF9, 0xFFFFE082, 0xFF64B5F6)));
        // The styles of version 1, kept for widgets upgraded from it.
        styles.put(1, new PreferenceFilter(0x7FFL, 0x7FFL | ARCS, 0x7FFL | ARCS, 0x7FFL, 0x3FFL,
                colors(0xFF000000, 0xFFFFFFFF, 0xFFBDBDBD, 0xFFFFFFFF, 0xFF9E9E9E)));
        styles.put(2, new PreferenceFilter(0x7FFL, 0x7FFL | ARCS, 0x7FFL | ARCS, 0x7FFL, 0x3FFL,
                colors(0xFFFFFFFF, 0xFF212121, 0xFF616161, 0xFF212121, 0xFF757575)));
    }

    /**
     * Default colours of elements 0-29: the background, the main texts (time, hours, minutes), the
     * other texts, the arcs and the second set, whose texts take the arc colour.
     */
    private static int[] colors(int background, int main, int other, int arc, int second) {
        // Slot 15 is never written and stays 0. For example, i = 3 puts main at 3 and arc at 18,
        // while i = 2 puts other at 2 and second at 17.
        int[] values = new int[30];
        values[0] = background;
        for (int i = 1; i <= 10; i++) {
            values[i] = (i == 1 || i == 3 || i == 4) ? main : other;
            values[i + 15] = (i == 1 || i == 3 || i == 4) ? arc : second;
        }
        values[11] = values[14] = values[26] = values[29] = arc;
        // The mask keeps the RGB part and clears every alpha bit except 0x40: 0xFFB0BEC5 becomes
        // 0x40B0BEC5, the fainter colour that drawArcs uses for the track (arc + 1).
        values[12] = values[27] = other & 0x40FFFFFF;
        values[13] = values[28] = second;
        return values;
    }

    public static synchronized ClockWidget getInstance(Context context) {
        // Synchronized so that two first calls at the same moment still build only one instance.
        if (instance == null) instance = new ClockWidget();
        return instance;
    }

    @Override
    public int[] getStyleIds() {
        return ClockIds.ids;
    }

    public static void updateWidget(Context context, int widgetId) {
        ClockWidgetImpl.updateWidget(context, AppWidgetManager.getInstance(context), new ClockWidgetSettings(context, widgetId, null));
    }

    public static void updateWidgets(Context context) {
        for (int id : getWidgetIds(context)) updateWidget(context, id);
    }

    public static int[] getWidgetIds(Context context) {
        // An empty array means no widget is placed, and updateWidgets then does nothing.
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ClockWidgetImpl.class));
    }

    /**
     * Compares the stored "appVersion" with the app's version code: onInstall when none is stored,
     * onUpdate when an older one is, else false.
     */
    public static boolean checkAppUpdate(Context context, PreferenceStore prefs, boolean onInstall, boolean onUpdate) {
        // -1 marks that no value is stored. A stored 3 against a current 5 returns onUpdate; an
        // equal or newer stored value, or a failed package lookup, returns false.
        int stored = prefs.getPreferences().getInt("appVersion", -1);
        if (stored == -1) return onInstall;
        try {
            int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return stored < current ? onUpdate : false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The battery optimisation settings, when an activity handles them and the app is not yet
     * exempt; else null.
     */
    public static Intent getWhitelistIntent(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power.isIgnoringBatteryOptimizations(context.getPackageName())) return null;
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Checking resolveActivity first means callers never get an intent with no handler, which
        // would throw ActivityNotFoundException when started.
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /**
     * Version 1 knew elements 1-11 only: bits 0-10 come from it, the others from the style.
     */
    public static long convertFeatures(long features, long flags, long styleBits) {
        // Example: features 0x7 with styleBits 0x3805 gives 0x3807, where the low eleven bits come
        // from the old value and bit 11 up from the style.
        return (styleBits & ~0x7FFL) | (features & 0x7FFL);
    }

    public static long convertFlags(long features, long flags, long styleBits) {
        // Example: flags 0xFFF with styleBits 0x2000 gives 0x27FF, because bit 11 of the old flags
        // is dropped.
        return (styleBits & ~0x7FFL) | (flags & 0x7FFL);
    }

    public static int convertColorIndex(int index) {
        return index;
    }

    public static int convertFontIndex(int index) {
        return index;
    }

    /**
     * Version 1 kept two bits an element, from element 1 up: the Typeface style.
     */
    public static int convertTextStyle(int textFlags, int index) {
        // Example: textFlags 0b1101 gives 1 (Typeface.BOLD) for index 1 and 3
        // (Typeface.BOLD_ITALIC) for index 2.
        return (textFlags >> ((index - 1) * 2)) & 3;
    }
}
