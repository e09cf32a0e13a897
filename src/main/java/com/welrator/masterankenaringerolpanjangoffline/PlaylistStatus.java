/*
 * Covers loading, expanding and saving, each with a running state, outcome states and an error
 * state; only loading and expanding also have a cancelled state.
 */
package com.welrator.masterankenaringerolpanjangoffline;

/**
 * Where the last request of a PlaylistManager service stands. Stored by name, so a constant is
 * never renamed.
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
