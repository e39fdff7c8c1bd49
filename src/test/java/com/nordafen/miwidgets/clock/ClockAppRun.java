/*
 * Drives the app end to end under Robolectric, with native graphics so that views draw real
 * pixels. A shadow launcher places a widget, and its configure activity is built, screenshotted
 * and saved. The main activity is then started and screenshotted together with all its visible
 * texts. Finally the widget's view is laid out and drawn. Each image is written as a PNG under
 * target/screens, and a line describing it is printed.
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.nordafen.miwidgets.clock.impl.ClockWidgetImpl;
import com.nordafen.miwidgets.clock.round.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: runs the app as a device and a launcher would and writes screenshots of the
 * main screen, the settings screen and the placed widget to target/screens/. Run it with
 * mvn test -Dtest=ClockAppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockAppRun {

    @Test
    public void run() throws Exception {
        UnpaidBillingService.bind(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

        // The launcher places a widget and opens its configure activity; the user presses Save.
        int widgetId = launcher.createWidget(ClockWidgetImpl.class, R.layout.clock_widget);
        // Passing the widget id as EXTRA_APPWIDGET_ID is how a launcher opens the configure
        // activity for that particular widget.
        ActivityController<ClockWidgetSettingsActivity> settings = Robolectric.buildActivity(ClockWidgetSettingsActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        // Runs posted work, such as fragment transactions, so that the pager and its pages exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) settings.get().findViewById(R.id.pager);
        StringBuilder pages = new StringBuilder();
        // The page titles are used only in the printed description.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) pages.append(pager.getAdapter().getPageTitle(i)).append(' ');
        screenshot(settings.get(), "settings", "the settings screen: preview above the pages " + pages);
        settings.get().findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Save: result " + (shadowOf(settings.get()).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + ", finishing " + settings.get().isFinishing());

        ActivityController<ClockMainActivity> main = Robolectric.buildActivity(ClockMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(main.get(), "main", "the main screen: " + texts(main.get().findViewById(R.id.content)));

        View widget = launcher.getViewFor(widgetId);
        // A view from the shadow launcher has no size until it is measured and laid out; without
        // this step it would be drawn into a 1x1 bitmap.
        widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 400, 400);
        write(widget, "widget", "the placed widget " + widgetId + ": the round clock drawn from its saved settings");
    }

    private static String texts(View view) {
        // Collects texts depth first, each in brackets; TextView subclasses such as buttons are
        // included too.
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "] ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static void screenshot(Activity activity, String name, String what) throws Exception {
        // The root of the decor view captures the whole window, not only the content area.
        write(activity.getWindow().getDecorView().getRootView(), name, what);
    }

    private static void write(View view, String name, String what) throws Exception {
        // Clamped to 1 because Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens relative to the working directory on first use.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(file + ": " + what);
    }
}
