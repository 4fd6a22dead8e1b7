package com.mivorio.dev137436.app312524;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

/** The process start: rate-prompt counters and the app-wide foreground state. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void eachProcessStartCountsOneLaunchAndKeepsTheInstallDate() throws Exception {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // A fresh install in a fresh process: the runner's sandbox keeps AppRate's singleton
        // from an earlier test, bound to that test's application, so it is dropped here.
        prefs.edit().clear().commit();
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        long before = System.currentTimeMillis();

        app.onCreate();
        long installDate = prefs.getLong("android_rate_install_date", 0);
        assertTrue(installDate >= before && installDate <= System.currentTimeMillis());
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        app.onCreate(); // the next process start
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
    }

    @Test
    public void startingAndStoppingTheLauncherReportsVisibleThenHidden() {
        Device.boot();
        ActivityController<Podcast7025> controller = Robolectric.buildActivity(Podcast7025.class).setup();
        Device.settle();
        assertTrue(VisibilityHandler.isVisible());

        controller.pause().stop();
        Device.settle();
        assertFalse(VisibilityHandler.isVisible());
    }
}
