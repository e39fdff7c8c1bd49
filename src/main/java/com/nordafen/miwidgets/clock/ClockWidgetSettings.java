/*
 * Stores and upgrades the settings of one clock widget on top of WidgetHost, using the inherited
 * prefs and getEditor(). The constructor migrates older stored settings to version 2 before
 * anything reads them. It does this either from a separate per-widget preference file or by
 * rewriting version 1 keys in place through upgradeSettings. Per-element settings live under
 * numbered keys such as color, font, textStyle and textFormat, with a second block offset by 15.
 * The reset helpers, hasCustomizations and setStyle all walk these blocks. verifyPurchase reports
 * OK, or prompts for a purchase when the current style has customizations, and the format helpers
 * turn the 24-hour choice, the padded feature and the locale into patterns.
 */
package com.nordafen.miwidgets.clock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.nordafen.common.StringCodec;
import com.nordafen.common.log.TaggedLogger;
import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.miwidgets.clock.impl.format.FormatPatterns;
import com.nordafen.miwidgets.clock.round.R;
import com.nordafen.miwidgets.widgets.PreferenceFilter;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.miwidgets.widgets.WidgetHost;

public class ClockWidgetSettings extends WidgetHost {
    private static final TaggedLogger log = new TaggedLogger("ClockWidgetSettings");

    /**
     * The purchase prompt currently on screen, if any; kept so that a new prompt or dismissDialogs
     * can close it first.
     */
    private Dialog purchaseDialog;

    // Triples of (first old color, range length, first new color resource) used to map legacy colors
    private int[] colorTable = {R.color.purple_400, 14, R.color.red_100, R.color.deep_orange_50, 14, R.color.deep_purple_100,
            R.color.lightDetailsForegroundTint, 14, R.color.light_blue_100, R.color.design_fab_stroke_top_inner_color,
            14, R.color.green_100, R.color.teal_500, 14, R.color.yellow_100, R.color.darkDetailsForegroundDim,
            14, R.color.deep_orange_100, R.color.blue_A700, 10, R.color.blue_grey_100, R.color.orange_400,
            14, R.color.pink_100, R.color.grey_50, 14, R.color.indigo_100, R.color.cardview_shadow_start_color,
            14, R.color.cyan_100, R.color.light_blue_500, 14, R.color.light_green_100, R.color.accent_material_light,
            14, R.color.amber_100, R.color.bright_foreground_material_light, 10, R.color.brown_100, R.color.preference_fallback_accent_color,
            14, R.color.purple_100, R.color.black, 14, R.color.blue_100, R.color.ripple_material_light,
            14, R.color.teal_100, R.color.light_green_500, 14, R.color.lime_100, R.color.material_deep_teal_200,
            14, R.color.orange_100, R.color.green_50, 10, R.color.grey_100, R.color.background_material_light,
            0, R.color.black, R.color.green_50, 0, R.color.white};

    /**
     * Runs the settings migration on every construction. A configured widget below version 2 is
     * rewritten in place. An unconfigured widget whose legacy preference file, named after the
     * widget id, still holds a style key is converted from that file. Any Throwable in either path
     * is logged and the settings are cleared, so an unexpected legacy value resets the widget
     * instead of failing construction.
     */
    public ClockWidgetSettings(Context context, int widgetId, String type) {
        super(context, getTypeId(), Widget.Type.CLOCK, widgetId, type);
        try {
            if (prefs.getBoolean("isConfigured", false)) {
                // Check for necessity to upgrade originating from version 1 to 2
                int version = prefs.getInt("version", 1);
                if (version < 2) {
                    log.debug("Upgrading widget settings for " + widgetId + " from " + version + " to 2");
                    upgradeSettings(version, 2);
                }
            } else {
                SharedPreferences old_prefs = context.getSharedPreferences(widgetId + "", Context.MODE_PRIVATE);
                if (old_prefs.contains("style")) {
                    log.debug("Upgrading widget settings for " + widgetId + " from ORIGINAL to 2");
                    int styleId = 0;
                    // Only the legacy value black maps to style 1; any other value, including the
                    // white default, maps to style 2.
                    if (old_prefs.getString("style", "white").equals("black")) styleId = 1;
                    else styleId = 2;
                    // Features and flags start from the chosen style's defaults, with the three
                    // lowest feature bits and flag bit 0x100 cleared.
                    SharedPreferences.Editor editor = getEditor()
                            .putInt("styleId", styleId)
                            .putBoolean("clockOnClick", old_prefs.getBoolean("clock_on_click", true))
                            .putBoolean("clockAuto24H", old_prefs.getBoolean("auto_ampm", true))
                            .putBoolean("clockUse24H", old_prefs.getBoolean("ampm", true))
                            .putLong("features", getStyle(styleId).features & ~7L)
                            .putLong("flags", getStyle(styleId).flags & ~0x100L)
                            .putInt("version", 2)
                            .putBoolean("isConfigured", true);
                    // commit() writes synchronously, so the converted settings exist before the
                    // legacy keys are cleared on the next line; isConfigured is now true, so this
                    // branch is not taken again.
                    editor.commit();
                    old_prefs.edit().clear().commit();
                }
            }
        } catch (Throwable e) {
            log.warn("Cannot upgrade widget settings for " + widgetId + ": " + e);
            clearSettings();
        }
    }

