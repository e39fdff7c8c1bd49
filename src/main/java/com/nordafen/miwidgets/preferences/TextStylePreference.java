/*
 * Opens a dialog with bold and italic boxes and a date-pattern field, previewing the element's
 * text in that style and pattern as they change. The dialog starts from the int at styleKey and
 * the string at formatKey. OK either hands style and pattern to the listener or writes them back,
 * removing formatKey when the field is empty. Each click builds a fresh StyleDialog whose views
 * live only for that showing, and a pattern the SampleProvider rejects disables OK.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordafen.miwidgets.clock.round.R;

/**
 * An element's text style (bold, italic: a Typeface style at styleKey) and date pattern (at
 * formatKey), previewed with the element's text.
 */
public class TextStylePreference extends Preference {

    /**
     * The text of the element, formatted with the given date pattern (null: the element's own).
     */
    public interface SampleProvider {
        String getSample(String format);
    }

    /**
     * Told the chosen style and pattern (null: the element's own) instead of storing them.
     */
    public interface TextStylePreferenceListener {
        void saveTextStyle(TextStylePreference pref, int style, String format);
    }

    /**
     * Holds a Typeface style int: NORMAL, BOLD, ITALIC, or BOLD and ITALIC ORed together.
     */
    private final String styleKey;
    /**
     * An absent key means the element's own pattern; an empty field is never stored and instead
     * removes this key.
     */
    private final String formatKey;
    private final SampleProvider samples;
    private final TextStylePreferenceListener listener;

    /**
     * @param unused no meaning (every caller passes true)
     */
    public TextStylePreference(Context context, boolean unused, String styleKey, String formatKey, SampleProvider samples, TextStylePreferenceListener listener) {
        super(context);
        this.styleKey = styleKey;
        this.formatKey = formatKey;
        this.samples = samples;
        this.listener = listener;
    }

    @Override
    protected void onClick() {
        new StyleDialog().show();
    }

    /**
     * The dialog's views; any change redraws the preview, OK stores the choice.
     */
    private class StyleDialog implements CompoundButton.OnCheckedChangeListener, TextWatcher, DialogInterface.OnClickListener {
        private final TextView preview;
        private final CheckBox bold;
        private final CheckBox italic;
        private final EditText format;
        private AlertDialog dialog;

        StyleDialog() {
            Context context = getContext();
            SharedPreferences prefs = getSharedPreferences();
            // Defaults to NORMAL, so both boxes start unchecked when nothing is stored.
            int style = prefs.getInt(styleKey, Typeface.NORMAL);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            preview = new TextView(context);
            preview.setTextSize(24);
            preview.setGravity(Gravity.CENTER);
            bold = new CheckBox(context);
            bold.setText(R.string.prefBold);
            bold.setChecked((style & Typeface.BOLD) != 0);
            italic = new CheckBox(context);
            italic.setText(R.string.prefItalic);
            italic.setChecked((style & Typeface.ITALIC) != 0);
            format = new EditText(context);
            format.setSingleLine();
            format.setHint(R.string.prefDatePatternHint);
            // An empty field stands for the element's own pattern.
            format.setText(prefs.getString(formatKey, ""));
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(pad, pad, pad, 0);
            content.addView(preview);
            content.addView(bold);
            content.addView(italic);
            content.addView(format);
            // Listeners are attached only after the initial values are set. Otherwise setChecked
            // and setText would call update() before dialog has been assigned.
            bold.setOnCheckedChangeListener(this);
            italic.setOnCheckedChangeListener(this);
            format.addTextChangedListener(this);
            // Cancel has no handler, so it closes the dialog and stores nothing.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(getTitle())
                    .setView(content)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        void show() {
            dialog.show();
            // Runs after show because getButton returns the positive button only once the dialog
            // has been shown.
            update();
        }

        private int getStyle() {
            // E.g. both boxes checked give BOLD | ITALIC, which equals Typeface.BOLD_ITALIC.
            return (bold.isChecked() ? Typeface.BOLD : 0) | (italic.isChecked() ? Typeface.ITALIC : 0);
        }

        private String getFormat() {
            String text = format.getText().toString();
            // An empty field becomes null, which both the sample provider and the listener take as
            // the element's own pattern.
            return text.isEmpty() ? null : text;
        }

        /**
         * Shows the sample; a pattern that does not parse shows nothing and cannot be saved.
         */
        private void update() {
            boolean valid = true;
            try {
                // The provider signals a pattern it cannot use with IllegalArgumentException; no
                // other exception is caught here.
                preview.setText(samples.getSample(getFormat()));
            } catch (IllegalArgumentException e) {
                preview.setText(null);
                valid = false;
            }
            // The style is applied even when the text has been cleared.
            preview.setTypeface(Typeface.defaultFromStyle(getStyle()));
            // OK stays disabled until the pattern parses again.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            update();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Recomputes after every edit, so OK follows the field's validity keystroke by
            // keystroke.
            update();
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            String pattern = getFormat();
            if (listener != null) {
                listener.saveTextStyle(TextStylePreference.this, getStyle(), pattern);
                // With a listener, nothing is written to the preferences.
                return;
            }
            // Style and pattern go through one editor, so a single apply() writes both together.
            SharedPreferences.Editor editor = getSharedPreferences().edit().putInt(styleKey, getStyle());
            if (pattern == null) editor.remove(formatKey);
            else editor.putString(formatKey, pattern);
            editor.apply();
        }
    }
}
