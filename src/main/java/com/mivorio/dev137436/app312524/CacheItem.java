/*
 * Holds one cache record as a plain mutable value. CacheStatus pairs each state with a string
 * resource id, and getLabel turns that id into text through the context the caller passes in, so
 * no context is kept in the enum.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;

/**
 * A snapshot of one audio cache record: whether its file is kept as downloaded, the name of that
 * file in the cache directory, and its status.
 */
public class CacheItem {
    /** The statuses an episode goes through in the cache and in playback, each with its label. */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Only the resource id is stored, so the string is looked up through the given context on
         * every call.
         */
        public String getLabel(Context context) {
            return context.getString(this.labelId);
        }
    }

    /** Set while the downloaded file is kept (the map's flag). */
    public boolean keepOffline;
    /** File name (no directory) of the cached file, "" when there is none. */
    public String fileName;
    public CacheStatus status;

    public CacheItem(boolean keepOffline, String fileName, CacheStatus status) {
        this.keepOffline = keepOffline;
        this.fileName = fileName;
        this.status = status;
    }

    /**
     * Gives a record for an episode with no cache entry: not kept, no file name, status NONE. Each
     * call returns a new object, so a caller may change its fields without affecting other
     * callers.
     */
    public static CacheItem empty() {
        return new CacheItem(false, "", CacheStatus.NONE);
    }
}
