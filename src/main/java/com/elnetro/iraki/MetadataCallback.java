/*
 * Turns the metadata lookup result for one item into the Audio65141 track info dialog. It removes
 * the waiting dialog, clears the task and fills the trackInfo fields from the item and the result.
 * It then ends the request and shows DIALOG_TRACK_INFO.
 */
package com.elnetro.iraki;

class MetadataCallback implements MetadataListener {
	final Audio65141 activity;
	final AudioItem item;

	MetadataCallback(Audio65141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @see com.elnetro.iraki.MetadataListener#onMetadata(com.elnetro.iraki.MetadataResult)
	 */
	public final void onMetadata(MetadataResult result) {
		activity.removeDialog(Audio65141.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfoTask();

		activity.trackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year as empty strings, never null.
		if (result != null) {
			activity.trackInfoArtist = result.getArtist();
			activity.trackInfoAlbum = result.getAlbum();
			activity.trackInfoYear = result.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path has no status text, so an earlier value is cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.prepareTrackInfo();
		// Set before showDialog(DIALOG_TRACK_INFO); CancelFlagListener and ClickFlagListener reset it to false.
		activity.showingTrackInfo = true;
		activity.finishTrackInfoRequest();
		activity.showDialog(Audio65141.DIALOG_TRACK_INFO);
	}
}
