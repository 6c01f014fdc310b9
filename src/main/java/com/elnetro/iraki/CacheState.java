/*
 * AudioCacheMap stores and parcels these by name, so the names are part of the saved format.
 */
package com.elnetro.iraki;

/**
 * State of one cache item: its download and its playback.
 */
enum CacheState {
	NONE, QUEUED, DOWNLOADING, READY, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
