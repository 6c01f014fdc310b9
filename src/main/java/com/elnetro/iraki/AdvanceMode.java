/*
 * AudioService passes MANUAL for its next and previous actions and AUTOMATIC when a track
 * completes.
 */
package com.elnetro.iraki;

// Who moves a playlist on: the user (MANUAL) or the end of a track (AUTOMATIC)
enum AdvanceMode {
	MANUAL, AUTOMATIC
}
