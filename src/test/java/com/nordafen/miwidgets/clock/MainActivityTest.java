/*
 * Robolectric tests of the main activity and its start-up prompts, sharing the "main" preference
 * store with it. A first start shows the no-widgets text and records the app version. A placed
 * widget appears as an entry that opens its settings. An older stored version brings up the
 * changelist dialog once. A resolvable battery-optimization settings intent brings up the
 * whitelist reminder, whose checkbox decides whether the reminder comes back.
 */
package com.nordafen.miwidgets.clock;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordafen.common.PreferenceStore;
import com.nordafen.miwidgets.clock.impl.ClockWidgetImpl;
import com.nordafen.miwidgets.clock.round.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The preference key that keeps the whitelist reminder on; the reminder fragment uses the same
     * string as its tag.
     */
    private static final String W = "showWhitelistNotification";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(app, "main");
    private final SharedPreferences prefs = store.getPreferences();

    private ActivityController<ClockMainActivity> start() {
        ActivityController<ClockMainActivity> c = Robolectric.buildActivity(ClockMainActivity.class).setup();
        TestSupport.idle();
        return c;
    }

    private FragmentManager fm(ActivityController<ClockMainActivity> c) {
        return c.get().getSupportFragmentManager();
    }

    private TextView text(View v, int id) {
        return (TextView) v.findViewById(id);
    }

    private View entry(ActivityController<ClockMainActivity> c) {
        // The first child of the content fragment's view is the widget entry, or the no-widgets
        // text when no widget is placed.
        return ((ViewGroup) fm(c).findFragmentById(R.id.content).getView()).getChildAt(0);
    }

    @Test
    public void startShowsMainFragment() {
        ActivityController<ClockMainActivity> c = start();
        assertEquals(app.getString(R.string.noWidgets), ((TextView) entry(c)).getText().toString());
        // A first start stores 200076, after which checkAppUpdate reports no update.
        assertEquals(200076, prefs.getInt("appVersion", 0));
        assertFalse(ClockWidget.checkAppUpdate(app, store, false, true));
        // On this first start the reminder flag is stored as false and neither prompt fragment is
        // added.
        assertFalse(prefs.getBoolean(W, true));
        assertTrue(fm(c).findFragmentByTag("appVersion") == null && fm(c).findFragmentByTag(W) == null);

        TestSupport.launcher().bindAppWidgetId(7, new ComponentName(app, ClockWidgetImpl.class));
        // Recreating the activity rebuilds the list so the widget bound to id 7 shows as an entry.
        c.recreate();
        TestSupport.idle();
        assertNotNull(TestSupport.launcher().getViewFor(7));
        // Only the content fragment is present, so no prompt was added.
        assertEquals(1, fm(c).getFragments().size());
        entry(c).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ClockWidgetSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void changelistAfterUpdate() {
        // With no stored version, checkAppUpdate reports no update; only a lower stored version,
        // here 200075, makes it return true.
        assertFalse(ClockWidget.checkAppUpdate(app, store, false, true));
        prefs.edit().putInt("appVersion", 200075).commit();
        assertTrue(ClockWidget.checkAppUpdate(app, store, false, true));
        ActivityController<ClockMainActivity> c = start();
        AlertDialog d = (AlertDialog) ((AppCompatDialogFragment) fm(c).findFragmentByTag("appVersion")).getDialog();
        String text = ((TextView) d.findViewById(R.id.text1)).getText().toString();
        // The changelist text is shown rendered rather than as raw markup, so no < remains.
        assertTrue(text.startsWith("What is new") && !text.contains("<"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(d.isShowing());
        // A full stop and restart does not bring the dismissed changelist back.
        c.pause().stop().restart().start().resume();
        TestSupport.idle();
        assertNull(fm(c).findFragmentByTag("appVersion"));
    }

    @Test
    public void whitelistReminder() {
        String action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "settings";
        info.activityInfo.name = "Battery";
        // Registers a resolver for the intent so that getWhitelistIntent returns it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        assertEquals(action, ClockWidget.getWhitelistIntent(app).getAction());

        ActivityController<ClockMainActivity> c = start();
        View v = fm(c).findFragmentByTag(W).getView();
        assertTrue(text(v, R.id.text1).getMovementMethod() instanceof LinkMovementMethod && text(v, R.id.text2).getMovementMethod() instanceof LinkMovementMethod);
        // Exactly one link span is found in text2 over the first 99 characters.
        assertEquals(1, ((Spanned) text(v, R.id.text2).getText()).getSpans(0, 99, URLSpan.class).length);
        assertTrue(((CheckBox) v.findViewById(R.id.remind)).isChecked());
        // The whitelist button starts the settings intent, and the reminder stays on because the
        // box is checked.
        v.findViewById(R.id.whitelist).performClick();
        TestSupport.idle();
        assertEquals(action, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(prefs.getBoolean(W, false));
        assertNull(fm(c).findFragmentByTag(W));

        c = start();
        v = fm(c).findFragmentByTag(W).getView();
        ((CheckBox) v.findViewById(R.id.remind)).setChecked(false);
        // Closing with the box unchecked stores false, so the next start shows no reminder.
        v.findViewById(R.id.close).performClick();
        TestSupport.idle();
        assertFalse(prefs.getBoolean(W, true));
        assertNull(fm(c).findFragmentByTag(W));
        assertNull(fm(start()).findFragmentByTag(W));

        // Once the app ignores battery optimizations, no whitelist intent is offered.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertNull(ClockWidget.getWhitelistIntent(app));
    }
}
