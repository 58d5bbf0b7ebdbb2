package com.welnobex.hadroh.ramadhan.offline.terbaru;

// Status of a playlist manager service, stored by name in its preferences and sent in its broadcasts.
enum PlaylistManagerState {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    SAVING,
    SAVED,
    EXPANDING,
    EXPANDED,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
