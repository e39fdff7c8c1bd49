/*
 * Robolectric tests of the widget implementation. Canvas is shadowed so that every drawText string
 * is recorded, which lets drawing be checked as a list of texts in draw order. The tests cover
 * what a click on a placed widget starts, redraws on time broadcasts, removal of settings on
 * delete, the 12/24-hour format patterns, and which elements draw for a given style, hour and set
 * of flags. The helpers build a fresh ClockWidgetSettings on every call so that each read sees the
 * last commit.
 */
package com.nordafen.miwidgets.clock;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nordafen.miwidgets.clock.impl.ClockWidgetImpl;
import com.nordafen.miwidgets.clock.round.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static com.nordafen.miwidgets.clock.impl.format.FormatPatterns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockWidgetImplTest.Texts.class)
public class ClockWidgetImplTest {

    /** Keeps the texts that draw() writes. */
    @Implements(Canvas.class)
    public static class Texts extends ShadowLegacyCanvas {
        /**
         * Static because Robolectric creates one shadow per canvas; draws clears the list before
         * each draw.
         */
        static List<String> drawn = new ArrayList<String>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            // Nothing is painted, so only the text and the order of the calls are checked.
            drawn.add(text);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void placedWidgetShowsClockAndOpensAlarmsOrSettings() {
        int id = TestSupport.placeWidget();
        ImageView clock = (ImageView) TestSupport.launcher().getViewFor(id).findViewById(R.id.clock);
        assertNotNull(((BitmapDrawable) clock.getDrawable()).getBitmap());
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, click(id).getAction());
        prefs(id).putBoolean("clockOnClick", false).commit();
        // Redraws the widget so that its click action is rebuilt from the changed flag.
        ClockWidget.updateWidget(app, id);
        Intent settings = click(id);
        assertEquals(ClockWidgetSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void timeChangesRedrawEveryWidgetAndDeleteClearsSettings() {
        int[] ids = {TestSupport.placeWidget(), TestSupport.placeWidget()};
        for (String action : new String[]{Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Only TIME_CHANGED turns clockOnClick on, so each pass expects a different click
            // target from the one before. When the flag is on, the alarms intent carries no widget
            // id and reads as -1; otherwise the settings intent carries the id. This shows that
            // every broadcast redrew both widgets.
            boolean on = action.equals(Intent.ACTION_TIME_CHANGED);
            for (int id : ids) prefs(id).putBoolean("clockOnClick", on).commit();
            app.sendBroadcast(new Intent(action));
            TestSupport.idle();
            for (int id : ids) assertEquals(on ? -1 : id, click(id).getIntExtra(EXTRA_APPWIDGET_ID, -1));
        }
        new ClockWidgetImpl().onDeleted(app, new int[]{ids[0]});
        // Deleting one widget empties only that widget's own file.
        assertTrue(settings(ids[0]).getPreferences().getAll().isEmpty());
        assertFalse(settings(ids[1]).getPreferences().getAll().isEmpty());
    }

    @Test
    public void formatPatternsFollowThe24HourChoice() {
        Locale us = Locale.US;
        // The first argument chooses 24-hour letters and the second chooses padding; for example,
        // (false, true) gives hh:mm.
        assertEquals("H:mm HH:mm h:mm hh:mm", timeFormat(true, false, us) + " " + timeFormat(true, true, us)
                + " " + timeFormat(false, false, us) + " " + timeFormat(false, true, us));
        assertEquals("MMM d EEE", dateFormat(true, false, us) + " " + weekdayFormat(us));
        // Unquoted hour letters become HH when the clock is 24-hour and padded, and the quoted h
        // is kept. For 12-hour unpadded on the next line, k becomes h while hh is left as it is.
        assertEquals("HH.mm 'h' HH", format("h.mm 'h' K", true, true, us));
        assertEquals("hh.mm 'H' h", format("hh.mm 'H' k", false, false, us));
    }

    @Test
    public void drawsShownElementsOfTheSetForTheHour() {
        int id = TestSupport.placeWidget();
        // Padded hours; elements 3, 4, 18, 19 enabled, 3, 5, 18, 20 flagged: only 3 (night) or 18 (day) is shown.
        prefs(id).putInt("styleId", 102).putLong("features", 0x1003000CL).putLong("flags", 0x50014L)
                .putString("textFormat3", "'3'").putString("textFormat18", "'18'").commit();
        // 0xC sets bits 2 and 3, and 0x30000 sets bits 16 and 17, which the comment above names
        // elements 3, 4, 18 and 19. Drawing happens at 20:07 and at 09:07 under style 102.
        String night = draws(id, 20), day = draws(id, 9);
        prefs(id).putInt("styleId", 101).commit();
        // Style 102 draws element 3 at night and element 18 by day, while style 101 draws element
        // 3 at 09:07 as well.
        assertEquals("[3][18][3]", night + day + draws(id, 9));
        prefs(id).putBoolean("clockAuto24H", false).putBoolean("clockUse24H", false).putBoolean("alternateAmPm", true).commit();
        // In 12-hour mode at 20:07, element 1 gives the padded 08:07 and element 10 gives p.
        assertEquals("08:07 p", text(id, 1) + " " + text(id, 10));
        prefs(id).putBoolean("clockUse24H", true).commit();
        assertEquals("20:07", text(id, 1));
        // An empty pattern in the text style dialog previews the element's own, not the stored one.
        assertTrue(ClockWidgetSampleProviders.forElement(settings(id), 3).getSample(null).matches("\\d\\d"));
        // Day and day of week swap rows only where the style offers the swap (102, not 101).
        prefs(id).putLong("features", 0x30L).putLong("flags", 0x30L).putString("textFormat5", "'5'")
                .putString("textFormat6", "'6'").putBoolean("swapDayAndDayOfWeek", true).commit();
        String round = draws(id, 20);
        prefs(id).putInt("styleId", 102).commit();
        // With the same keys, style 101 draws 6 before 5 and style 102 draws 5 before 6.
        assertEquals("[6, 5][5, 6]", round + draws(id, 20));
    }

    private String draws(int id, int hour) {
        Texts.drawn.clear();
        ClockWidgetImpl.draw(settings(id), time(hour), 100, 100);
        return Texts.drawn.toString();
    }

    private static Calendar time(int hour) {
        Calendar time = Calendar.getInstance();
        // A fixed day and minute 7 keep the expected texts, such as 08:07, stable.
        time.set(2024, Calendar.MARCH, 5, hour, 7);
        return time;
    }

    private String text(int id, int index) {
        return ClockWidgetImpl.elementText(settings(id), index, null, time(20));
    }

    private ClockWidgetSettings settings(int id) {
        return new ClockWidgetSettings(app, id, null);
    }

    private SharedPreferences.Editor prefs(int id) {
        return settings(id).getPreferences().edit();
    }

    /**
     * Clicks the clock view, runs the looper so the pending intent fires, and returns the activity
     * intent it started.
     */
    private Intent click(int id) {
        TestSupport.launcher().getViewFor(id).findViewById(R.id.clock).performClick();
        TestSupport.idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
