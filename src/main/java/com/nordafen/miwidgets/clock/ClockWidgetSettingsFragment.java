/*
 * Shows the settings screen for one clock widget as a pager of pages. The pager adapter builds its
 * page list from the current style's features: six fixed pages, then one page per element the
 * style supports. A preference listener rebuilds that list whenever styleId changes.
 * getItemPosition then keeps fragments whose class is still listed and drops the rest. The
 * remaining overrides give the base fragment this widget's settings object, preview, descriptors,
 * id check and redraw.
 */
package com.nordafen.miwidgets.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.BaseWidgetSettingsFragment;
import com.nordafen.miwidgets.widgets.PreferenceFilter;
import com.nordafen.miwidgets.widgets.WidgetDescriptor;
import com.nordafen.miwidgets.widgets.WidgetHost;
import com.nordafen.miwidgets.widgets.WidgetPreview;

import java.util.ArrayList;
import java.util.List;

public class ClockWidgetSettingsFragment extends BaseWidgetSettingsFragment {
    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners; the
     * same instance is also needed to unregister.
     */
    protected SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A style change can add or remove element pages, so the list is rebuilt from the new
            // style.
            if ("styleId".equals(key)) {
                ((ClockSettingsPagerAdapter) pager.getAdapter()).refreshPages();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pages are built before the adapter is attached, because getCount reads the list, which
        // is null until refreshPages runs.
        ClockSettingsPagerAdapter pagerAdapter = new ClockSettingsPagerAdapter(getChildFragmentManager());
        pagerAdapter.refreshPages();
        pager.setAdapter(pagerAdapter);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void registerPreferenceListener() {
        settings.getPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void unregisterPreferenceListener() {
        settings.getPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected boolean isWidgetIdValid(int widgetId) {
        // Linear scan over the ids that ClockWidget reports; an empty list makes every id invalid.
        for (int id : ClockWidget.getWidgetIds(getContext())) {
            if (id == widgetId) return true;
        }
        return false;
    }

    @Override
    protected void updateWidget() {
        ClockWidget.updateWidget(getContext(), this.widgetId);
    }

    @Override
    protected WidgetHost createSettings(Context context, int widgetId, String type) {
        return new ClockWidgetSettings(context, widgetId, type);
    }

    @Override
    public WidgetDescriptor getDescriptor() {
        return this.info;
    }

    @Override
    public WidgetPreview createPreview(ViewGroup list) {
        return new ClockWidgetPreview(
                (ClockWidgetSettings) this.settings,
                list, -1,
                52
        );
    }

    @Override
    public WidgetDescriptor getEditDescriptor() {
        // A new descriptor is created on each call.
        return new ClockWidgetDescriptor("edit");
    }

    /**
     * Serves settings pages from a list rebuilt by refreshPages. Each entry caches its fragment,
     * and the stable ids from getItemId let FragmentPagerAdapter find fragments it has already
     * added.
     */
    private class ClockSettingsPagerAdapter extends FragmentPagerAdapter {
        private List<PageEntry> pages = null;

        public ClockSettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Fixed pages use negative ids and get a plain upper-cased title. Element pages, with id 0
         * and up, are italic, and ids above 15 also get a superscript asterisk at 75 percent size.
         * So element 16 shows its title plus a small star, while element 1 with the same title has
         * none.
         */
        private void addPage(ArrayList<PageEntry> list, Class item, int id, int titleResId) {
            String title = getContext().getString(titleResId).toUpperCase();
            if (id >= 0) {
                SpannableStringBuilder spanString = new SpannableStringBuilder(title);
                if (id > 15) {
                    spanString.append("*");
                    // The spans cover only the appended asterisk, which runs from length minus one
                    // to length.
                    spanString.setSpan(new SuperscriptSpan(), spanString.length() - 1, spanString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanString.setSpan(new RelativeSizeSpan(0.75f), spanString.length() - 1, spanString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                list.add(new PageEntry(item, spanString, id));
            } else list.add(new PageEntry(item, title, id));
        }

        /**
         * The order is fixed: the six general pages with ids -1 to -6 come first. Then come the
         * elements enabled by the style's feature bits, each followed by its twin 15 higher under
         * the same title.
         */
        private ArrayList<PageEntry> buildPages() {
            ArrayList<PageEntry> pages = new ArrayList<PageEntry>();
            addPage(pages, ClockWidgetSettingsFragmentMain.class, -1, R.string.settingsFragmentTitleMain);
            addPage(pages, ClockWidgetSettingsFragmentStyle.class, -2, R.string.settingsFragmentTitleStyle);
            addPage(pages, ClockWidgetSettingsFragmentAppearance.class, -3, R.string.settingsFragmentTitleAppearance);
            addPage(pages, ClockWidgetSettingsFragmentBackground.class, -4, R.string.settingsFragmentTitleBackground);
            addPage(pages, ClockAlignmentFragment.class, -5, R.string.settingsFragmentTitleAlignment);
            addPage(pages, ClockWidgetSettingsFragmentAllElements.class, -6, R.string.settingsFragmentTitleAllElements);
            PreferenceFilter s = settings.getCurrentStyle();
            if (s.hasFeature(1L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement1.class, 1, R.string.prefTimeTitle);
            if (s.hasFeature(16384L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement16.class, 16, R.string.prefTimeTitle);
            if (s.hasFeature(4L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement3.class, 3, R.string.prefHoursTitle);
            if (s.hasFeature(65536L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement18.class, 18, R.string.prefHoursTitle);
            if (s.hasFeature(8L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement4.class, 4, R.string.prefMinutesTitle);
            if (s.hasFeature(131072L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement19.class, 19, R.string.prefMinutesTitle);
            if (s.hasFeature(512L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement10.class, 10, R.string.prefAmPmTitle);
            if (s.hasFeature(8388608L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement25.class, 25, R.string.prefAmPmTitle);
            if (s.hasFeature(2L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement2.class, 2, R.string.prefDateTitle);
            if (s.hasFeature(32768L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement17.class, 17, R.string.prefDateTitle);
            if (s.hasFeature(16L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement5.class, 5, R.string.prefDayTitle);
            if (s.hasFeature(262144L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement20.class, 20, R.string.prefDayTitle);
            if (s.hasFeature(32L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement6.class, 6, R.string.prefDayOfWeekTitle);
            if (s.hasFeature(524288L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement21.class, 21, R.string.prefDayOfWeekTitle);
            if (s.hasFeature(64L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement7.class, 7, R.string.prefMonthTitle);
            if (s.hasFeature(1048576L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement22.class, 22, R.string.prefMonthTitle);
            if (s.hasFeature(128L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement8.class, 8, R.string.prefYearTitle);
            if (s.hasFeature(2097152L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement23.class, 23, R.string.prefYearTitle);
            if (s.hasFeature(256L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement9.class, 9, R.string.prefNextAlarmTitle);
            if (s.hasFeature(4194304L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement24.class, 24, R.string.prefNextAlarmTitle);
            if (s.hasFeature(1024L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement11.class, 11, R.string.prefDecorationsTitle);
            if (s.hasFeature(16777216L))
                addPage(pages, ClockWidgetSettingsFragmentElement.StyleElement26.class, 26, R.string.prefDecorationsTitle);
            return pages;
        }

        /**
         * Replacing the list drops the fragments cached in the old entries. notifyDataSetChanged
         * then asks getItemPosition where each existing fragment now sits.
         */
        private void refreshPages() {
            this.pages = buildPages();
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Matches by fragment class, and each page in buildPages has its own class. A page
            // that survives a rebuild gets its new index, and a page missing from the new style
            // returns POSITION_NONE and is removed.
            for (int i = 0; i < pages.size(); ++i) {
                if (pages.get(i).fragmentClass.equals(object.getClass())) return i;
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return this.pages.size();
        }

        @Override
        public long getItemId(int i) {
            // The page id, negative for general pages, serves as the stable item id, so a page
            // keeps its fragment across rebuilds even when its position changes.
            return this.pages.get(i).id;
        }

        @Override
        public Fragment getItem(int i) {
            return this.pages.get(i).getFragment();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return pages.get(i).title;
        }

        /**
         * One pager page: the fragment class to show, its title, its stable id and, once created,
         * the fragment.
         */
        private class PageEntry {
            public Fragment fragment;
            public final Class fragmentClass;
            public final CharSequence title;
            public final int id;

            public PageEntry(Class fragmentClass, CharSequence title, int id) {
                this.fragmentClass = fragmentClass;
                this.title = title;
                this.id = id;
            }

            /**
             * Creates the fragment lazily through its no-argument constructor. If instantiation
             * throws, null is returned and the next call tries again.
             */
            public Fragment getFragment() {
                if (fragment == null) try {
                    fragment = (Fragment) this.fragmentClass.newInstance();
                } catch (Throwable t) {
                }
                return fragment;
            }
        }
    }
}
