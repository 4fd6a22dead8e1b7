/*
 * The constant names are the stored values, so renaming one changes how saved preferences read.
 */
package com.mivorio.dev137436.app312524;

/**
 * How an episode that is not in the cache is played: STREAM plays it from its address, DOWNLOAD
 * downloads it first and plays the downloaded file. Stored by name under the default preference
 * "DEFAULT_PLAY_MODE".
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