    /**
     * Only the step from 1 to 2 is implemented; any other pair leaves the preferences untouched.
     * All changes go into one editor that is applied at the end, so the version bump lands
     * together with the rewritten keys.
     */
    private void upgradeSettings(int from_version, int to_version) {
        if (from_version == 1 && to_version == 2) {
            SharedPreferences.Editor editor = prefs.edit();
            // Transform features and flags to new style. Initial set of features is taken from default style equivalent
            long features = prefs.getInt("features", ~0);
            // Version 1 stored features and flags as int, so they are read with getInt; a missing
            // key defaults to ~0, which widens to a long with every bit set. The putLong for the
            // same key below replaces this pending removal in the editor.
            editor.remove("features");
            long flags = prefs.getInt("flags", ~0);
            editor.remove("flags");
            editor.putLong("features", ClockWidget.convertFeatures(features, flags, getCurrentStyle().features));
            editor.putLong("flags", ClockWidget.convertFlags(features, flags, getCurrentStyle().flags));
            // Transform colors to new style. Initial set of colors is taken from known predefined palette
            SparseArray<Integer> colors = new SparseArray<Integer>();
            for (int i = 0; i <= 13; i++) {
                String prefname = "color" + i;
                // -1 marks an unset color; set colors are collected under their new element index
                // from ClockWidget.convertColorIndex.
                int from_color = prefs.getInt(prefname, -1);
                editor.remove(prefname);
                if (from_color != -1) colors.put(ClockWidget.convertColorIndex(i), from_color);
            }
            for (int i = 0, count = colors.size(); i < count; i++) {
                int color = colors.valueAt(i);
                // colorTable is read in steps of three. A stored value between the first entry and
                // the first entry plus the length, both ends included, is shifted by the same
                // offset into the third entry's range and resolved through getColor. For example,
                // a value equal to the first entry plus 2 is written as the color of resource
                // third entry plus 2. A value outside every range is dropped, because its old key
                // was already removed.
                for (int p = 0; p < colorTable.length; p = p + 3) {
                    int delta = color - colorTable[p];
                    if (color >= colorTable[p] && color <= (colorTable[p] + colorTable[p + 1])) {
                        editor.putInt("color" + colors.keyAt(i), this.context.getResources().getColor(delta + colorTable[p + 2]));
                        break;
                    }
                }
            }
            // Transform fonts to new style. Copy all defined fonts under their new element numbers
            SparseArray<String> fonts = new SparseArray<String>();
            // Fonts 1 to 13 move to the keys given by ClockWidget.convertFontIndex; null means the
            // font was never set.
            for (int i = 1; i <= 13; i++) {
                String prefname = "font" + i;
                String from_font = prefs.getString(prefname, null);
                editor.remove(prefname);
                if (from_font != null) fonts.put(ClockWidget.convertFontIndex(i), from_font);
            }
            for (int i = 0, count = fonts.size(); i < count; i++) {
                editor.putString("font" + fonts.keyAt(i), fonts.valueAt(i));
            }
            // Transform text styles to new style
            int textFlags = prefs.getInt("textFlags", ~0);
            editor.remove("textFlags");
            // ~0 means that no text flags were stored, and then no textStyle keys are written.
            // Otherwise each of elements 1 to 10 gets its style derived from the shared bit set.
            if (textFlags != ~0) {
                for (int i = 1; i <= 10; i++) {
                    int flag = ClockWidget.convertTextStyle(textFlags, i);
                    editor.putInt("textStyle" + i, flag);
                }
            }
            float wide = prefs.getFloat("barrelFactor", 0);
            editor.remove("barrelFactor");
            if (wide != 0) {
                // Maps the old range -0.4..0.4 linearly onto -0.27..0.27: -0.4 gives -0.27, 0
                // gives 0 and 0.4 gives 0.27. A stored zero is treated as unset and is not written
                // back.
                editor.putFloat("barrelFactor", -0.27f + 0.54f * (wide - (-0.4f)) / 0.8f);
            }

            editor.putInt("version", 2);
            // apply() writes to disk asynchronously, but later reads through prefs in this process
            // already see the new values.
            editor.apply();
        }
    }

