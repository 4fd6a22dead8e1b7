/*
 * onStartCommand promotes the service to the foreground as each request arrives. onHandleIntent,
 * on the worker thread, looks up the registered map, writes it through write() and sends one local
 * broadcast named by the result. It then leaves the foreground. write() is shared with
 * AudioCacheUpdater and takes FILE_LOCK before the map's own monitor, so whole-file writes from
 * both services never interleave. A request whose map is not registered yields ERROR without
 * touching the file.
 */
package com.mivorio.dev137436.app312524;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to that
 * file in the app's files dir, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as
 * a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app312524.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app312524.AudioCacheSaver.broadcast.";
    /** Serialises every write of a cache file (AudioCacheSaver and AudioCacheUpdater). */
    static final Object FILE_LOCK = new Object();

    /**
     * onDestroy sets this on the main thread and the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Notification for the cache services that run in the foreground, on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        // AudioCacheUpdater uses the same builder, and both post it under
        // R.id.audio_cache_notification, so they share one notification slot.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true).setShowWhen(false)
                .build();
    }

    /** Writes the map to the cache file. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        synchronized (FILE_LOCK) {
            // MODE_PRIVATE replaces any previous contents, so the file holds exactly one
            // serialised map after a successful write.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before super queues the intent for the worker thread.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String result;
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            result = "ERROR";
        } else if (this.cancelled) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification once the broadcast has been sent.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
