/*
 * Application class that builds one shared checkout Billing on demand and keeps an ActivityState
 * for each live activity. Lifecycle callbacks registered in onCreate create that state when an
 * activity is created and hook its result callback into BaseActivity instances. On destruction
 * they unhook the callback and stop the state's delegate. getActivityDelegate looks up the state
 * and starts an ActivityCheckout on first use. Activities with no recorded state get null.
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.nordafen.common.StringCodec;
import com.nordafen.common.Strings;
import com.nordafen.common.log.TaggedLogger;
import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.miwidgets.clock.impl.ClockWidgetImpl;

import java.util.HashMap;
import java.util.Map;

import org.solovyev.android.checkout.Logger;

public class ClockMainApplication extends Application {

    /**
     * Receives billing library messages only when debug is set.
     */
    private static final TaggedLogger billingLog = new TaggedLogger("Billing");

    /**
     * The public constructor passes false, so only a subclass using the protected constructor can
     * turn on billing logging.
     */
    private final boolean debug;

    private org.solovyev.android.checkout.Billing billing;

    /**
     * Keyed by activity instance; an entry lives from onActivityCreated until onActivityDestroyed
     * removes it.
     */
    private Map<Activity, ActivityState> activityStates = new HashMap<Activity, ActivityState>();
    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ActivityState state = new ActivityState(activity);
            activityStates.put(activity, state);

            // Only BaseActivity accepts result callbacks; other activities still get a state, but
            // their results never reach the delegate.
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).addResultCallback(state.getResultCallback());
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removing here, rather than only reading, drops the map's reference to the destroyed
            // activity.
            ActivityState state = activityStates.remove(activity);

            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).removeResultCallback(state.getResultCallback());
            }

            // Stops the delegate only if one was started; a state whose delegate was never
            // requested has nothing to stop.
            state.release();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

    };

    public ClockMainApplication() {
        // The platform creates the application through this no-argument constructor, so a normal
        // launch runs with debug off.
        this(false);
    }

    protected ClockMainApplication(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        ClockWidgetImpl.initialize(this);
    }

    public org.solovyev.android.checkout.Billing getBilling() {
        // Built on first request and then reused, so every activity's delegate shares one Billing.
        if (billing == null) {
            billing = new org.solovyev.android.checkout.Billing(this, new org.solovyev.android.checkout.Billing.DefaultConfiguration() {

                @Override
                public String getPublicKey() {
                    // The key text passes through StringCodec.decode before the library receives
                    // it.
                    return StringCodec.decode("O4jGHFMf2Y8RHD/IZK+Ol2ovJ11BMzCmqzjWZPFA7rfL" +
                            "4Uo5uC09AshYyC7ZDiupDeB92oW/bm8US1MzlzMQlVYEXBVaUsFuGP6u8UwaKnYQvTwL1Sb/UA3AdkSo/1Ppzfoy" +
                            "2kDnRJoaH8EkbxJGZ3veWX17/KOFwnAiM/AwfRLlli+nNr5D/XqREi6tYYxMXO0mZeb5/NGi9liCbb/OTcxShhtu" +
                            "06j82Mlur7PjSBCWPSOpQq82GRaGAj0Zk7Nv2kKEqh/zdaNlmE08RcvDnWaX760cH883sPiMsrne09gux+dyTw6i" +
                            "Ost7FwbdatYbd/ortxckygakqFxz6ptcAsYtYS5bRs1NBOjwynSR0LA/llu04DmwAyW356U9VLIzHEiEfyNT");
                }

            });

            // Route the billing library's log output through the app logger
            if (debug) {
                // setLogger is static on Billing and sits inside the null check, so it is
                // installed at most once, when billing is first built with debug set.
                org.solovyev.android.checkout.Billing.setLogger(new Logger() {

                    @Override
                    public void e(String tag, String message) {
                        // Tag and message become one line joined by " - "; for example, tag
                        // "Checkout" and message "ok" log as "Checkout - ok".
                        billingLog.error(Strings.join(" - ", tag, message));
                    }

                    @Override
                    public void w(String tag, String message) {
                        billingLog.warn(Strings.join(" - ", tag, message));
                    }

                    @Override
                    public void i(String tag, String message) {
                        billingLog.info(Strings.join(" - ", tag, message));
                    }

                    @Override
                    public void e(String tag, String message, Throwable error) {
                        billingLog.error(Strings.join(" - ", tag, message), error);
                    }

                    // Verbose and debug output, plus the throwable variants of info and warn, are
                    // discarded.
                    @Override
                    public void v(String tag, String message) {
                    }

                    @Override
                    public void v(String tag, String message, Throwable error) {
                    }

                    @Override
                    public void d(String tag, String message) {
                    }

                    @Override
                    public void d(String tag, String message, Throwable error) {
                    }

                    @Override
                    public void i(String tag, String message, Throwable error) {
                    }

                    @Override
                    public void w(String tag, String message, Throwable error) {
                    }

                });
            }
        }

        return billing;
    }

    public org.solovyev.android.checkout.ActivityCheckout getActivityDelegate(Activity activity) {
        ActivityState state = activityStates.get(activity);
        // Returns null for an activity created before the callbacks were registered or already
        // destroyed; for a known activity, getDelegate creates and starts the delegate on first
        // call.
        return state != null ? state.getDelegate() : null;
    }

    private static class ActivityState {

        public final Activity activity;
        private org.solovyev.android.checkout.ActivityCheckout delegate;
        private BaseActivity.ResultCallback resultCallback;

        public ActivityState(Activity activity) {
            this.activity = activity;
        }

        public org.solovyev.android.checkout.ActivityCheckout getDelegate() {
            if (delegate == null) {
                // start() is called exactly once, right after the delegate is created.
                delegate = org.solovyev.android.checkout.Checkout.forActivity(activity, ((ClockMainApplication) activity.getApplication()).getBilling());
                delegate.start();
            }

            return delegate;
        }

        public BaseActivity.ResultCallback getResultCallback() {
            if (resultCallback == null) {
                resultCallback = new BaseActivity.ResultCallback() {

                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean consumed) {
                        // Every result is forwarded to the delegate, creating and starting one if
                        // needed, and false is returned whatever the delegate does with it.
                        getDelegate().onActivityResult(requestCode, resultCode, data);
                        return false;
                    }

                };
            }

            return resultCallback;
        }

        private void release() {
            if (delegate != null) {
                delegate.stop();
                // Clearing the field means any later getDelegate call would create and start a
                // fresh delegate.
                delegate = null;
            }
        }

    }

}
