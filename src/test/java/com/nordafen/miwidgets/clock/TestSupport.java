/*
 * Helpers that act as the launcher and the device for the tests. They place a widget with the
 * shadow AppWidgetManager, open the settings screen for an id, run pending main-looper work, and
 * poll for billing answers that come from another thread.
 */
package com.nordafen.miwidgets.clock;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.nordafen.miwidgets.clock.impl.ClockWidgetImpl;
import com.nordafen.miwidgets.clock.round.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the launcher and the device would.
 */
final class TestSupport {

    static ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    static int placeWidget() {
        return launcher().createWidget(ClockWidgetImpl.class, R.layout.clock_widget);
    }

    /**
     * The settings screen for widgetId, as the launcher's configure step or the main screen opens it.
     */
    static ActivityController<ClockWidgetSettingsActivity> openSettings(int widgetId) {
        ActivityController<ClockWidgetSettingsActivity> controller = Robolectric.buildActivity(ClockWidgetSettingsActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs only tasks already queued on the main looper. It does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Billing answers on its own thread and then on the main looper: runs both until done.
     */
    static void awaitBilling(Callable<Boolean> done) throws Exception {
        // Polls up to 300 rounds of about 10 ms, so roughly 3 s plus idling time. Each round runs
        // main-looper callbacks from billing, and the loop stops once done returns true.
        for (int round = 0; round < 300 && !done.call(); round++) {
            idle();
            Thread.sleep(10);
        }
        // Fails with a message if time ran out.
        assertTrue("billing did not answer", done.call());
    }
}
