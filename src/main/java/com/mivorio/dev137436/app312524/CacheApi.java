/*
 * Joins the read-only cache lookups with a callback type that receives an episode key and its new
 * status.
 */
package com.mivorio.dev137436.app312524;

/**
 * The audio cache as AudioCacheService offers it, with the listener that status changes are
 * reported to.
 */
public interface CacheApi extends CacheProvider {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
