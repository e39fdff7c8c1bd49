/*
 * Robolectric tests of how ClockWidgetSettings upgrades and edits a widget's preferences. Each
 * test writes raw preference files by name, builds the settings object (which upgrades on
 * construction) and checks the stored keys. The tests cover the legacy per-id file, the version 1
 * layout, a failing upgrade, style changes across and within families, resetting customizations,
 * and the colour table.
 */
package com.nordafen.miwidgets.clock;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.PreferenceFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences file(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The widget's own file, configured, holding the given style and version 2 unless v1. */
    private SharedPreferences.Editor own(int id, int styleId, boolean v1) {
        // styleId is written only for a positive styleId, so passing 0 leaves the stored style
        // unset.
        SharedPreferences.Editor e = file("CLOCK.1." + id).edit().putBoolean("isConfigured", true);
        if (styleId > 0) e.putInt("styleId", styleId);
        return v1 ? e : e.putInt("version", 2);
    }

    /**
     * One key of each per-element kind plus the style-wide geometry keys, so tests can see which
     * kinds a style change or a reset drops.
     */
    private SharedPreferences.Editor perElementKeys(SharedPreferences.Editor e) {
        return e.putInt("color0", 1).putInt("color16", 2).putString("font1", "f").putInt("textStyle2", 1)
                .putString("textFormat3", "HH").putFloat("scale4", 2f).putFloat("barrelFactor", 0.1f)
                .putInt("horizontalOverlap", 3).putInt("verticalOverlap", 3)
                .putFloat("nextAlarmIconWeight", 2f).putFloat("nextAlarmIconScale", 2f);
    }

    @Test
    public void legacyFileUpgrades() {
        // The legacy layout is a file named only by the widget id. Here style black upgrades to
        // style 1, and file 8 checks that white becomes style 2.
        file("7").edit().putString("style", "black").putBoolean("clock_on_click", false)
                .putBoolean("auto_ampm", false).putBoolean("ampm", false).commit();
        file("8").edit().putString("style", "white").commit();
        ClockWidgetSettings s = new ClockWidgetSettings(context, 7, null);
        SharedPreferences p = s.getPreferences();
        PreferenceFilter style = s.getStyle(1);
        assertEquals(1, s.getStyleId());
        assertFalse(s.isOnClickEnabled() || s.isAuto24Hour() || s.isUse24Hour());
        assertEquals(style.features & ~7L, p.getLong("features", 0));
        assertEquals(style.flags & ~0x100L, p.getLong("flags", 0));
        assertTrue(p.getInt("version", 0) == 2 && p.getBoolean("isConfigured", false));
        assertTrue(file("7").getAll().isEmpty());
        assertEquals(2, new ClockWidgetSettings(context, 8, null).getStyleId());
    }

    @Test
    public void version1Upgrades() {
        // Version 1 kept features and flags as ints, colours as resource ids, and all text flags
        // in one key.
        own(7, 0, true).putInt("features", 0x5A5).putInt("flags", 0x3C3)
                .putInt("color0", R.color.purple_400 + 3).putInt("color1", 0)
                .putString("font2", "serif").putInt("textFlags", 0x39).putFloat("barrelFactor", 0.4f).commit();
        ClockWidgetSettings s = new ClockWidgetSettings(context, 7, null);
        SharedPreferences p = s.getPreferences();
        PreferenceFilter style = s.getCurrentStyle();
        assertEquals(ClockWidget.convertFeatures(0x5A5, 0x3C3, style.features), p.getLong("features", 0));
        assertEquals(ClockWidget.convertFlags(0x5A5, 0x3C3, style.flags), p.getLong("flags", 0));
        // A stored colour resource id is turned into a colour value, here purple_400+3 into the
        // colour of red_100+3. color1 of 0 falls back to the style's own value.
        assertEquals(context.getColor(R.color.red_100 + 3), p.getInt("color0", 0));
        assertEquals(style.values[1], s.getColor(1, style, false));
        assertEquals("serif", p.getString("font2", null));
        // The single textFlags value is split into textStyle1..10 and then removed.
        for (int i = 1; i <= 10; i++)
            assertEquals(ClockWidget.convertTextStyle(0x39, i), p.getInt("textStyle" + i, -1));
        // barrelFactor is rescaled on upgrade, so 0.4 becomes 0.27.
        assertEquals(0.27f, p.getFloat("barrelFactor", 0), 1e-6f);
        assertFalse(p.contains("textFlags"));
        assertEquals(2, p.getInt("version", 0));
    }

    @Test
    public void failingUpgradeClearsAll() {
        // A string where a float is expected makes the upgrade fail, and then every key is removed
        // rather than leaving a partial result.
        own(7, 101, true).putInt("features", 1).putString("barrelFactor", "wide").commit();
        assertTrue(new ClockWidgetSettings(context, 7, null).getPreferences().getAll().isEmpty());
    }

    @Test
    public void styleChangeAcrossFamiliesResetsAndMergesFlags() {
        // Moving from style 101 to style 1 crosses families. Feature bit 0x10000000 is set to show
        // that it is not carried over.
        perElementKeys(own(7, 101, false)).putLong("flags", 1L).putLong("features", 1L | 0x10000000L).commit();
        ClockWidgetSettings s = new ClockWidgetSettings(context, 7, null);
        PreferenceFilter from = s.getCurrentStyle(), to = s.getStyle(1);
        s.setStyle(1).commit();
        SharedPreferences p = s.getPreferences();
        assertEquals(1, s.getStyleId());
        for (String key : new String[]{"color0", "color16", "font1", "textStyle2", "textFormat3", "scale4", "barrelFactor",
                "horizontalOverlap", "verticalOverlap", "nextAlarmIconWeight", "nextAlarmIconScale"})
            assertFalse(key, p.contains(key));
        long mask = from.flags & to.flags;
        // Bits present in both styles keep the stored value, and all other bits take the new
        // style's default. With stored 1, bit 0 stays 1 if both styles have it, and every other
        // shared bit becomes 0.
        assertEquals((1L & mask) | (to.flags & ~mask), p.getLong("flags", 0));
        // Bit 0x10000000 is left out of the kept features, so it always comes from the new style.
        mask = from.features & to.features & ~0x10000000L;
        assertEquals((1L & mask) | (to.features & ~mask), p.getLong("features", 0));
    }

    @Test
    public void styleChangeWithinFamilyKeepsKeys() {
        perElementKeys(own(7, 101, false)).putLong("flags", 1L).commit();
        ClockWidgetSettings s = new ClockWidgetSettings(context, 7, null);
        int keys = s.getPreferences().getAll().size();
        PreferenceFilter from = s.getCurrentStyle(), to = s.getStyle(102);
        s.setStyle(102).commit();
        assertEquals(102, s.getStyleId());
        assertEquals(keys, s.getPreferences().getAll().size());
        long mask = from.flags & to.flags;
        assertEquals((1L & mask) | (to.flags & ~mask), s.getPreferences().getLong("flags", 0));
    }

    @Test
    public void resetCustomizationsClearsWhatNeedsPaying() {
        perElementKeys(own(7, 101, false)).commit();
        ClockWidgetSettings s = new ClockWidgetSettings(context, 7, null);
        assertTrue(s.hasCustomizations(s.getCurrentStyle()));
        s.resetCustomizations().commit();
        assertFalse(s.hasCustomizations(s.getCurrentStyle()));
        // Reset clears the customizations but leaves color0 and scale4 stored.
        assertTrue(s.getPreferences().contains("color0") && s.getPreferences().contains("scale4"));
    }

    @Test
    public void colourTableMapsOntoPalette() throws Exception {
        Field f = ClockWidgetSettings.class.getDeclaredField("colorTable");
        f.setAccessible(true);
        int[] table = (int[]) f.get(new ClockWidgetSettings(context, 7, null));
        for (int p = 0; p < table.length; p += 3)
            for (int d = 0; d <= table[p + 1]; d++) {
                // Entries come in triples: the middle one is the highest offset and the last is a
                // base colour resource id. Each base plus 0..offset must name a palette colour.
                String name = context.getResources().getResourceEntryName(table[p + 2] + d);
                // Accepts lowercase names ending in _50, _100.._900 or _A100.._A700, plus black
                // and white, and rejects names starting with material_.
                assertTrue(name, name.matches("(?!material_)[a-z_]+_(50|[1-9]00|A[1-7]00)|black|white"));
            }
    }
}
