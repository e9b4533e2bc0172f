package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

/**
 * The steps PlaylistManager goes through, persisted in shared preferences and sent in its
 * broadcasts.
 */
public enum PlaylistStatus
{
    /**
     * Stored values refer to these constants, so rename or reorder them with care.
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
