/*
 * Tracks whether any activity is started, and turns the first start and the last stop into
 * visibility events. onCreate installs a listener that forwards those events to VisibilityHandler
 * and registers lifecycle callbacks that keep a running count. It then stores the application
 * context and initializes the other components.
 */
package com.mivorio.dev137436.app312524;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

/**
 * Application that reports app-wide foreground and background changes to visibilityListener, and
 * updates the launch count and install date stored by android-rate on every process start.
 */
public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    /**
     * Set in onCreate, so getAppContext returns null before the application has been created.
     */
    private static Context appContext;
    /**
     * Public and static, so other code can replace it; the callbacks skip dispatch when it is
     * null.
     */
    public static VisibilityListener visibilityListener;

    /**
     * Number of activities started and not yet stopped.
     */
    public int startedActivityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Hidden events also pass the stored application context, which onCreate assigns after the
     * callbacks are registered.
     */
    static void dispatchVisibility(boolean isVisible) {
        if (isVisible)
            VisibilityHandler.onVisible();
        else
            VisibilityHandler.onHidden(appContext);
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean isVisible);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        visibilityListener = new VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                dispatchVisibility(isVisible);
            }
        };

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Only the step from 0 to 1 reports visible. When one activity opens another, the
                // new one starts before the old one stops, so the count goes 1, 2, 1 and no event
                // fires.
                if (startedActivityCount == 1 && visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // Reaching 0 means no activity is started, so the app is reported hidden.
                if (startedActivityCount == 0 && visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        resources = getResources();
        appContext = getApplicationContext();
        Garbler.initialize();
        AdLoader.initialize(this);
        // monitor() records the install date on first launch, and adds one to the launch count.
        // onCreate runs once per process, so each process start adds one. A stored 4 becomes 5.
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(1)
                .setMessage(R.string.rate_popup_text).monitor();
    }
}
