package com.mivorio.dev137436.app312524;

import android.content.Context;

/**
 * Keeps whether the app is in the foreground, as MivorioApplication reports it when its first
 * activity starts and its last one stops.
 */
public class VisibilityHandler {
    private static volatile boolean visible;

    private VisibilityHandler() {
    }

    static void onVisible() {
        visible = true;
    }

    static void onHidden(Context context) {
        visible = false;
    }

    /** Whether an activity of the app is started. */
    public static boolean isVisible() {
        return visible;
    }
}