    /**
     * Returns OK at once when the current style has no customizations. Otherwise it returns
     * PENDING and reports the final Result later through callback. That happens after an
     * asynchronous purchase check and, if nothing was purchased, a prompt.
     */
    @Override
    public Result verifyPurchase(final BaseActivity activity, final ResultCallback callback) {
        boolean pro = hasCustomizations(getCurrentStyle());
        log.debug("Needs paying: " + pro);
        if (pro) {
            final ClockWidgetPurchaser purchaser = new ClockWidgetPurchaser(activity);
            purchaser.isPurchased2(new ClockWidgetPurchaser.PurchaseCallback() {
                @Override
                public void onPurchaseResult(ClockWidgetPurchaser purchaser, Boolean purchased) {
                    // A null purchase result counts as not purchased.
                    if (purchased != null && purchased) callback.onResult(Result.OK);
                    else {
                        // Only one prompt is kept; an older one is closed before the new one
                        // replaces it.
                        if (purchaseDialog != null) purchaseDialog.dismiss();
                        purchaseDialog = new AlertDialog.Builder(activity)
                                .setMessage(R.string.needsPro)
                                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Proceeding without buying removes the customizations and
                                        // commits that removal before reporting OK.
                                        resetCustomizations().commit();
                                        callback.onResult(Result.OK);
                                    }
                                })
                                .setNegativeButton(R.string.labelPurchasePro, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        log.debug("Starting purchase flow...");
                                        // Starts the purchase flow; a failed or cancelled purchase
                                        // shows a message and reports FAILED.
                                        purchaser.doPurchase2(new ClockWidgetPurchaser.PurchaseCallback() {
                                            @Override
                                            public void onPurchaseResult(ClockWidgetPurchaser purchaser, Boolean purchased) {
                                                log.debug("Purchase flow completed: " + purchased);
                                                if (purchased != null && purchased) callback.onResult(Result.OK);
                                                else {
                                                    activity.showMessage(R.string.purchaseFailed);
                                                    callback.onResult(Result.FAILED);
                                                }
                                            }
                                        });
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Closing the prompt some other way, for example with the
                                        // back key or through dismissDialogs, reports FAILED.
                                        callback.onResult(Result.FAILED);
                                    }
                                })
                                .create();
                        purchaseDialog.show();
                    }
                }
            });
            return Result.PENDING;
        }
        return Result.OK;
    }

    /**
     * Dismissing the prompt here also runs its dismiss listener, which reports FAILED to the
     * pending callback. The field is cleared so the prompt is not dismissed twice.
     */
    @Override
    public void dismissDialogs(BaseActivity activity) {
        if (purchaseDialog != null) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }
    }

    @Override
    public void save() {
        // Marks the settings as version 2 so the constructor does not upgrade them again. After
        // the base save, the widget is redrawn with the new settings.
        prefs.edit().putInt("version", 2).apply();
        super.save();
        ClockWidget.updateWidget(this.context, this.widgetId);
    }

    @Override
    public PreferenceFilter getStyle(int styleId) {
        // Styles are looked up by id in ClockWidget's style collection; setStyle treats a null
        // result as an unknown style and changes nothing.
        return ClockWidget.getInstance(this.context).getStyles().get(styleId);
    }

    /**
     * Queues removal of color keys in two blocks, N and N+15, on getEditor(); nothing is committed
     * here. With all=false N runs from 0 to 14, removing color0..color14 and color15..color29.
     * With all=true it starts at 1, so color0 and color15 stay.
     */
    public WidgetHost resetColors(boolean all) {
        SharedPreferences.Editor e = getEditor();
        for (int i = (all ? 1 : 0); i <= 14; i++) {
            e.remove("color" + i);
            e.remove("color" + (15 + i));
        }
        return this;
    }

    /**
     * Removes font1..font10 and font16..font25; the all argument does not change the range.
     */
    public WidgetHost resetFonts(boolean all) {
        SharedPreferences.Editor e = getEditor();
        for (int i = 1; i <= 10; i++) {
            e.remove("font" + i);
            e.remove("font" + (15 + i));
        }
        return this;
    }

    /**
     * Same key ranges as resetFonts, applied to the textStyle keys.
     */
    public WidgetHost resetTextStyles(boolean all) {
        SharedPreferences.Editor e = getEditor();
        for (int i = 1; i <= 10; i++) {
            e.remove("textStyle" + i);
            e.remove("textStyle" + (15 + i));
        }
        return this;
    }

    /**
     * Same key ranges as resetFonts, applied to the textFormat keys.
     */
    public WidgetHost resetTextFormats(boolean all) {
        SharedPreferences.Editor e = getEditor();
        for (int i = 1; i <= 10; i++) {
            e.remove("textFormat" + i);
            e.remove("textFormat" + (15 + i));
        }
        return this;
    }

    /**
     * Scales are removed only when all is false, covering scale1..scale14 and scale16..scale29;
     * resetCustomizations passes true and so keeps them.
     */
    public WidgetHost resetScales(boolean all) {
        if (!all) {
            SharedPreferences.Editor e = getEditor();
            for (int i = 1; i <= 14; i++) {
                e.remove("scale" + i);
                e.remove("scale" + (15 + i));
            }
        }
        return this;
    }

    /**
     * Returns true at the first setting that differs from the style. It checks colors 1..14 and
     * 16..29, then fonts, text styles and text formats 1..10 and 16..25, then three float settings
     * against their defaults. For colors, text styles and formats, a difference between the two
     * lookups (third argument true and false) counts; for fonts, any value from the false lookup
     * counts.
     */
    @Override
    protected boolean hasCustomizations(PreferenceFilter style) {
        if (super.hasCustomizations(style)) return true;
        for (int i = 1; i <= 14; i++)
            if (getColor(i, style, true) != getColor(i, style, false)) return true;
            else if (getColor(i + 15, style, true) != getColor(i + 15, style, false)) return true;
        for (int i = 1; i <= 10; i++)
            if (getFont(i, style, false) != null) return true;
            else if (getFont(i + 15, style, false) != null) return true;
        for (int i = 1; i <= 10; i++)
            if (getTextStyle(i, style, true) != getTextStyle(i, style, false)) return true;
            else if (getTextStyle(i + 15, style, true) != getTextStyle(i + 15, style, false)) return true;
        for (int i = 1; i <= 10; i++)
            if (!StringCodec.isEqual(getTextFormat(i, style, true), getTextFormat(i, style, false))) return true;
            else if (!StringCodec.isEqual(getTextFormat(i + 15, style, true), getTextFormat(i + 15, style, false))) return true;
        // These defaults match the getters below and the keys that resetCustomizations removes.
        if (prefs.getFloat("nextAlarmIconWeight", 1.0f) != 1.0f) return true;
        if (prefs.getFloat("nextAlarmIconScale", 1.0f) != 1.0f) return true;
        if (prefs.getFloat("barrelFactor", 0.0f) != 0.0f) return true;
        return false;
    }

    @Override
    public WidgetHost resetCustomizations() {
        // Resets with all=true, which leaves color0, color15 and the scale keys in place, then
        // drops the three float settings that hasCustomizations checks.
        super.resetCustomizations();
        resetColors(true);
        resetFonts(true);
        resetTextStyles(true);
        resetTextFormats(true);
        resetScales(true);
        getEditor().remove("barrelFactor")
                .remove("nextAlarmIconWeight")
                .remove("nextAlarmIconScale");
        return this;
    }

    @Override
    public WidgetHost resetAll() {
        // Uses all=false, so the colors from index 0 and the scales are removed too, along with
        // the clock behaviour switches and the overlap settings.
        super.resetAll();
        resetColors(false);
        resetFonts(false);
        resetTextStyles(false);
        resetTextFormats(false);
        resetScales(false);
        getEditor().remove("clockAuto24H")
                .remove("clockUse24H")
                .remove("clockOnClick")
                .remove("barrelFactor")
                .remove("horizontalOverlap")
                .remove("verticalOverlap")
                .remove("nextAlarmIconWeight")
                .remove("nextAlarmIconScale");
        return this;
    }

    @Override
    public int getDefaultStyleId() {
        // Takes the first id that ClockWidget lists, so at least one style must be defined.
        return ClockWidget.getInstance(this.context).getStyleIds()[0];
    }

    /**
     * Stages the new style id and adapts the stored flags and features to it. Like the reset
     * helpers, it only queues edits and leaves committing to the caller. An unknown id changes
     * nothing.
     */
    @Override
    public WidgetHost setStyle(int styleId) {
        PreferenceFilter oldstyle = getCurrentStyle();
        PreferenceFilter newstyle = getStyle(styleId);
        if (newstyle != null) {
            SharedPreferences.Editor e = getEditor().putInt("styleId", styleId);
            // Switching within the same style family keeps per-element settings; the flags and
            // features are merged on every change, as the styles of a family differ in them.
            if (needsReset(getStyleId(), styleId)) {
                // Moving to another style family drops the per-element settings and the layout
                // floats, so values tuned for the old family are not carried over.
                resetColors(false);
                resetFonts(false);
                resetTextStyles(false);
                resetTextFormats(false);
                resetScales(false);
                e.remove("barrelFactor")
                        .remove("horizontalOverlap")
                        .remove("verticalOverlap")
                        .remove("nextAlarmIconWeight")
                        .remove("nextAlarmIconScale");
            }

            // Keep user flags both styles share, take the remaining ones from the new style.
            if (prefs.contains("flags")) {
                long flags = prefs.getLong("flags", ~0);
                // Example: old style flags 0110 and new style flags 0011 give mask 0010. A stored
                // 0000 becomes (0000 & 0010) | (0011 & 1101) = 0001, so the user's cleared shared
                // bit survives and the bit only the new style has is turned on. Without a stored
                // value the key stays absent.
                long mask = (oldstyle.flags & newstyle.flags);
                e.putLong("flags", (flags & mask) | (newstyle.flags & ~mask));
            }
            // Keep user features both styles share, take the remaining ones from the new style.
            if (prefs.contains("features")) {
                long features = prefs.getLong("features", ~0);
                // The padded bit, passed to FormatPatterns below, always comes from the new style.
                long mask = (oldstyle.features & newstyle.features) & ~ClockWidget.PADDED;
                e.putLong("features", (features & mask) | (newstyle.features & ~mask));
            }
        }
        return this;
    }

    @Override
    public boolean needsReset(int oldStyle, int newStyle) {
        // Styles in the same hundred form a family: going from 101 to 105 keeps settings, while
        // going from 101 to 203 needs a reset.
        return (oldStyle / 100) != (newStyle / 100);
    }

    public boolean isAuto24Hour() {
        return prefs.getBoolean("clockAuto24H", true);
    }

    public boolean isUse24Hour() {
        return prefs.getBoolean("clockUse24H", true);
    }

    public boolean isUsing24HourFormat(Context context) {
        // With the automatic option on, the system's 24-hour setting wins; otherwise the stored
        // choice is used. Both switches default to true.
        return isAuto24Hour() ? DateFormat.is24HourFormat(context) : isUse24Hour();
    }

    public boolean isOnClickEnabled() {
        return prefs.getBoolean("clockOnClick", true);
    }

    public float getNextAlarmIconWeight() {
        return prefs.getFloat("nextAlarmIconWeight", 1.0f);
    }

    public float getNextAlarmIconScale() {
        return prefs.getFloat("nextAlarmIconScale", 1.0f);
    }

    public String formatTime(PreferenceFilter style, boolean absolute) {
        // The padded feature is checked against style, with absolute passed through to
        // isFeatureEnabled.
        return FormatPatterns.timeFormat(isUsing24HourFormat(this.context), isFeatureEnabled(style, ClockWidget.PADDED, absolute), context.getResources().getConfiguration().locale);
    }

    public String formatDate(PreferenceFilter style, boolean absolute) {
        return FormatPatterns.dateFormat(isUsing24HourFormat(this.context), isFeatureEnabled(style, ClockWidget.PADDED, absolute), context.getResources().getConfiguration().locale);
    }

    public String formatWeekday(PreferenceFilter style, boolean absolute) {
        // Only the locale shapes the weekday pattern; style and absolute are not used.
        return FormatPatterns.weekdayFormat(this.context.getResources().getConfiguration().locale);
    }

    public String formatWithPattern(String pattern, PreferenceFilter style, boolean absolute) {
        return FormatPatterns.format(pattern, isUsing24HourFormat(this.context), isFeatureEnabled(style, ClockWidget.PADDED, absolute), context.getResources().getConfiguration().locale);
    }

    /**
     * Static because the constructor must pass it to super before the instance exists.
     */
    public static String getTypeId() {
        return "CLOCK.1.";
    }
}
