/*
 * Builds a per-element settings page in code rather than from XML. Each nested subclass picks one
 * element index and flag and calls a shared builder. That builder adds colour, scale, font and
 * text-style entries, or, for the arc pages, arc colour, scale and barrel entries chosen by the
 * style's filter. buildScreen records the style id it built for and replaces the whole preference
 * screen. While a view exists the fragment listens on the shared preferences and rebuilds on any
 * change of "styleId"; between onDestroyView and onCreateView it does not listen, so onCreateView
 * compares the recorded style and rebuilds if it moved.
 */
package com.nordafen.miwidgets.clock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.common.log.TaggedLogger;
import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.preferences.ColorPreference;
import com.nordafen.miwidgets.preferences.FontPreference;
import com.nordafen.miwidgets.preferences.FragmentAwarePreference;
import com.nordafen.miwidgets.preferences.SliderPreference;
import com.nordafen.miwidgets.preferences.TextStylePreference;
import com.nordafen.miwidgets.widgets.WidgetHost;
import com.nordafen.miwidgets.widgets.WidgetScaleMapper;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

abstract public class ClockWidgetSettingsFragmentElement extends WidgetSettingsFragment 
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final TaggedLogger LOG = new TaggedLogger("ClockWidgetSettingsFragmentElement");

    /**
     * Style id the current screen was built for, -1 before the first build. onCreateView compares
     * it with the host's current id to catch style changes made while no listener was registered.
     */
    private int currentStyle = -1;

    /**
     * Adds p to the group and, when it is fragment aware, hands it this fragment; every preference
     * built in this class is added through this helper.
     */
    protected void addPreference(PreferenceGroup group, Preference p)
    {
        group.addPreference(p);
        if (p instanceof FragmentAwarePreference)
            ((FragmentAwarePreference)p).setFragment(this);
    }

    // Add preferences for a segment element
    public void addElementPreferences(WidgetHost h, PreferenceGroup c, int index, long disableFlags)
    {
        // Preferences created in code get the preference theme overlay through this wrapper around
        // the host context, and the same themed context is used for every entry of the element.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(h.context, R.style.PreferenceThemeOverlay_v14_Material);

        // currentGroup starts as the screen itself and is switched to a new category for alternate
        // elements; all later entries go to currentGroup.
        PreferenceCategory alternateCategory = null;
        PreferenceGroup currentGroup = c;

        // Alternate elements get their own category
        boolean elementIsRotatable = (disableFlags & 0xfffc000L) != 0;

        // The mask 0xfffc000L covers bits 14 to 27. The flags passed by StyleElement16 to
        // StyleElement25 (16384L up to 8388608L) fall inside it, e.g. 16384L & 0xfffc000L =
        // 16384L, so those pages wrap their entries in a category; the flags 1 to 512 used by
        // StyleElement1 to StyleElement10 give 0 and go straight onto the screen.
        if (elementIsRotatable)
        {
            // The category has a summary and a custom layout but no title or key, and it is added
            // to the screen before any child is placed in it.
            alternateCategory = new PreferenceCategory(themedContext, null);
            alternateCategory.setLayoutResource(R.layout.pref_category_layout);
            alternateCategory.setSummary(R.string.prefAlternateSummary);
            c.addPreference(alternateCategory);
            currentGroup = alternateCategory;
        }

        // The colour entry gets a visibility toggle only when the filter marks this element's flag
        // as toggleable: toggleableFlags 6 with disableFlags 4 gives 4 & 6 = 4, toggleable, while
        // disableFlags 8 gives 0. Only the toggleable case passes the "flags" key to the colour
        // preference, and the title and summary are picked to match.
        boolean toggleable = (h.getPreferenceFilter().toggleableFlags & disableFlags) != 0;

        ColorPreference colorPreference = new ColorPreference(themedContext, true,
                (toggleable ? "flags" : null), disableFlags, disableFlags, false, null);
        if (toggleable)
        {
            colorPreference.setTitle(R.string.prefElementColorTitle);
            colorPreference.setSummary(R.string.prefElementColorSummary);
        }
        else
        {
            colorPreference.setTitle(R.string.prefElementColorTitleNoVisibility);
            colorPreference.setSummary(R.string.prefElementColorSummaryNoVisibility);
        }
        // Keys are built from the element index, so element 3 writes "color3", "scale3", "font3"
        // and "textStyle3"; the same index is passed to h.getScale and to the sample provider
        // below.
        colorPreference.setKey("color" + index);
        colorPreference.setWidgetLayoutResource(R.layout.pref_color_widget);
        addPreference(currentGroup, colorPreference);

        // The slider spans 0.25 to 4.0 with 1.0 as default, and its starting value is the host's
        // current scale for this index under the current filter rather than the bare default.
        SliderPreference scalePreference = new SliderPreference(themedContext, false,
                0.25f, 4.0f, new WidgetScaleMapper(), R.array.prefScaleSummaries);
        scalePreference.setTitle(R.string.prefElementScaleTitle);
        scalePreference.setKey("scale" + index);
        scalePreference.setWidgetLayoutResource(R.layout.pref_slider_widget);
        scalePreference.setDefaultValue(1.0f);
        scalePreference.setValue(h.getScale(index, h.getPreferenceFilter(), false));
        addPreference(currentGroup, scalePreference);

        FontPreference fontPreference = new FontPreference(themedContext, true, null);
        fontPreference.setTitle(R.string.prefElementFontTitle);
        fontPreference.setSummary(R.string.def);
        fontPreference.setKey("font" + index);
        addPreference(currentGroup, fontPreference);

        // The text-style entry is given both the "textStyle" and "textFormat" keys for this index
        // plus a sample provider for the element; the cast requires h to be a ClockWidgetSettings.
        TextStylePreference textStylePreference = new TextStylePreference(themedContext,
                true, "textStyle" + index, "textFormat" + index,
                ClockWidgetSampleProviders.forElement((ClockWidgetSettings) h, index), null);
        textStylePreference.setKey("textStyle" + index);
        textStylePreference.setTitle(R.string.prefElementTextStyleTitle);
        textStylePreference.setSummary(R.string.prefElementTextStyleSummary);
        addPreference(currentGroup, textStylePreference);

        // Dependencies are set only after the colour entry has been added, because the support
        // library resolves the dependency key among preferences already attached to the screen.
        // Font, scale and text style are then disabled whenever the colour entry disables its
        // dependents.
        fontPreference.setDependency(colorPreference.getKey());
        scalePreference.setDependency(colorPreference.getKey());
        textStylePreference.setDependency(colorPreference.getKey());
    }

    // Add preferences for arcs
    public void addArcPreferences(WidgetHost h, PreferenceGroup g, boolean day)
    {
        // Same themed context as for segment elements.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(h.context, R.style.PreferenceThemeOverlay_v14_Material);

        // Day and night arcs use separate flag sets chosen by day, and every key index adds 15 for
        // the day arc, so the colour key is "color26" for day and "color11" otherwise.
        long disableFlags = day ? 16777216L : 1024L;
        // parentKey stays null when the filter has flag 137438953472L and no colour entry is made;
        // the entries below then get no dependency at all.
        String parentKey = null;
        if (!h.getPreferenceFilter().hasFlag(137438953472L))
        {
            boolean toggleable = (h.getPreferenceFilter().toggleableFlags & disableFlags) != 0;

            ColorPreference colorPreference = new ColorPreference(themedContext, true, (toggleable? "flags" : null),
                    disableFlags, disableFlags, true, null);
            if (toggleable)
            {
                colorPreference.setTitle(R.string.prefElementColorTitle);
                colorPreference.setSummary(R.string.prefElementColorSummary);
            }
            else
            {
                colorPreference.setTitle(R.string.prefElementColorTitleNoVisibility);
                colorPreference.setSummary(R.string.prefElementColorSummaryNoVisibility);
            }
            colorPreference.setKey("color" + (11 + (day ? 15 : 0)));
            colorPreference.setWidgetLayoutResource(R.layout.pref_color_widget);
            addPreference(g, colorPreference);
            parentKey = colorPreference.getKey();
        }

        // The scale entry is tested independently of the colour entry, so a style can show an arc
        // scale slider with no colour parent; its value comes from h.getScale at index 26 or 11.
        if (!h.getPreferenceFilter().hasFlag(68719476736L))
        {
            SliderPreference scalePreference = new SliderPreference(themedContext, true,
                    0.25f, 4.0f, new WidgetScaleMapper(), R.array.prefScaleSummaries);
            scalePreference.setTitle(R.string.prefElementScaleTitle);
            scalePreference.setKey("scale" + (11 + (day ? 15 : 0)));
            scalePreference.setWidgetLayoutResource(R.layout.pref_slider_widget);
            scalePreference.setDefaultValue(1.0f);
            scalePreference.setValue(h.getScale(11 + (day ? 15 : 0), h.getPreferenceFilter(), false));
            addPreference(g, scalePreference);
            if (parentKey != null)
            {
                scalePreference.setDependency(parentKey);
            }
        }

        // The full, hour and minute colour entries appear only when the style has their flag, and
        // each passes "flags" with that same flag for both masks. Keys are full
        // "color12"/"color27", minutes "color13"/"color28", hours "color14"/"color29"; hours are
        // added before minutes although their index is higher.
        if (h.getPreferenceFilter().hasFlag(day ? 33554432L : 2048L))
        {
            ColorPreference fullColorPreference = new ColorPreference(themedContext, true, "flags", 
                    day ? 33554432L : 2048L, day ? 33554432L : 2048L, false, null);
            fullColorPreference.setTitle(R.string.prefColorArcFullLabel);
            fullColorPreference.setSummary(R.string.prefColorArcFullSummary);
            fullColorPreference.setKey("color" + (12 + (day ? 15 : 0)));
            fullColorPreference.setWidgetLayoutResource(R.layout.pref_color_widget);
            addPreference(g, fullColorPreference);
            if (parentKey != null)
            {
                fullColorPreference.setDependency(parentKey);
            }
        }
        if (h.getPreferenceFilter().hasFlag(day ? 134217728L : 8192L))
        {
            ColorPreference hourPreference = new ColorPreference(themedContext, true, "flags", 
                    (day ? 134217728L : 8192L), (day ? 134217728L : 8192L), false, null);
            hourPreference.setTitle(R.string.prefColorArcHoursLabel);
            hourPreference.setSummary(R.string.prefColorArcHoursSummary);
            hourPreference.setKey("color" + (14 + (day ? 15 : 0)));
            hourPreference.setWidgetLayoutResource(R.layout.pref_color_widget);
            addPreference(g, hourPreference);
            if (parentKey != null)
            {
                hourPreference.setDependency(parentKey);
            }
        }
        if (h.getPreferenceFilter().hasFlag(day ? 67108864L : 4096L))
        {
            ColorPreference minutePreference = new ColorPreference(themedContext, true, "flags", 
                    (day ? 67108864L : 4096L), (day ? 67108864L : 4096L), false, null);
            minutePreference.setTitle(R.string.prefColorArcMinutesLabel);
            minutePreference.setSummary(R.string.prefColorArcMinutesSummary);
            minutePreference.setKey("color" + (13 + (day ? 15 : 0)));
            minutePreference.setWidgetLayoutResource(R.layout.pref_color_widget);
            addPreference(g, minutePreference);
            if (parentKey != null)
            {
                minutePreference.setDependency(parentKey);
            }
        }
        // The barrel slider is keyed "barrelFactor" with no index, so the day and night arc pages
        // edit the same value; it ranges -0.27 to 0.27 and starts from the stored value, or 0.0
        // when none is stored.
        if (h.getPreferenceFilter().hasFlag(ClockWidget.BARREL))
        {
            SliderPreference barrelFactorPreference = new SliderPreference(themedContext, true, -0.27f, 0.27f, null, R.array.prefBarrelFactorSummaries);
            barrelFactorPreference.setTitle(R.string.prefBarrelFactorLabel);
            barrelFactorPreference.setKey("barrelFactor");
            barrelFactorPreference.setWidgetLayoutResource(R.layout.pref_slider_widget);
            barrelFactorPreference.setDefaultValue(0.0f);
            barrelFactorPreference.setValue(h.getPreferences().getFloat("barrelFactor", 0.0f));
            addPreference(g, barrelFactorPreference);
            if (parentKey != null)
            {
                barrelFactorPreference.setDependency(parentKey);
            }
        }
    }

    /**
     * Called on every rebuild with a fresh, empty screen, so an implementation must add all of its
     * entries each time and cannot rely on entries from an earlier build.
     */
    protected abstract void addPreferences(PreferenceScreen c);

    private void buildScreen()
    {
        // The style id is recorded before building so onCreateView can later tell whether this
        // screen belongs to an older style.
        currentStyle = widgetHost.getStyleId();
        // A brand-new screen replaces the old one on each build, so entries the new style's filter
        // leaves out disappear and keys are never added twice to one screen.
        PreferenceScreen c = getPreferenceManager().createPreferenceScreen(widgetHost.context);
        LOG.debug("Created preferences screen " + c + ", for style " + currentStyle);

        setPreferenceScreen(c);
        addPreferences(c);
    }

    @Override
    protected void createPreferences()
    {
        // The screen is built in code from the host's current style, not loaded from a resource.
        buildScreen();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences widgetSettings, String key)
    {
        // Any key other than "styleId" is ignored here.
        if ("styleId".equals(key))
            buildScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null)
        {
            // The listener is not registered between onDestroyView and the next onCreateView, so a
            // style change made in that gap is caught here by comparing the recorded id and
            // rebuilding before listening again.
            if (currentStyle != widgetHost.getStyleId())
                buildScreen();
            // Registration happens only once a view exists and is undone in onDestroyView, so each
            // register has exactly one matching unregister.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering before super.onDestroyView keeps a style change from rebuilding the screen
        // of a fragment whose view is gone.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Segment pages 1 to 10 pass index n with flag 1L << (n - 1): index 1 uses 1, index 3 uses 4,
     * index 10 uses 512.
     */
    public static class StyleElement1 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 1, 1);
        }
    }

    public static class StyleElement2 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 2, 2);
        }
    }

    public static class StyleElement3 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 3, 4);
        }
    }

    public static class StyleElement4 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 4, 8);
        }
    }

    public static class StyleElement5 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 5, 16);
        }
    }

    public static class StyleElement6 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 6, 32);
        }
    }

    public static class StyleElement7 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 7, 64);
        }
    }

    public static class StyleElement8 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 8, 128);
        }
    }

    public static class StyleElement9 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            // After the standard entries for index 9, two sliders for the alarm icon's weight and
            // scale are added directly to the screen, each from 0.2 to 1.8 with default 1.0 and
            // starting from the host's current value; the cast requires the host to be a
            // ClockWidgetSettings.
            addElementPreferences(widgetHost, c, 9, 256);
            // These sliders are built with getContext() rather than the themed context used by
            // addElementPreferences.
            SliderPreference scalePreference = new SliderPreference(getContext(), true,
                    0.2f, 1.8f, new WidgetScaleMapper(), R.array.prefNextAlarmIconWeightOrScaleSummaries);
            scalePreference.setTitle(R.string.prefNextAlarmIconWeightTitle);
            scalePreference.setKey("nextAlarmIconWeight");
            scalePreference.setWidgetLayoutResource(R.layout.pref_slider_widget);
            scalePreference.setDefaultValue(1.0f);
            float bitmapWeight = ((ClockWidgetSettings) widgetHost).getNextAlarmIconWeight();
            scalePreference.setValue(bitmapWeight);
            addPreference(c, scalePreference);
            // "color9" is the key addElementPreferences gave this page's colour entry, and the
            // dependency is set after adding for the same lookup reason as in
            // addElementPreferences.
            scalePreference.setDependency("color9");

            // The variable is reused for the second slider, which differs only in title, key and
            // starting value.
            scalePreference = new SliderPreference(getContext(), true,
                    0.2f, 1.8f, new WidgetScaleMapper(), R.array.prefNextAlarmIconWeightOrScaleSummaries);
            scalePreference.setTitle(R.string.prefNextAlarmIconScaleTitle);
            scalePreference.setKey("nextAlarmIconScale");
            scalePreference.setWidgetLayoutResource(R.layout.pref_slider_widget);
            scalePreference.setDefaultValue(1.0f);
            float bitmapScale = ((ClockWidgetSettings) widgetHost).getNextAlarmIconScale();
            scalePreference.setValue(bitmapScale);
            addPreference(c, scalePreference);
            scalePreference.setDependency("color9");
        }
    }

    public static class StyleElement10 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 10, 512);
        }
    }

    /**
     * Segment pages 16 to 25 pass flag 1L << (n - 2), from 16384L up to 8388608L, all inside the
     * alternate mask, so each of these pages gets its own category.
     */
    public static class StyleElement16 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 16, 16384L);
        }
    }

    public static class StyleElement17 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 17, 32768L);
        }
    }

    public static class StyleElement18 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 18, 65536L);
        }
    }

    public static class StyleElement19 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 19, 131072L);
        }
    }

    public static class StyleElement20 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 20, 262144L);
        }
    }

    public static class StyleElement21 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 21, 524288L);
        }
    }

    public static class StyleElement22 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 22, 1048576L);
        }
    }

    public static class StyleElement23 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 23, 2097152L);
        }
    }

    public static class StyleElement24 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            // Index 24 adds only the weight slider, under the same "nextAlarmIconWeight" key as
            // index 9, so both pages edit one stored value.
            addElementPreferences(widgetHost, c, 24, 4194304L);
            SliderPreference scalePreference = new SliderPreference(getContext(), true,
                    0.2f, 1.8f, new WidgetScaleMapper(), R.array.prefNextAlarmIconWeightOrScaleSummaries);
            scalePreference.setTitle(R.string.prefNextAlarmIconWeightTitle);
            scalePreference.setKey("nextAlarmIconWeight");
            scalePreference.setWidgetLayoutResource(R.layout.pref_slider_widget);
            scalePreference.setDefaultValue(1.0f);
            float bitmapWeight = ((ClockWidgetSettings) widgetHost).getNextAlarmIconWeight();
            scalePreference.setValue(bitmapWeight);
            addPreference(c, scalePreference);
        }
    }

    public static class StyleElement25 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addElementPreferences(widgetHost, c, 25, 8388608L);
        }
    }

    /**
     * Arc pages: StyleElement26 builds the day arc, whose keys use indexes 26 to 29, and
     * StyleElement11 the other arc, with indexes 11 to 14.
     */
    public static class StyleElement26 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addArcPreferences(widgetHost, c, true);
        }
    }

    public static class StyleElement11 extends ClockWidgetSettingsFragmentElement
    {
        @Override
        protected void addPreferences(PreferenceScreen c)
        {
            addArcPreferences(widgetHost, c, false);
        }
    }
}
