/*
 * Drives the clock widget settings screen in Robolectric. Each test places a widget, opens its
 * settings, moves through the ViewPager and clicks preferences. It then checks two
 * SharedPreferences files: "CLOCK.1.<id>" for saved values, and its ".edit" copy, which holds
 * changes until Save. The tests cover saving and the result sent to the launcher, leaving unsaved
 * after a recreate, pages rebuilt and preferences filtered when the style changes, an element's
 * visibility flag disabling its dependent preferences, the battery whitelist button appearing only
 * when some activity handles its intent, and an id that was never placed.
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.CheckBoxPreference;
import android.view.View;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test places its own widget and gets its
     * own id.
     */
    private final int id = TestSupport.placeWidget();
    private ClockWidgetSettingsActivity activity;
    private ViewPager pager;
    private ActivityController<ClockWidgetSettingsActivity> controller;

    private void open() {
        controller = TestSupport.openSettings(id);
        activity = controller.get();
        // Must be looked up again after a recreate, as editAndLeaveUnsaved does, because the old
        // activity's views are gone.
        pager = activity.findViewById(R.id.pager);
    }

    /** The pager's page i, once shown. */
    private WidgetSettingsFragment page(int i) {
        // After idling attaches the page, this picks the child fragment with the user-visible hint
        // set, which the pager gives only to the current page. It returns null if no fragment has
        // the hint.
        pager.setCurrentItem(i);
        TestSupport.idle();
        for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.content).getChildFragmentManager().getFragments())
            if (f.getUserVisibleHint()) return (WidgetSettingsFragment) f;
        return null;
    }

    private void click(WidgetSettingsFragment f, String key) {
        f.findPreference(key).performClick();
        TestSupport.idle();
    }

    private SharedPreferences prefs(String type) {
        // Mode 0 is Context.MODE_PRIVATE. The type is "" for the saved file and ".edit" for the
        // editing copy.
        return app.getSharedPreferences("CLOCK.1." + id + type, 0);
    }

    private void chooseSecondStyle() {
        // Preference 1 on page 1 is the second style. Choosing it writes styleId 102 to the edit
        // copy.
        page(1).getPreferenceScreen().getPreference(1).performClick();
        TestSupport.idle();
    }

    private String titles() {
        String s = "";
        // Collects titles from page 6 onward, each followed by a comma. These are the pages that
        // change with the style.
        for (int i = 6; i < pager.getAdapter().getCount(); i++) s += pager.getAdapter().getPageTitle(i) + ",";
        return s;
    }

    private String names(boolean twins, int... ids) {
        String s = "";
        for (int i : ids) {
            String t = app.getString(i).toUpperCase();
            // With twins, each title T appears as "T,T*,", matching style pages that come in
            // pairs.
            s += t + "," + (twins ? t + "*," : "");
        }
        return s;
    }

    private static String shown(WidgetSettingsFragment f) {
        String s = "";
        // The fixed key order and the trailing spaces let a whole set of shown keys be compared as
        // one string.
        for (String k : new String[] {"alternateAmPm", "swapDayAndDayOfWeek", "horizontalOverlap", "verticalOverlap"})
            if (f.findPreference(k) != null) s += k + " ";
        return s;
    }

    @Test
    public void placeAndSave() {
        open();
        click(page(0), "clockAuto24H");
        activity.findViewById(R.id.save).performClick();
        TestSupport.idle();
        SharedPreferences own = prefs("");
        // The default of true makes a missing key fail. The click's unchecked value reaches the
        // saved file only on Save.
        assertTrue(own.getBoolean("isConfigured", false) && !own.getBoolean("clockAuto24H", true));
        assertEquals(2, own.getInt("version", 0));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result intent must carry the widget id back to the launcher's configure step.
        assertEquals(id, shadow.getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editAndLeaveUnsaved() {
        // Seeds a saved, configured widget so the screen edits an existing one.
        prefs("").edit().putBoolean("isConfigured", true).putInt("version", 2).putBoolean("clockOnClick", true).commit();
        // A copy is taken, so the later comparison is against a snapshot and not the live map.
        Map<String, ?> before = new HashMap<>(prefs("").getAll());
        open();
        click(page(0), "clockOnClick");
        // A click writes only to the edit copy.
        assertFalse(prefs(".edit").getBoolean("clockOnClick", true));
        // After a recreate, the edit copy must still show the edited value. The activity and pager
        // are fetched again from the controller.
        controller.recreate();
        TestSupport.idle();
        activity = controller.get();
        pager = activity.findViewById(R.id.pager);
        assertFalse(((CheckBoxPreference) page(0).findPreference("clockOnClick")).isChecked());
        // Back leaves without saving: the saved file stays exactly as before and the result is
        // CANCELED.
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(before, prefs("").getAll());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void styleChangeRebuildsPages() {
        open();
        assertEquals(names(false, R.string.prefTimeTitle, R.string.prefAmPmTitle, R.string.prefDateTitle,
                R.string.prefDayOfWeekTitle, R.string.prefNextAlarmTitle, R.string.prefDecorationsTitle), titles());
        chooseSecondStyle();
        assertEquals(102, prefs(".edit").getInt("styleId", 0));
        assertEquals(names(true, R.string.prefHoursTitle, R.string.prefMinutesTitle, R.string.prefDayTitle,
                R.string.prefDayOfWeekTitle, R.string.prefMonthTitle, R.string.prefDecorationsTitle), titles());
    }

    @Test
    public void appearanceFiltering() {
        open();
        WidgetSettingsFragment appearance = page(2);
        // The same fragment object shows different keys after the style change, so filtering
        // updates the open page in place.
        assertEquals("alternateAmPm ", shown(appearance));
        chooseSecondStyle();
        assertEquals("swapDayAndDayOfWeek horizontalOverlap verticalOverlap ", shown(appearance));
    }

    @Test
    public void elementPageKeysAndVisibility() {
        open();
        // Page 8 is the element page whose keys end in 2.
        WidgetSettingsFragment e = page(8);
        assertTrue(e instanceof ClockWidgetSettingsFragmentElement.StyleElement2);
        String[] dependants = {"scale2", "font2", "textStyle2"};
        for (String k : dependants) assertTrue(k, e.findPreference(k).isEnabled());
        click(e, "color2");
        ArrayList<View> box = new ArrayList<>();
        // The Visible checkbox in the colour dialog is found by its label text.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(box, app.getString(R.string.prefVisible), View.FIND_VIEWS_WITH_TEXT);
        box.get(0).performClick();
        TestSupport.idle();
        // Unticking Visible clears the bit worth 2 from the host filter's flags. For example,
        // flags 7 are saved as 5.
        assertEquals(e.widgetHost.getPreferenceFilter().flags & ~2L, prefs(".edit").getLong("flags", 0));
        for (String k : dependants) assertFalse(k, e.findPreference(k).isEnabled());
    }

    @Test
    public void whitelistButtonOnlyWithIntent() {
        open();
        assertFalse(page(0).findPreference("whitelist").isVisible());
        // CATEGORY_DEFAULT is added so the filter matches a default-only resolve of the settings
        // intent.
        ComponentName battery = new ComponentName("android", "Battery");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(battery);
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(battery, filter);
        // Opened again because the button's visibility is decided when the screen is built.
        open();
        WidgetSettingsFragment main = page(0);
        assertTrue(main.findPreference("whitelist").isVisible());
        click(main, "whitelist");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void unplacedIdClosesScreen() {
        // No widget with id + 1 was placed in this test, so the screen finishes at once.
        assertTrue(TestSupport.openSettings(id + 1).get().isFinishing());
    }
}
