/*
 * Runs off the UI thread to bring each playlist item's cache record in line with storage and with
 * the playback service. It then refreshes the list on the UI thread when a record changed.
 * doInBackground walks activity.playlist and works only on items the cache service knows. For
 * those it clears the complete flag when the stored file is gone, starts queued downloads when
 * downloads are allowed, and resets play states. onPostExecute reads the returned Boolean and
 * calls notifyDataSetChanged. The activity field must be set before execute, because neither
 * method checks it for null.
 */
package com.elnetro.iraki;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the stored files and the player
class CacheCleanupTask extends AsyncTask {
	Audio65141 activity;

	/**
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		// Without a playlist or a cache service nothing is checked and false is returned.
		if (activity.playlist != null && activity.audioCacheService != null) {
			// Both values are read once per run, not per item. When storage is unavailable, every
			// cached item is treated as if its file were missing.
			boolean storageAvailable = DeviceState.isStorageAvailable();
			boolean downloadAllowed = DeviceState.isDownloadAllowed(activity);
			if (activity.audioService != null) {
				// When the activity shows a different playlist from the one the service plays,
				// currentItem is the empty item, so no row counts as current.
				boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem;
				if (isCurrentPlaylist)
					currentItem = activity.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();
				int count = activity.playlist.size();
				for (int index = 0; index < count; index++) {
					// Cancellation ends the loop early and returns the flag gathered so far.
					if (isCancelled())
						break;
					AudioItem listItem = activity.playlist.getItem(index);
					if (listItem != null) {
						String url = listItem.getLocation();
						boolean isCurrent = AudioItem.isSame(listItem, currentItem);
						if (activity.audioCacheService.contains(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							boolean stateChanged = false;
							if (cacheItem.isCached()) {
								boolean fileExists = false;
								if (storageAvailable)
									fileExists = activity.isTrackCached(url);
								if (!fileExists) {
									activity.audioCacheService.setComplete(url, false);
									changed = true;
								}
							}
							CacheState state = cacheItem.getState();
							// A queued item is downloaded only when downloads are allowed, the
							// item is downloadable and its source is not local.
							if (downloadAllowed && state == CacheState.QUEUED) {
								if (listItem.isDownloadable() && !listItem.getSourceType().isLocal())
									activity.audioCacheService.download(listItem.getLocation(), false, false);
								stateChanged = changed;
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// A row still marked playing or streaming that is not the
								// service's current item is reset to STOPPED.
								if (!isCurrentPlaylist || !isCurrent) {
									activity.audioCacheService.setState(url, CacheState.STOPPED);
									stateChanged = true;
								} else {
									stateChanged = changed;
								}
							} else {
								stateChanged = changed;
							}
							changed = stateChanged;
						}
						// The current row then takes the service's live state: STREAMING, PLAYING
						// or PAUSED. When the service is neither playing nor paused, the row's
						// state is left as it is.
						if (isCurrentPlaylist && isCurrent) {
							boolean playChanged;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(url, CacheState.STREAMING);
									playChanged = true;
								} else {
									activity.audioCacheService.setState(url, CacheState.PLAYING);
									playChanged = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(url, CacheState.PAUSED);
								playChanged = true;
							} else {
								playChanged = changed;
							}
							changed = playChanged;
						}
					}
				}
			} else {
				// With no playback service bound, only the missing-file check runs and play states
				// are not touched.
				int count = activity.playlist.size();
				for (int index = 0; index < count; index++) {
					if (isCancelled())
						break;
					AudioItem listItem = activity.playlist.getItem(index);
					if (listItem != null) {
						String url = listItem.getLocation();
						if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).isCached()) {
							boolean fileExists = false;
							if (storageAvailable)
								fileExists = activity.isTrackCached(url);
							if (!fileExists) {
								activity.audioCacheService.setComplete(url, false);
								changed = true;
							}
						}
					}
				}

			}
		}
		// The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
		return Boolean.valueOf(changed);
	}

	/**
	 * @see android.os.AsyncTask#onCancelled()
	 */
	protected final void onCancelled() {
		// Do nothing
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	protected final void onPostExecute(Object result) {
		boolean changed = ((Boolean) result).booleanValue();
		// Only a run that was not cancelled and changed something refreshes the adapter, so the
		// rows redraw with the new cache states.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
