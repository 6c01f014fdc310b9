/*
 * Playlist.moveToNext and moveToPrevious branch on ONE_TRACK and ALL_TRACKS; with OFF, moving past
 * the last track leaves no current track.
 */
package com.elnetro.iraki;

// What happens at the end of a track; stored by name, so the names must stay
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
