/*
 * Playlist starts every instance at Stopped and stores whatever setPlayerState is given.
 */
package com.elnetro.iraki;

// Player states; sent by name() and read back with valueOf, so the mixed case stays
enum PlaybackState {
	Preparing, Playing, Paused, Stopped
}
