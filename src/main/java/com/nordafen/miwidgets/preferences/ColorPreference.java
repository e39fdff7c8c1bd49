/*
 * Shows one element's colour as a swatch and, on click, opens a dialog with a grid of palette
 * swatches looked up by resource name, an optional Visible box and a Default button. A picked
 * colour goes to the listener when there is one; otherwise it is persisted as an int under the
 * preference key, and Default removes that key. The Visible box rewrites the long at flagsKey,
 * whose current value falls back to the current style's flags from the host. The host and
 * resolveValue both come through the fragment, so setFragment must run before the row is bound,
 * before the dialog opens, and before dependents are checked when a flagsKey is given.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetHost;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

/**
 * An element's colour, picked from the Material palette, and where flagsKey is given whether the
 * element is shown: the Visible box sets or clears bits in the long at flagsKey.
 */
public class ColorPreference extends Preference implements FragmentAwarePreference {

    /**
     * Takes over storage: saveColor receives a picked swatch and removeColor receives Default.
     * While a listener is set, nothing is persisted under this preference's key.
     */
    public interface ColorPreferenceListener {
        void saveColor(ColorPreference pref, int value);

        void removeColor(ColorPreference pref);
    }

    /**
     * Colour resource names are built as hue, underscore, shade, e.g. "blue_grey_A200".
     * getIdentifier returns 0 for a name that has no colour resource, and that cell is left empty
     * rather than failing.
     */
    private static final String[] HUES = {"amber", "blue", "blue_grey", "brown", "cyan", "deep_orange",
            "deep_purple", "green", "grey", "indigo", "light_blue", "light_green", "lime", "orange", "pink",
            "purple", "red", "teal", "yellow"};
    /**
     * Fourteen shades, which also fix the number of columns in every row, including the black and
     * white row.
     */
    private static final String[] SHADES = {"50", "100", "200", "300", "400", "500", "600", "700", "800",
            "900", "A100", "A200", "A400", "A700"};

    /**
     * Null means the element has no visibility switch: the dialog has no box, and dependents are
     * never disabled on its account.
     */
    private final String flagsKey;
    private final long setBits;
    /**
     * Showing needs every bit of setBits, while hiding clears clearBits. The two masks may differ,
     * so hiding can turn off other bits than showing turns on.
     */
    private final long clearBits;
    private final ColorPreferenceListener listener;
    private WidgetSettingsFragment fragment;
    /**
     * Kept so that a swatch click can close the dialog it sits in; replaced each time onClick
     * runs.
     */
    private AlertDialog dialog;

    /**
     * @param unused    no meaning (every caller passes true)
     * @param flagsKey  the long key holding the visibility bits, or null for no Visible box
     * @param setBits   the bits set when the element is made visible
     * @param clearBits the bits cleared when it is hidden
     * @param arc       true for the arcs' main colour; no meaning here
     */
    public ColorPreference(Context context, boolean unused, String flagsKey, long setBits, long clearBits, boolean arc, ColorPreferenceListener listener) {
        super(context);
        this.flagsKey = flagsKey;
        this.setBits = setBits;
        this.clearBits = clearBits;
        this.listener = listener;
    }

