/*
 * A static wrapper around Activity.startActivity for launches that happen immediately, unlike
 * IntentLaunch, which waits until run() is called.
 */
package com.mivorio.dev137436.app312524;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity at once; throws ActivityNotFoundException when nothing handles the intent. */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
