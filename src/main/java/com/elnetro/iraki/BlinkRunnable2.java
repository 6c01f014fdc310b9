package com.elnetro.iraki;

import android.view.View;

// Toggles the visibility of the current time view to make it blink
class BlinkRunnable2 implements Runnable {
	final Audio64953 activity;
	
	BlinkRunnable2(Audio64953 activity) {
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
