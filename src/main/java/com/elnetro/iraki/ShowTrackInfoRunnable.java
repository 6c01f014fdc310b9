/*
 * Shows the Audio65141 track info dialog for one item with only its title and description. It
 * first removes the waiting dialog and ends the track info request.
 */
package com.elnetro.iraki;

class ShowTrackInfoRunnable implements Runnable {
	final Audio65141 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio65141 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		activity.removeDialog(Audio65141.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfoTask();
		activity.finishTrackInfoRequest();

		// Artist, album, year and status text are blanked so no values from an earlier item
		// remain.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio65141.DIALOG_TRACK_INFO);
	}
}
