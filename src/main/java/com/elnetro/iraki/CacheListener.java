/*
 * AudioCacheMap calls it after setState and setProgressState, with the key and new state.
 */
package com.elnetro.iraki;

interface CacheListener {
	void onStateChanged(String key, CacheState state);
}
