/*
 * Lets the user pick a font family for one element from a fixed list of system families in a
 * single-choice dialog, or return to the default. The choice goes to the listener when one is set;
 * otherwise it is persisted as a string under the preference key. The summary shows the resolved
 * family, or the default label. Reading the current font goes through the fragment's resolveValue,
 * so setFragment must run before the summary is shown or the dialog opens.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.WidgetHost;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

import java.util.Arrays;

/**
 * An element's font family, one of the system's, or the style's default.
 */
public class FontPreference extends Preference implements FragmentAwarePreference {

    public interface FontPreferenceListener {
        void saveFont(FontPreference pref, String value);

        void removeFont(FontPreference pref);
    }

    /**
     * The families that Typeface.create(family, style) knows.
     */
    private static final String[] FAMILIES = {"sans-serif", "sans-serif-thin", "sans-serif-light",
            "sans-serif-medium", "sans-serif-black", "sans-serif-condensed", "sans-serif-smallcaps",
            "serif", "monospace", "casual", "cursive"};

    /**
     * When non-null, saving and clearing are handed to it and nothing is persisted here.
     */
    private final FontPreferenceListener listener;
    private WidgetSettingsFragment fragment;

    /**
     * @param unused no meaning (every caller passes true)
     */
    public FontPreference(Context context, boolean unused, FontPreferenceListener listener) {
        super(context);
        this.listener = listener;
    }

    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        listener = (FontPreferenceListener) ColorPreference.createListener(context, attrs);
    }

    @Override
    public void setFragment(WidgetSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public WidgetHost getSettings() {
        return fragment == null ? null : fragment.widgetHost;
    }

    private String getFont() {
        // The persisted string, or null when none is stored, passed through the page's
        // resolveValue. The cast needs a String or null back.
        return (String) fragment.resolveValue(getKey(), getPersistedString(null));
    }

    @Override
    public CharSequence getSummary() {
        String font = getFont();
        // Null means no family is chosen, so the default label is shown.
        return font != null ? font : getContext().getString(R.string.def);
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(FAMILIES, Arrays.asList(FAMILIES).indexOf(getFont()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.saveFont(FontPreference.this, FAMILIES[which]);
                        else persistString(FAMILIES[which]);
                        // Redraws the row so getSummary reads the new family.
                        notifyChanged();
                        // Tapping a single-choice item does not close the dialog by itself, so one
                        // tap both saves and closes.
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.def, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Default removes the stored family, so getFont goes back to what
                        // resolveValue gives for null.
                        if (listener != null) listener.removeFont(FontPreference.this);
                        else getSharedPreferences().edit().remove(getKey()).apply();
                        notifyChanged();
                    }
                })
                .show();
    }
}
