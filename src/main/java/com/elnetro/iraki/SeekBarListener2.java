/*
 * Reacts only to user drags of the Audio64953 seek bar. The time label follows the thumb, and
 * playback seeks only when the activity's playlist is the one playing.
 */
package com.elnetro.iraki;

import android.widget.SeekBar;

class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
	final Audio64953 activity;
	
	SeekBarListener2(Audio64953 activity) {
		this.activity = activity;
	}

	/**
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar,
	 *      int, boolean)
	 */
	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
		// Calls to setProgress from code, such as the progress ticker's, arrive with fromuser
		// false and are ignored, so they never seek.
		if (fromuser && activity.audioService != null) {
			if (activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			// The label is updated even when no seek happens, so the shown time tracks the thumb.
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	/**
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	public final void onStartTrackingTouch(SeekBar seekbar) {
		// Do nothing
	}

	/**
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	public final void onStopTrackingTouch(SeekBar seekbar) {
		// Do nothing
	}
}
