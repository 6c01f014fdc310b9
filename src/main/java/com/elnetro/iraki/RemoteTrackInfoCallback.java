package com.elnetro.iraki;

class RemoteTrackInfoCallback implements ListenerMetadataListener {
	final Audio65141 activity;
	final AudioItem item;

	RemoteTrackInfoCallback(Audio65141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @see com.elnetro.iraki.ListenerMetadataListener#onMetadata(com.elnetro.iraki.ListenerMetadata)
	 */
	public final void onMetadata(ListenerMetadata metadata) {
		activity.removeDialog(Audio65141.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfoTask();

		// Identity comparison: only the instance returned by empty() counts, not an equal copy.
		if (metadata == null || metadata == ListenerMetadata.empty()) {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			// The song title follows a blank line only when non-empty, e.g. "Station", newline,
			// newline, "Song".
			if (metadata.getSongTitle().length() > 0)
				activity.trackInfoTitle = new StringBuilder(String.valueOf(item.getTitle())).append(newline).append(newline)
						.append(metadata.getSongTitle()).toString();
			else
				activity.trackInfoTitle = item.getTitle();
			// Five lines: online when status is non-zero, current and unique listeners, peak,
			// maximum, bitrate.
			activity.trackInfoShoutcast = new StringBuilder(
					String.valueOf((metadata.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity
							.getString(R.string.metadata_status_offline))).append(newline).append(
					activity.getString(R.string.metadata_current_listeners, new Object[] {
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()) })).append(newline).append(
					activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata
							.getPeakListeners()) })).append(newline).append(
					activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata
							.getMaxListeners()) })).append(newline).append(
					activity.getString(R.string.metadata_bitrate,
							new Object[] { Integer.valueOf(metadata.getBitrate()) })).toString();
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.finishTrackInfoRequest();
		activity.showDialog(Audio65141.DIALOG_TRACK_INFO);
	}
}
