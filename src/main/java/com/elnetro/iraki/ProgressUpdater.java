package com.elnetro.iraki;

class ProgressUpdater implements Runnable {
	final Audio64948 activity;
	
	ProgressUpdater(Audio64948 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int pos = activity.audioService.getPosition();
				if (pos != -1) {
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime(Audio64948.formatTime(pos));
				} else {
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime("0:00");
				}
				
				// Reschedules itself only while playing, so the one-second tick stops on its own
				// once playback pauses or ends.
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.seekTicker, 1000);
			} else
				Audio64948.updatePlaybackControls();
		}
	}
}
