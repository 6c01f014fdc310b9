/*
 * Lists the steps a playlist manager goes through while loading, expanding and saving, and how
 * each step can end.
 */
package com.elnetro.iraki;

// Status of a playlist manager; stored by name() under the key STATUS and sent as the STATUS extra
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
