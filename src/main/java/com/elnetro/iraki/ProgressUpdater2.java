/*
 * Updates the Audio64953 seek bar and time label from the service position, and reposts
 * activity.seekTicker after 1000 ms while the service is playing.
 */
package com.elnetro.iraki;

class ProgressUpdater2 implements Runnable {
	final Audio64953 activity;

	ProgressUpdater2(Audio64953 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int pos = activity.audioService.getPosition();
				// A position of -1 shows "0:00" as the label, while -1 still goes to setProgress.
				if (pos != -1) {
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText("0:00");
				}

				// Once playback stops, no repost happens, so updates end until something posts the
				// ticker again.
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.seekTicker, 1000);
			} else
				activity.refreshSeekBar();
		}
	}
}
