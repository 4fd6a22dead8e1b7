/*
 * Marks one episode as downloaded in a named cache file. On the worker thread it uses the
 * registered map for that file, else reads it with AudioCacheLoader.read, else starts an empty
 * one. It registers whichever it got, so later lookups share that instance. It then sets path,
 * flag and status and writes the whole map with AudioCacheSaver.write under FILE_LOCK. Every
 * handled request ends with one local broadcast and leaving the foreground.
 */
package com.mivorio.dev137436.app312524;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one (its registered map, else the file's contents), and writes that file.
 * Broadcasts SAVED (with the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back, plus KEY
 * and PATH), CANCELLED or ERROR (with KEY). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app312524.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app312524.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app312524.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev137436.app312524.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev137436.app312524.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored and sends no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null) {
            result = "ERROR";
        } else if (this.cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    map = AudioCacheLoader.read(this, filename);
                    if (map == null) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    AudioCacheService.registerCacheMap(filename, map);
                }
                // Path and flag are set before the status, so when the DOWNLOADED change reaches
                // the status listener, hasEntry for the key is already true.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // If this throws, the map registered in memory keeps the new record even though
                // the result is ERROR.
                AudioCacheSaver.write(this, filename, map);
                // Failure broadcasts carry none of the request's other extras.
                broadcast.putExtras(intent);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        broadcast.setAction(BROADCAST_PREFIX + result);
        // KEY and PATH are added after putExtras, so they are present in every result; they may be
        // null on ERROR.
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
