/*
 * Checks that saving the clock widget's settings is gated by a pro purchase only when the style
 * was customized. An uncustomized save finishes at once. A customized save first shows the
 * needsPro dialog: its positive button drops the customizations and saves, and its negative button
 * leads through billing to a purchaseFailed toast with nothing saved. The other tests check that
 * the application gives each activity one ActivityCheckout, from setup until destroy, and that
 * only the debug application writes Billing logs.
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.nordafen.miwidgets.clock.round.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Purchase;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGateTest {

    /**
     * The cast assumes Robolectric builds ClockMainApplication, or the DebugApp subclass, as the
     * application.
     */
    private final ClockMainApplication app = (ClockMainApplication) RuntimeEnvironment.getApplication();
    private ActivityController<ClockWidgetSettingsActivity> screen;
    /**
     * Set by each save() call, so own() means something only after save() has run.
     */
    private int id;

    @Before
    public void bind() {
        // Robolectric sets up a fresh application for every test, so the binding is redone before
        // each one. Without it, the app's bind to Play billing reaches no service.
        UnpaidBillingService.bind(app);
    }

    private SharedPreferences own() {
        // The widget's saved settings. The copy being edited lives in the same name plus ".edit",
        // as save() shows.
        return app.getSharedPreferences("CLOCK.1." + id, Context.MODE_PRIVATE);
    }

    /** Opens the settings of a new widget, customizes colour 1 if asked, presses Save. */
    private void save(boolean customize) throws Exception {
        id = TestSupport.placeWidget();
        screen = TestSupport.openSettings(id);
        if (customize) {
            // Writing the bitwise complement of the style's colour at index 1 always gives a
            // different value, because ~x never equals x. For example, 0xFF000000 becomes
            // 0x00FFFFFF, so the style always counts as customized.
            int color = new ClockWidgetSettings(app, id, "edit").getCurrentStyle().values[1];
            // commit() rather than apply(), so the value is written before Save is clicked.
            app.getSharedPreferences("CLOCK.1." + id + ".edit", Context.MODE_PRIVATE).edit().putInt("color1", ~color).commit();
        }
        screen.get().findViewById(R.id.save).performClick();
        TestSupport.idle();
    }

    private AlertDialog needsPro() throws Exception {
        // The dialog appears only after billing has answered on its own thread, so this polls
        // instead of idling once.
        TestSupport.awaitBilling(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Appending "" turns the CharSequence into a String so assertEquals compares text.
        assertEquals(app.getString(R.string.needsPro), ((TextView) dialog.findViewById(android.R.id.message)).getText() + "");
        return dialog;
    }

    /**
     * All three signs of a save must agree: the isConfigured flag, the activity finishing, and the
     * result code.
     */
    private void assertSaved(boolean saved) {
        assertEquals(saved, own().getBoolean("isConfigured", false));
        assertEquals(saved, screen.get().isFinishing());
        assertEquals(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void saveWithoutCustomizationSavesAtOnce() throws Exception {
        save(false);
        assertNull(ShadowDialog.getLatestDialog());
        assertSaved(true);
    }

    @Test
    public void proceedResetsCustomizationsAndSaves() throws Exception {
        save(true);
        // Until the dialog is answered, nothing is saved and the screen stays open.
        assertSaved(false);
        needsPro().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertSaved(true);
        // Proceeding removes the customized key from the saved file, so the widget keeps the
        // style's own colour.
        assertFalse(own().contains("color1"));
    }

    @Test
    public void refusedPurchaseOrDismissKeepsScreenUnsaved() throws Exception {
        save(true);
        needsPro().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        final String failed = app.getString(R.string.purchaseFailed);
        // The refusal comes back asynchronously and shows as a toast, because the bound service
        // refuses every purchase.
        TestSupport.awaitBilling(new Callable<Boolean>() {
            public Boolean call() {
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertSaved(false);
        // The screen stays usable: pressing Save again brings the dialog back.
        screen.get().findViewById(R.id.save).performClick();
        AlertDialog again = needsPro();
        // Pausing and stopping the screen closes the dialog without saving, so a dismissal counts
        // the same as a refusal.
        screen.pause().stop();
        TestSupport.idle();
        assertFalse(again.isShowing());
        assertSaved(false);
    }

    @Test
    public void billingPerActivity() throws Exception {
        ActivityController<ClockMainActivity> main = Robolectric.buildActivity(ClockMainActivity.class);
        // No checkout exists before the activity is set up. setup() creates it, and later calls
        // return that same instance.
        assertNull(app.getActivityDelegate(main.get()));
        main.setup();
        final ActivityCheckout checkout = app.getActivityDelegate(main.get());
        assertSame(checkout, app.getActivityDelegate(main.get()));
        // One-element arrays let the anonymous listeners set a value the test can read.
        final boolean[] ready = {false};
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                ready[0] = true;
            }
        });
        TestSupport.awaitBilling(new Callable<Boolean>() {
            public Boolean call() {
                return ready[0];
            }
        });
        final int[] error = {0};
        checkout.createPurchaseFlow(7, new EmptyRequestListener<Purchase>() {
            @Override
            public void onError(int response, Exception e) {
                error[0] = response;
            }
        });
        // The CANCELED result for request code 7 reaches the purchase flow created just above,
        // whose listener must get a non-zero response.
        shadowOf(main.get()).callOnActivityResult(7, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertNotEquals(0, error[0]);
        // The normal application writes nothing under the Billing log tag.
        assertTrue(ShadowLog.getLogsForTag("Billing").isEmpty());
        main.pause().stop().destroy();
        assertNull(app.getActivityDelegate(main.get()));
        // After destroy, the flow for code 7 is gone, so looking it up must throw
        // IllegalArgumentException.
        try {
            checkout.getPurchaseFlow(7);
            fail("not stopped");
        } catch (IllegalArgumentException stopped) {
        }
    }

    public static class DebugApp extends ClockMainApplication {
        public DebugApp() {
            super(true);
        }
    }

    @Test
    @Config(application = DebugApp.class)
    public void debugAppLogsBilling() {
        // Here app is a DebugApp, because of the @Config on this test.
        ActivityCheckout checkout = app.getActivityDelegate(Robolectric.buildActivity(ClockMainActivity.class).setup().get());
        checkout.createPurchaseFlow(7, new EmptyRequestListener<Purchase>());
        checkout.onActivityResult(7, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertFalse(ShadowLog.getLogsForTag("Billing").isEmpty());
        // Billing's logger is static, so a new default logger is put back to keep the debug logger
        // from carrying into later tests.
        Billing.setLogger(Billing.newLogger());
    }
}
