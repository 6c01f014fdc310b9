/*
 * Scrolls the given ScrollView to Audio65141.trackInfoScrollY, with x kept at 0, when run.
 */
package com.elnetro.iraki;

import android.widget.ScrollView;

class ScrollToRunnable implements Runnable {
	final Audio65141 activity;
	final ScrollView view;
	
	ScrollToRunnable(Audio65141 activity, ScrollView view) {
		this.activity = activity;
		this.view = view;
	}
	

	public final void run() {
		view.scrollTo(0, activity.trackInfoScrollY);		
	}
}
