/*
 * Robolectric test of the ALL ELEMENTS settings page. open places a widget with style 102, seeds
 * distinct per-element colours and fonts, opens the widget's settings on that page and snapshots
 * the working preferences. Each test then picks a value in the colorAll or fontAll dialog and uses
 * check to confirm that exactly the keys in the style's mask change, and that the dialog's neutral
 * button removes them again.
 */
package com.nordafen.miwidgets.clock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.preferences.ColorPreference;
import com.nordafen.miwidgets.preferences.FontPreference;
import com.nordafen.miwidgets.widgets.PreferenceFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AllElementsPageTest {
    private ClockWidgetSettingsFragmentAllElements page;
    private SharedPreferences work;
    private PreferenceFilter style;
    private Map<String, Object> before;

    private void open() { // style 102 has both element sets
        Context c = RuntimeEnvironment.getApplication();
        int id = TestSupport.placeWidget();
        ClockWidgetSettings own = new ClockWidgetSettings(c, id, null);
        own.setStyle(102);
        // Seeds every colorN and fontN for N from 1 to 26 with distinct values, so any key changed
        // outside the mask breaks the map comparison.
        for (int n = 1; n < 27; n++) own.getEditor().putInt("color" + n, n).putString("font" + n, "f" + n);
        own.commit();
        Fragment screen = TestSupport.openSettings(id).get().getSupportFragmentManager().findFragmentById(R.id.content);
        ViewPager pager = (ViewPager) screen.getView().findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (pager.getAdapter().getPageTitle(i).equals("ALL ELEMENTS")) pager.setCurrentItem(i);
        TestSupport.idle();
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (f instanceof ClockWidgetSettingsFragmentAllElements) page = (ClockWidgetSettingsFragmentAllElements) f;
        // The page edits the settings opened with the "edit" argument, so that is the file the
        // assertions read.
        work = new ClockWidgetSettings(c, id, "edit").getPreferences();
        style = ClockWidget.getInstance(c).getStyles().get(102);
        // Copied so that later writes to work leave the baseline unchanged.
        before = new HashMap<>(work.getAll());
    }

    private static AlertDialog click(Preference pref) {
        pref.performClick();
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Each key mask selects holds value, others are kept; then Default removes just those. */
    private void check(Preference pref, String name, long mask, int run, Object value) {
        // The first pass expects value at the masked keys and then presses Default. The second
        // pass expects those keys to be gone, where a null in want stands for a removed key that
        // is stripped before comparing.
        for (Object v : new Object[] {value, null}) {
            TestSupport.idle();
            Map<String, Object> want = new HashMap<>(before);
            // + binds tighter than >>, and >> binds tighter than &, so this tests bit b + 14 * k.
            // Bit 0 maps to key 1 and bit 14 maps to key 16. With run 11, the colour bits 0..10
            // and 14..24 cover keys 1..11 and 16..26.
            for (int b = 0; b < run; b++)
                for (int k = 0; k < 2; k++)
                    if ((mask >> b + 14 * k & 1) != 0) want.put(name + (b + 1 + 15 * k), v);
            while (want.values().remove(null)) ;
            assertEquals(want, work.getAll());
            click(pref).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }
    }

    private static View swatch(View v) {
        // Matches only views whose class is exactly View and that have a click listener. The
        // search is depth first and stops at the first hit.
        View s = v.getClass() == View.class && v.hasOnClickListeners() ? v : null;
        for (int i = 0; s == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s = swatch(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void colorSetsMaskedKeys() {
        open();
        ColorPreference pref = (ColorPreference) page.findPreference("colorAll");
        View v = page.getListView().findViewById(R.id.swatch);
        assertEquals(style.values[0], ((ColorDrawable) v.getBackground()).getColor());
        // Clicks the first such swatch in the dialog; its background colour is then the expected
        // stored value.
        v = swatch(click(pref).getWindow().getDecorView());
        v.performClick();
        check(pref, "color", style.colorMask, 11, ((ColorDrawable) v.getBackground()).getColor());
    }

    @Test
    public void fontSetsMaskedKeys() {
        open();
        FontPreference pref = (FontPreference) page.findPreference("fontAll");
        assertEquals(page.getString(R.string.def), pref.getSummary());
        AlertDialog d = click(pref);
        // Selects row 7; the adapter's item at 7 is the font name expected in the masked keys.
        d.getListView().performItemClick(null, 7, 7);
        check(pref, "font", style.fontMask, 10, d.getListView().getAdapter().getItem(7).toString());
    }
}
