package com.elnetro.iraki;

import android.view.View;

// Toggles the visibility of the current time view to make it blink
class BlinkRunnable implements Runnable {
	final Audio65141 activity;
	
	BlinkRunnable(Audio65141 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.showTimeOnNextBlink)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			
			// Flipping the flag after each run makes successive runs alternate between visible and
			// invisible.
			activity.showTimeOnNextBlink = !activity.showTimeOnNextBlink;
		}
	}
}
