// Stand-in written for this project (the real AdLoader is not served by any registry); see README.
package com.mivorio.dev137436.app312524;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not served: banners leave their container empty and an
 * interstitial is never shown, so the launch waiting behind it runs at once.
 */
public class AdLoader {
    private AdLoader() {
    }

    public static void initialize(Context context) {
    }

    public static void onActivityStopped(Activity activity) {
    }

    /** The container (may be null) stays empty. */
    public static void loadAds(Activity activity, LinearLayout container) {
    }

    /** The container (may be null) stays empty. */
    public static void loadAds(Activity activity, LinearLayout container, AdSettings.AdPlacement placement,
                               boolean suppressAdMob) {
    }

    public static void showInterstitial(Activity activity, IntentLaunch launch) {
        launch.run();
    }

    public static void resume() {
    }
}
