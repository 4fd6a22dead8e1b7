/*
 * Each load request runs on the IntentService worker thread. read() deserialises the file through
 * AudioCacheMap.readFrom, and onHandleIntent turns the outcome into a result word. It then sends
 * one local broadcast whose action is the prefix plus that word. read() is also used by
 * AudioCacheUpdater, which registers the map itself.
 */
package com.mivorio.dev137436.app312524;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir into a new map, registers it with
 * AudioCacheService.registerCacheMap under that name and broadcasts LOADED; FILE_NOT_FOUND,
 * CANCELLED or ERROR otherwise. Every broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app312524.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app312524.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app312524.AudioCacheLoader.broadcast.";

    /**
     * onDestroy writes this on the main thread and the worker thread reads it, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map stored in the file, or null when the file does not exist. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        // The map gets the default capacity and no delete listener, so readFrom's trim drops
        // records beyond capacity and deletes their files without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // A missing intent counts as false; the flag is not acted on here, only echoed back in the
        // broadcast.
        boolean mergeAndDelete = intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = read(this, filename);
                if (map == null) {
                    result = "FILE_NOT_FOUND";
                } else if (this.cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This is null when the request carried no file name, which is the first ERROR case.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
