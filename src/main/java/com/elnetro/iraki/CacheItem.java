/*
 * Mutable record that AudioCacheMap creates, fills and serialises field by field; a new item has
 * an empty path, NONE, not complete and progress 0.
 */
package com.elnetro.iraki;

/**
 * One entry of the cache: the file it is stored in, its state, whether the file is complete and
 * the saved playback position.
 */
class CacheItem {
	String path = "";
	CacheState state = CacheState.NONE;
	boolean complete;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}

	final boolean isCached() {
		return complete;
	}

	final CacheState getState() {
		return state;
	}
}
