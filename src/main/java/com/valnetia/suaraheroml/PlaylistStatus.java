/*
 * Lists the load, expand and save stages a playlist passes through, each with its error and
 * cancelled outcomes.
 */
package com.valnetia.suaraheroml;

/**
 * Progress of a PlaylistManager. The names are stored in preferences and sent in broadcasts, so
 * they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
