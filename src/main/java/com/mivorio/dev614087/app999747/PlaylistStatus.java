package com.mivorio.dev614087.app999747;

/**
 * Where a PlaylistManager is with its playlist. The managers keep it in their preferences (key STATUS) and put
 * its name() in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * These are saved and broadcast by name(). Renaming a constant breaks the values already
     * stored under the old name.
     */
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
