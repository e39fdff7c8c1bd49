/*
 * Runs a widget's settings screen around a working copy of its settings. onCreate opens two
 * WidgetHosts for the same widget, the widget's own file and the copy named by getEditDescriptor,
 * and on a first start fills the copy from the own file. While the screen is started, every change
 * to the copy refreshes the preview. Save asks verifyPurchase and, once the answer is OK (at once
 * or later through the callback), saves the copy into the own file, updates the widget and
 * finishes with RESULT_OK. An invalid widget id finishes the activity and leaves settings null,
 * which later steps check.
 */
package com.nordafen.miwidgets.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.miwidgets.clock.round.R;

/**
 * The settings screen of one widget: a live preview, a pager of settings pages and a Save button.
 * The pages edit a working copy of the settings; Save writes it into the widget's own settings.
 */
public abstract class BaseWidgetSettingsFragment extends Fragment {

    protected ViewPager pager;
    protected WidgetHost settings;
    protected int widgetId;
    /**
     * A null type, which names the widget's own file.
     */
    protected WidgetDescriptor info = new WidgetDescriptor(null);
    private WidgetPreview preview;

    /**
     * Refreshes the preview on any change to the working copy, whatever the key.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener previewListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (preview != null) preview.update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        widgetId = getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // super.onCreate still runs on this path, since a Fragment must call it before returning.
        if (!isWidgetIdValid(widgetId)) {
            super.onCreate(savedInstanceState);
            getActivity().finish();
            return;
        }
        Context context = getContext();
        // own reads the widget's own file; settings is the working copy that the pages edit.
        WidgetHost own = createSettings(context, widgetId, getDescriptor().type);
        settings = createSettings(context, widgetId, getEditDescriptor().type);
        // A recreated screen keeps the copy it was editing; its restored pages need settings.
        if (savedInstanceState == null) WidgetHost.copy(own.getPreferences(), settings.getPreferences());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no settings there is no view, so onViewCreated is not reached.
        if (settings == null) return null;
        View view = inflater.inflate(R.layout.widget_settings, container, false);
        pager = view.findViewById(R.id.pager);
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preview = createPreview(view.findViewById(R.id.preview));
        // First draw, before any preference has changed.
        preview.update();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (settings == null) return;
        // Listens only between onStart and onStop, so changes made while stopped do not redraw the
        // preview.
        settings.getPreferences().registerOnSharedPreferenceChangeListener(previewListener);
        registerPreferenceListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (settings == null) return;
        settings.getPreferences().unregisterOnSharedPreferenceChangeListener(previewListener);
        unregisterPreferenceListener();
        // Closes any dialogs verifyPurchase left open, so none outlive the visible screen.
        settings.dismissDialogs((BaseActivity) getActivity());
    }

    private void save() {
        final BaseActivity activity = (BaseActivity) getActivity();
        WidgetHost.ResultCallback callback = new WidgetHost.ResultCallback() {
            @Override
            public void onResult(WidgetHost.Result result) {
                // FAILED and PENDING leave the working copy unsaved and the screen open.
                if (result != WidgetHost.Result.OK) return;
                // The own file is written before the widget is updated, so the update reads the
                // saved settings.
                settings.save();
                updateWidget();
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
                activity.finish();
            }
        };
        WidgetHost.Result result = settings.verifyPurchase(activity, callback);
        // OK or FAILED is handled at once; PENDING waits for verifyPurchase to call back.
        if (result != WidgetHost.Result.PENDING) callback.onResult(result);
    }

    protected abstract void registerPreferenceListener();

    protected abstract void unregisterPreferenceListener();

    protected abstract boolean isWidgetIdValid(int widgetId);

    protected abstract void updateWidget();

    protected abstract WidgetHost createSettings(Context context, int widgetId, String type);

    public abstract WidgetDescriptor getDescriptor();

    public abstract WidgetPreview createPreview(ViewGroup list);

    public abstract WidgetDescriptor getEditDescriptor();
}
