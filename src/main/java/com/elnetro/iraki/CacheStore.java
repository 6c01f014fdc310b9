/*
 * Contract AudioCacheMap implements. It offers helpers deriving where a URL's file and partial
 * file live, per-key setters for progress, completion, state and path, per-key queries, and one
 * listener for state changes.
 */
package com.elnetro.iraki;

/**
 * Cache of downloaded audio, keyed by the item's URL.
 */
interface CacheStore {
	String getCachePath();

	String createPath(String url);

	String getPath(String url);

	String getTempPath(String url);

	void setProgressState(String key, int progress, CacheState state);

	void setProgress(String key, int progress);

	void setComplete(String key, boolean complete);

	void setState(String key, CacheState state);

	void setPath(String key, String path);

	CacheState getState(String key);

	boolean contains(String key);

	boolean isDownloaded(String key);

	CacheItem getItem(String key);

	void setListener(CacheListener listener);
}
