package com.mivorio.dev137436.app312524;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

/**
 * Application that reports app-wide foreground and background changes to visibilityListener, and
 * updates the launch count and install date stored by a.a.a on every process start.
 */
public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    public static VisibilityListener visibilityListener;

    public int startedActivityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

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
        // Runs in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate or any other app code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts started activities rather than resumed ones. During a switch the next
                // activity starts before the previous one stops, so the count goes 1, 2, 1 and
                // never reaches 0. The listener fires only on the 0 to 1 and 1 to 0 steps.
                startedActivityCount++;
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
                if (startedActivityCount == 0 && visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        resources = getResources();
        // getAppContext returns null until this line has run.
        appContext = getApplicationContext();
        Garbler.initialize();
        AdLoader.initialize(this);
        a.a.a.a_2 rate = a.a.a.a_2.a(this);
        rate.c = 1;
        rate.d = 0;
        rate.e_3 = 1;
        rate.b_3.g_3 = R.string.rate_popup_text;
        // Record the install date on first launch
        if (rate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        Context rateContext = rate.a_5;
        // onCreate runs once per process, so each process start adds one. A stored 4 becomes 5.
        int launchTimes = a.a.a.e.c(rate.a_5) + 1;
        SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
