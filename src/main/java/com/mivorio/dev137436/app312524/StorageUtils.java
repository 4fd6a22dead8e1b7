/*
 * Static checks run before downloads: whether external storage is mounted, and whether a network
 * connection is active for queued downloads.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Checks whether downloads can be written and run: external storage mounted writable, and a
 * network connection for resuming queued downloads.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isMounted() {
        // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when queued downloads can start now: storage is writable and a network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean canDownloadQueued() {
        if (!isMounted()) {
            return false;
        }
        Context context = MivorioApplication.getAppContext();
        // Without an application context, for example before the application has set it, downloads
        // are reported as unable to start.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false, as does a network that exists
        // but is still connecting.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
