/*
 * Updates the Audio65141 seek bar and time label from the service position, and reposts
 * activity.positionUpdater after 1000 ms while the service is playing.
 */
package com.elnetro.iraki;

class ProgressUpdater implements Runnable {
	final Audio65141 activity;
	
	ProgressUpdater(Audio65141 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int pos = activity.audioService.getPosition();
				// A position of -1 shows "0:00" as the label, while -1 still goes to setProgress.
				if (pos != -1) {
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime(TimeFormatter.format(pos));
				} else {
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime("0:00");
				}
				
				// Once playback stops, no repost happens, so updates end until something posts the
				// updater again.
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.positionUpdater, 1000);
			} else
				activity.updateSeekBar();
		}
	}
}
