/*
 * Turns the listener metadata for one item into the Audio64953 track info dialog. It removes
 * dialog 3, clears the task and fills the activity's trackInfo fields. It then marks the info as
 * showing, ends the request and shows dialog 2.
 */
package com.elnetro.iraki;

class ListenerMetadataCallback implements ListenerMetadataListener {
	final Audio64953 activity;
	final AudioItem item;

	ListenerMetadataCallback(Audio64953 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @see com.elnetro.iraki.ListenerMetadataListener#onMetadata(com.elnetro.iraki.ListenerMetadata)
	 */
	public final void onMetadata(ListenerMetadata metadata) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();

		// Null metadata, or the empty() instance itself, falls back to the item title alone with
		// an empty status text.
		if (metadata == null || metadata == ListenerMetadata.empty()) {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after a blank line, that is the
			// title, two line separators, then the song.
			if (metadata.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			// The status text has five lines. The first reads online when the status is non-zero
			// and offline otherwise. It is followed by current and unique listeners, then peak
			// listeners, max listeners and bitrate.
			activity.trackInfoShoutcast = ((metadata.getStatus() != 0)
							? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline)) + newline
					+ activity.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline
					+ activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline
					+ activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline
					+ activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		// Listener metadata has no artist, album or year, so these fields are blanked rather than
		// left from an earlier item.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.finishTrackInfoRequest();
		activity.showDialog(2);
	}
}