    /**
     * Built from XML: no visibility switch, and the listener, if any, is created by class name
     * from the app:listener attribute.
     */
    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        flagsKey = null;
        setBits = 0;
        clearBits = 0;
        listener = (ColorPreferenceListener) createListener(context, attrs);
    }

    /**
     * The listener named by the app:listener attribute, or null.
     */
    static Object createListener(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListenerPreference);
        String name = a.getString(R.styleable.ListenerPreference_listener);
        // Released before reflection starts, so the array is recycled even when instantiation
        // throws.
        a.recycle();
        if (name == null) return null;
        try {
            // The named class needs an accessible no-argument constructor. The constructors cast
            // the result to their listener interface, so a class of the wrong kind fails there
            // with a ClassCastException.
            return Class.forName(name).newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing or uninstantiable class is treated as a configuration error, with the
            // class name as the message.
            throw new IllegalStateException(name, e);
        }
    }

    @Override
    public void setFragment(WidgetSettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Null until setFragment has been called.
     */
    public WidgetHost getSettings() {
        return fragment == null ? null : fragment.widgetHost;
    }

    private long getFlags() {
        // With no long stored at flagsKey, the current style's flags serve as default, so an
        // untouched element follows its style.
        return getSharedPreferences().getLong(flagsKey, getSettings().getPreferenceFilter().flags);
    }

    private boolean isElementShown() {
        // Shown only when every bit of setBits is on. E.g. setBits 0b110 with flags 0b100 counts
        // as hidden.
        return (getFlags() & setBits) == setBits;
    }

    @Override
    public boolean shouldDisableDependents() {
        // Adds the hidden state to the base rule, so settings that depend on this colour are
        // disabled while the element is hidden.
        return super.shouldDisableDependents() || (flagsKey != null && !isElementShown());
    }

    /**
     * The colour shown: the stored one, else the style's for colorN, as the page resolves it.
     */
    private int getShownColor() {
        String key = getKey();
        Object stored = null;
        // Checked in this order: the int stored under this key comes first. Otherwise, for keys
        // like "color7", substring(5) gives 7, and the host's getColor returns its stored color7
        // or else the style's values[7]. Any other key passes null on to resolveValue.
        if (getSharedPreferences().contains(key)) stored = getSharedPreferences().getInt(key, 0);
        else if (key.matches("color\\d+")) stored = getSettings().getColor(Integer.parseInt(key.substring(5)), getSettings().getPreferenceFilter(), false);
        // The result is unboxed, so resolveValue has to return a non-null Integer.
        return (Integer) fragment.resolveValue(key, stored);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row's layout must contain a view with the id swatch.
        holder.findViewById(R.id.swatch).setBackgroundColor(getShownColor());
    }

    private void changed() {
        // Dependents are told first, using the visibility just written. Then the row is redrawn so
        // its swatch shows the new colour.
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        // 16 dp in pixels. E.g. at density 2.0, pad is 32 px and each swatch row is pad * 2 = 64
        // px tall.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, 0);
        if (flagsKey != null) {
            CheckBox visible = new CheckBox(context);
            visible.setText(R.string.prefVisible);
            visible.setChecked(isElementShown());
            visible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Checking ORs in setBits and unchecking clears clearBits, both applied to the
                    // current flags (or the style's flags when none are stored). E.g. flags 0b0001
                    // with setBits 0b0110 gives 0b0111; unchecking with clearBits 0b0010 then
                    // gives 0b0101.
                    long flags = checked ? getFlags() | setBits : getFlags() & ~clearBits;
                    // apply() writes to disk later but updates the in-memory preferences at once,
                    // so changed() already sees the new flags.
                    getSharedPreferences().edit().putLong(flagsKey, flags).apply();
                    changed();
                }
            });
            content.addView(visible);
        }
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Nineteen hue rows, then one row holding black and white; the whole grid sits in a
        // ScrollView.
        for (String hue : HUES) addRow(grid, hue + "_", SHADES, pad * 2);
        addRow(grid, "", new String[] {"black", "white"}, pad * 2);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        content.addView(scroll);
        dialog = new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setView(content)
                .setNeutralButton(R.string.def, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.removeColor(ColorPreference.this);
                        else getSharedPreferences().edit().remove(getKey()).apply();
                        changed();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * One row of swatches, a column for each shade; a missing colour leaves its place empty.
     */
    private void addRow(LinearLayout grid, String prefix, String[] names, int height) {
        Context context = getContext();
        Resources res = context.getResources();
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < SHADES.length; i++) {
            // Rows with fewer names than shades get id 0 for the remaining cells. E.g. the black
            // and white row fills 2 of 14 cells and keeps 12 empty ones, so its cells are as wide
            // as in the other rows.
            int id = i < names.length ? res.getIdentifier(prefix + names[i], "color", context.getPackageName()) : 0;
            View swatch = new View(context);
            if (id != 0) {
                // Captured as final so the click handler stores exactly this resolved ARGB value.
                final int color = context.getColor(id);
                swatch.setBackgroundColor(color);
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.saveColor(ColorPreference.this, color);
                        else persistInt(color);
                        changed();
                        // A swatch is not a dialog button, so the dialog has to be dismissed by
                        // hand.
                        dialog.dismiss();
                    }
                });
            }
            // Width 0 with weight 1 splits the row equally among all 14 cells; the 1 px margins
            // leave thin gaps between swatches.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1);
            params.setMargins(1, 1, 1, 1);
            row.addView(swatch, params);
        }
        grid.addView(row);
    }
}
