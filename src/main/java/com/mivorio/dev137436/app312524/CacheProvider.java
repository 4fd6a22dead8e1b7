/*
 * Lets callers look up an episode's saved position and its displayed status by the same string
 * key, without changing the cache.
 */
package com.mivorio.dev137436.app312524;

/**
 * Read access to the audio cache by key (the episode URI): the stored playback position and the
 * cache status shown for an episode.
 */
public interface CacheProvider {
    /** The stored position in milliseconds, or a negative value when none is stored. */
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
