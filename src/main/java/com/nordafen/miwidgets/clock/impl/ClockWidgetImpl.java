/*
 * Serves as both the widget provider and the renderer. updateWidget turns the widget's reported
 * size into a bitmap size. draw paints the background circle, the arcs and up to ten text elements
 * around the origin, and elementText builds each text through the pattern methods of
 * ClockWidgetSettings. Elements 1-10 with arc 11 form the first set, and 16-25 with arc 26 the
 * second.
 */
package com.nordafen.miwidgets.clock.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.nordafen.miwidgets.clock.ClockWidget;
import com.nordafen.miwidgets.clock.ClockWidgetSettings;
import com.nordafen.miwidgets.clock.ClockWidgetSettingsActivity;
import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.PreferenceFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The home-screen widget: draws the round clock from the widget's settings and redraws it as time
 * passes. The widget, the settings preview and the text samples share draw and elementText.
 */
public class ClockWidgetImpl extends AppWidgetProvider {

    // Own patterns of the elements whose pattern FormatPatterns does not give (index 1-10).
    private static final String[] PATTERNS = {null, null, null, "H", "mm", "d", null, "MMM", "yyyy", null, "a"};
    // Base text size of each element, a share of the clock's diameter.
    private static final float[] SIZES = {0, 0.22f, 0.075f, 0.24f, 0.24f, 0.075f, 0.075f, 0.075f, 0.075f, 0.065f, 0.07f};
    // Feature bits of the second set (elements 16-26).
    private static final long SECOND_SET = 0x1FFC000L;
    /**
     * Caps the bitmap's longer side in pixels; updateWidget lowers the density scale to stay
     * within it.
     */
    private static final int MAX_SIDE = 512;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) ClockWidget.updateWidget(context, id);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) new ClockWidgetSettings(context, id, null).clearSettings();
    }

    /**
     * Redraws every widget on each minute and on a change of the time or the time zone.
     */
    public static void initialize(Context context) {
        // Registration in code is needed because ACTION_TIME_TICK reaches only receivers
        // registered at runtime. The application context keeps the receiver beyond any activity,
        // and every call adds one more receiver.
        BroadcastReceiver timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ClockWidget.updateWidgets(context);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.getApplicationContext().registerReceiver(timeReceiver, filter);
    }

    public static void updateWidget(Context context, AppWidgetManager manager, ClockWidgetSettings settings) {
        int id = settings.widgetId;
        Bundle options = manager.getAppWidgetOptions(id);
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // Sizes are in dp and can be 0 before the launcher reports them; 200 x 200 dp is then
        // assumed.
        if (width == 0 || height == 0) width = height = 200;
        float scale = context.getResources().getDisplayMetrics().density;
        // Example: 250 x 110 dp at density 3.0 gives min(3.0, 512 / 250 = 2.048), so the bitmap is
        // 512 x 225 pixels.
        scale = Math.min(scale, (float) MAX_SIDE / Math.max(width, height));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
        views.setImageViewBitmap(R.id.clock, draw(settings, Calendar.getInstance(),
                Math.round(width * scale), Math.round(height * scale)));
        Intent intent = settings.isOnClickEnabled() ? new Intent(AlarmClock.ACTION_SHOW_ALARMS)
                : new Intent(context, ClockWidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Using the widget id as the request code keeps one PendingIntent per widget, since
        // intents that differ only in extras would match; FLAG_UPDATE_CURRENT refreshes the
        // extras.
        views.setOnClickPendingIntent(R.id.clock, PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(id, views);
    }

    /**
     * The clock for the settings and the time, placed in a width x height picture by the
     * "alignment" setting. From 06:00 to 17:59 the second set replaces the first where the style
     * has it.
     */
    public static Bitmap draw(ClockWidgetSettings settings, Calendar time, int width, int height) {
        PreferenceFilter style = settings.getCurrentStyle();
        SharedPreferences prefs = settings.getPreferences();
        long flags = prefs.getLong("flags", style.flags);
        // A barrel style widens the circle by 1 + barrelFactor, so d is the largest diameter whose
        // stretched width still fits. Width 512, height 225 and factor 0.5 give d 225 and a shape
        // 337.5 wide.
        float barrel = style.hasFlag(ClockWidget.BARREL) ? 1 + prefs.getFloat("barrelFactor", 0f) : 1;
        float d = Math.min(width / barrel, height);
        String alignment = prefs.getString("alignment", "center");
        float x = "left".equals(alignment) ? 0 : "right".equals(alignment) ? width - d * barrel : (width - d * barrel) / 2;
        float y = "top".equals(alignment) ? 0 : "bottom".equals(alignment) ? height - d : (height - d) / 2;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Puts the origin at the circle's centre and then stretches x by barrel, so every later
        // shape and text is drawn around (0, 0) and widened the same way.
        canvas.translate(x + d * barrel / 2, y + d / 2);
        canvas.scale(barrel, 1);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(settings.getColor(0, style, false));
        canvas.drawCircle(0, 0, d / 2, background);

        int hour = time.get(Calendar.HOUR_OF_DAY);
        // Hours 6 to 17 pick the second set, but only for styles with a second-set feature bit: at
        // 17:30, element 3 becomes 18 and the arcs become element 26.
        int offset = (style.features & SECOND_SET) != 0 && hour >= 6 && hour < 18 ? 15 : 0;
        int arc = 11 + offset;
        if (isShown(settings, style, flags, arc)) drawArcs(canvas, settings, style, flags, arc, d, time);

        String[] texts = new String[11];
        Paint[] paints = new Paint[11];
        // texts and paints use the base number 1-10 for either set, so the layout code below
        // serves both. Element 9 shows the next alarm and is left out when none is set.
        for (int n = 1; n <= 10; n++) {
            int index = n + offset;
            Calendar at = n == 9 ? nextAlarm(settings.context) : time;
            if (!isShown(settings, style, flags, index) || at == null) continue;
            texts[n] = elementText(settings, index, null, at);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(settings.getColor(index, style, false));
            paint.setTypeface(Typeface.create(settings.getFont(index, style, false), settings.getTextStyle(index, style, false)));
            // Example: d 225 and element 3 at scale 1 give a text size of 54 pixels.
            paint.setTextSize(d * SIZES[n] * settings.getScale(index, style, false));
            paints[n] = paint;
        }

        // Hours above minutes: each shifted off the centre by the overlaps (0.5 stacks them straight).
        float horizontal = prefs.getFloat("horizontalOverlap", 0.25f);
        float vertical = prefs.getFloat("verticalOverlap", 0.25f);
        // With both overlaps at 0.25 and a cap height of 70 pixels, the hours end a quarter of
        // their width right of centre on baseline 8.75. The minutes start a quarter of their width
        // left of centre on baseline 61.25.
        if (texts[3] != null) {
            paints[3].setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(texts[3], horizontal * paints[3].measureText(texts[3]),
                    vertical * capHeight(paints[3]) / 2, paints[3]);
        }
        if (texts[4] != null) {
            paints[4].setTextAlign(Paint.Align.LEFT);
            canvas.drawText(texts[4], -horizontal * paints[4].measureText(texts[4]),
                    capHeight(paints[4]) * (1 - vertical / 2), paints[4]);
        }

        // Swapping needs both the style's flag and the user's choice; it moves the day of month
        // (5) to the top row and the weekday (6) into the row with 7 and 8.
        boolean swap = style.hasFlag(ClockWidget.SWAP_DAY_AND_DAY_OF_WEEK) && prefs.getBoolean("swapDayAndDayOfWeek", false);
        float gap = d * 0.02f;
        float step = d * 0.085f;
        // Time and AM/PM sit on the centre line and one element 0.22 d above it. Up to three rows
        // start 0.21 d below, and a row moves down by step only if the row above drew text; with d
        // 225, gap is 4.5, step 19.125 and the first row sits at 47.25.
        drawRow(canvas, settings, texts, paints, 0, gap, 1, 10);
        drawRow(canvas, settings, texts, paints, -d * 0.22f, gap, swap ? 5 : 6);
        float below = d * 0.21f;
        if (drawRow(canvas, settings, texts, paints, below, gap, 2)) below += step;
        if (drawRow(canvas, settings, texts, paints, below, gap, swap ? 6 : 5, 7, 8)) below += step;
        drawRow(canvas, settings, texts, paints, below, gap, 9);
        return bitmap;
    }

    /**
     * The text of element index (1-10 or 16-25) at the given time: in format when not null, else
     * in the element's own or the user's pattern.
     */
    public static String elementText(ClockWidgetSettings settings, int index, String format, Calendar time) {
        PreferenceFilter style = settings.getCurrentStyle();
        Locale locale = settings.context.getResources().getConfiguration().locale;
        // Second-set indices map to their base number, such as 18 to 3, so PATTERNS and the
        // fallbacks serve both sets.
        int n = index > 15 ? index - 15 : index;
        // An empty pattern falls back by element: time for 1 and 9, date for 2, weekday for 6, and
        // PATTERNS[n] for the rest.
        String pattern = format != null ? format : settings.getTextFormat(index, style, false);
        if (!TextUtils.isEmpty(pattern)) pattern = settings.formatWithPattern(pattern, style, false);
        else if (n == 1 || n == 9) pattern = settings.formatTime(style, false);
        else if (n == 2) pattern = settings.formatDate(style, false);
        else if (n == 6) pattern = settings.formatWeekday(style, false);
        else pattern = settings.formatWithPattern(PATTERNS[n], style, false);
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
        // Uses the Calendar's own zone, so an alarm time prints in the zone it was built in.
        dateFormat.setTimeZone(time.getTimeZone());
        String text = dateFormat.format(time.getTime());
        // alternateAmPm keeps only the first letter, lowercased: "PM" becomes "p".
        if (n == 10 && !text.isEmpty() && settings.getPreferences().getBoolean("alternateAmPm", false))
            text = text.substring(0, 1).toLowerCase(locale);
        return text;
    }

    /**
     * The time of the next alarm clock, or null when none is set.
     */
    public static Calendar nextAlarm(Context context) {
        AlarmManager.AlarmClockInfo info = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
        if (info == null) return null;
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(info.getTriggerTime());
        return time;
    }

    private static boolean isShown(ClockWidgetSettings settings, PreferenceFilter style, long flags, int index) {
        // Maps an element to its bit: 3 gives 1 << 2, 11 gives 1 << 10, 18 gives 1 << 16 and 26
        // gives 1 << 24. The bit must be both a style feature and set in the user flags.
        long bit = 1L << (index <= 11 ? index - 1 : index - 2);
        return settings.isFeatureEnabled(style, bit, false) && (flags & bit) != 0;
    }

    /**
     * A thin outer ring in the arc colour, then the minutes and the hours arcs, each over a full
     * circle track; the arc scale sets the thickness.
     */
    private static void drawArcs(Canvas canvas, ClockWidgetSettings settings, PreferenceFilter style, long flags,
                                 int arc, float d, Calendar time) {
        // With d 225 at scale 1 the ring is 6.75. The outer ring, 2.25 wide at radius 111.375,
        // ends on the circle's edge; the minutes arc runs at radius 106.425 and the hours arc at
        // 96.975.
        float ring = d * 0.03f * settings.getScale(arc, style, false);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring / 3);
        paint.setColor(settings.getColor(arc, style, false));
        canvas.drawCircle(0, 0, d / 2 - ring / 6, paint);
        paint.setStrokeWidth(ring);
        // Bit 11, or bit 25 for the second set, turns on the full tracks in colour arc + 1. The
        // next two bits turn on the minutes and hours arcs, in colours arc + 2 and arc + 3.
        long full = arc == 11 ? 2048L : 33554432L;
        // Sweeps go clockwise from 12 o'clock (-90 degrees): 15 minutes give 90 degrees. HOUR runs
        // 0-11, so 3 o'clock gives 90 degrees and 12 o'clock an empty arc.
        float[] sweeps = {360f * time.get(Calendar.MINUTE) / 60, 360f * time.get(Calendar.HOUR) / 12};
        for (int k = 0; k < 2; k++) {
            float r = d / 2 - ring * (0.9f + 1.4f * k);
            if ((flags & full) != 0) {
                paint.setColor(settings.getColor(arc + 1, style, false));
                canvas.drawCircle(0, 0, r, paint);
            }
            if ((flags & (full << (k + 1))) != 0) {
                paint.setColor(settings.getColor(arc + 2 + k, style, false));
                canvas.drawArc(new RectF(-r, -r, r, r), -90, sweeps[k], false, paint);
            }
        }
    }

    /**
     * The texts of the given elements side by side, centred on the line at y; the next alarm
     * (element 9) comes after its icon. False when none of them has a text.
     */
    private static boolean drawRow(Canvas canvas, ClockWidgetSettings settings, String[] texts, Paint[] paints,
                                   float y, float gap, int... elements) {
        // Starting at -gap makes n texts add n - 1 gaps, and with no text the total stays at -gap,
        // which gives the false result. Widths 40 and 20 with gap 4.5 give a total of 64.5, so x
        // starts at -32.25.
        float total = -gap;
        for (int n : elements) {
            if (texts[n] == null) continue;
            total += gap + paints[n].measureText(texts[n]);
            // The icon counts as a square of the text size times the icon scale, plus its own gap.
            if (n == 9) total += gap + paints[n].getTextSize() * settings.getNextAlarmIconScale();
        }
        float x = -total / 2;
        for (int n : elements) {
            if (texts[n] == null) continue;
            Paint paint = paints[n];
            if (n == 9) {
                float size = paint.getTextSize() * settings.getNextAlarmIconScale();
                drawAlarmIcon(canvas, paint, x + size / 2, y, size, settings.getNextAlarmIconWeight());
                x += size + gap;
            }
            paint.setTextAlign(Paint.Align.LEFT);
            // A baseline half a cap height below y centres the capitals on the row line.
            canvas.drawText(texts[n], x, y + capHeight(paint) / 2, paint);
            x += paint.measureText(texts[n]) + gap;
        }
        return total >= 0;
    }

    private static float capHeight(Paint paint) {
        return paint.getTextSize() * 0.7f;
    }

    /**
     * A small alarm clock: a dial with two hands and two bells.
     */
    private static void drawAlarmIcon(Canvas canvas, Paint text, float cx, float cy, float size, float weight) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(text.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size * 0.1f * weight);
        // r is 0.36 of size; the hands point to 12 and 3, and the bells are short diagonal strokes
        // above the dial on the left and right.
        float r = size * 0.36f;
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawLine(cx, cy, cx, cy - r * 0.6f, paint);
        canvas.drawLine(cx, cy, cx + r * 0.45f, cy, paint);
        canvas.drawLine(cx - r * 1.2f, cy - r * 0.6f, cx - r * 0.6f, cy - r * 1.2f, paint);
        canvas.drawLine(cx + r * 1.2f, cy - r * 0.6f, cx + r * 0.6f, cy - r * 1.2f, paint);
    }
}
