package com.MelroLio.TonyRobbinsMotivationalApp;

/**
 * The playlist manager's status. It is stored in preferences by name, so the names must stay as
 * they are.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
