/*
 * Reads each element's colour, scale, text style, pattern, font and features from the widget's
 * private preferences file, falling back to the current style. Writes go through one shared editor
 * that batches changes until commit. save commits that batch and, for a working copy, copies the
 * whole file over the widget's own. Styles come from subclasses through getStyle and
 * getDefaultStyleId, and verifyPurchase and dismissDialogs are hooks that succeed or do nothing
 * here.
 */
package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordafen.miwidgets.BaseActivity;

import java.util.Map;
import java.util.Set;

/**
 * The settings of one widget, in a preferences file named from the type id, the widget id and the
 * settings type: type null is the widget's own file, type "edit" the working copy that the settings
 * screen edits, so that nothing unsaved reaches the widget.
 */
public abstract class WidgetHost {

    public enum Result { OK, FAILED, PENDING }

    public interface ResultCallback {
        void onResult(Result result);
    }

    public final Context context;
    public final int widgetId;
    /**
     * The name of this host's preferences file.
     */
    public final String preferencesName;
    protected final String typeId;
    protected SharedPreferences prefs;
    /**
     * Created on first use and dropped on commit or clearSettings; setStyle, resetAll and save all
     * write through it.
     */
    private SharedPreferences.Editor editor;

    public WidgetHost(Context context, String typeId, Widget.Type widgetType, int widgetId, String type) {
        this.context = context;
        this.typeId = typeId;
        this.widgetId = widgetId;
        this.preferencesName = fileName(typeId, widgetId, type);
        this.prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private static String fileName(String typeId, int widgetId, String type) {
        // E.g. typeId "clock", widget 12 and type "edit" give "clock12.edit"; type null gives
        // "clock12".
        return typeId + widgetId + (type == null ? "" : "." + type);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * One editor, whose changes stay staged until commit().
     */
    public SharedPreferences.Editor getEditor() {
        if (editor == null) editor = prefs.edit();
        return editor;
    }

    public void commit() {
        if (editor != null) {
            // commit() writes synchronously, and the editor is then dropped so the next write
            // starts a new batch.
            editor.commit();
            editor = null;
        }
    }

    public void clearSettings() {
        // Staged changes are discarded first, so a later commit cannot write them back.
        editor = null;
        prefs.edit().clear().commit();
    }

    /**
     * Commits, marks the settings configured and, for a working copy, writes them into the
     * widget's own file.
     */
    public void save() {
        // isConfigured goes into this host's file, and the copy below carries it into the own
        // file.
        getEditor().putBoolean("isConfigured", true);
        commit();
        SharedPreferences own = context.getSharedPreferences(fileName(typeId, widgetId, null), Context.MODE_PRIVATE);
        // Within a process, getSharedPreferences returns one instance per name, so identity tells
        // whether this host already is the own file.
        if (own != prefs) copy(prefs, own);
    }

    /**
     * Replaces everything in to with the entries of from.
     */
    static void copy(SharedPreferences from, SharedPreferences to) {
        // clear() is applied before the puts when the editor commits, so keys missing from from
        // are removed from to.
        SharedPreferences.Editor e = to.edit().clear();
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Integer) e.putInt(key, (Integer) value);
            else if (value instanceof Long) e.putLong(key, (Long) value);
            else if (value instanceof Float) e.putFloat(key, (Float) value);
            else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
            else if (value instanceof String) e.putString(key, (String) value);
            else if (value instanceof Set) e.putStringSet(key, (Set<String>) value);
        }
        // Synchronous, so the target is complete when copy returns.
        e.commit();
    }

    public int getStyleId() {
        // With no stored id, the subclass's default style is used.
        return prefs.getInt("styleId", getDefaultStyleId());
    }

    /**
     * The stored style, or the default style when the stored id names none.
     */
    public PreferenceFilter getCurrentStyle() {
        PreferenceFilter style = getStyle(getStyleId());
        // The default id must name a style, or this returns null.
        return style != null ? style : getStyle(getDefaultStyleId());
    }

    public PreferenceFilter getPreferenceFilter() {
        return getCurrentStyle();
    }

    public abstract PreferenceFilter getStyle(int styleId);

    public abstract int getDefaultStyleId();

    public WidgetHost setStyle(int styleId) {
        // Only staged; it takes effect on commit or save.
        getEditor().putInt("styleId", styleId);
        return this;
    }

    public boolean needsReset(int oldStyle, int newStyle) {
        // Any two differing ids call for a reset; equal ids never do.
        return oldStyle != newStyle;
    }

    // Each getter gives the style's own value when absolute, else the stored one, falling back to
    // the style's.

    public int getColor(int index, PreferenceFilter style, boolean absolute) {
        // E.g. index 3, not absolute, gives the stored color3, else style.values[3]; the index
        // must lie within values.
        return absolute ? style.values[index] : prefs.getInt("color" + index, style.values[index]);
    }

    public float getScale(int index, PreferenceFilter style, boolean absolute) {
        // The style argument plays no part here or in the next three getters; their defaults are
        // 1.0, 0 and null.
        return absolute ? 1.0f : prefs.getFloat("scale" + index, 1.0f);
    }

    public int getTextStyle(int index, PreferenceFilter style, boolean absolute) {
        return absolute ? 0 : prefs.getInt("textStyle" + index, 0);
    }

    public String getTextFormat(int index, PreferenceFilter style, boolean absolute) {
        return absolute ? null : prefs.getString("textFormat" + index, null);
    }

    public String getFont(int index, PreferenceFilter style, boolean absolute) {
        return absolute ? null : prefs.getString("font" + index, null);
    }

    public boolean isFeatureEnabled(PreferenceFilter style, long bit, boolean absolute) {
        // Stored features replace the style's as a whole rather than merging with them, and every
        // bit of bit must be on.
        long features = absolute ? style.features : prefs.getLong("features", style.features);
        return (features & bit) == bit;
    }

    /**
     * The base counts no customization of its own; kinds of widget add theirs.
     */
    protected boolean hasCustomizations(PreferenceFilter style) {
        return false;
    }

    public WidgetHost resetCustomizations() {
        return this;
    }

    /**
     * Removes the style choice and the stored features and flags.
     */
    public WidgetHost resetAll() {
        // Staged until commit; after that, reads fall back to the default style id and to the
        // style's features.
        getEditor().remove("styleId").remove("features").remove("flags");
        return this;
    }

    /**
     * Checks whether the settings may be saved. OK and FAILED are final; PENDING means the answer
     * comes later through the callback.
     */
    public Result verifyPurchase(BaseActivity activity, ResultCallback callback) {
        // Always OK here, so save proceeds at once.
        return Result.OK;
    }

    /**
     * Closes the dialogs that verifyPurchase left open.
     */
    public void dismissDialogs(BaseActivity activity) {
    }
}
