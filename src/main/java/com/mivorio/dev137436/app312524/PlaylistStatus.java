package com.mivorio.dev137436.app312524;

/**
 * The state of Podcast7025_PlaylistManager's last job (load, expand or save), persisted by name in
 * the manager's shared preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
