/*
 * Playlist follows its shuffled index array only under SHUFFLE; under SEQUENTIAL it plays items by
 * index.
 */
package com.elnetro.iraki;

// Order in which a playlist's tracks are played
enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
