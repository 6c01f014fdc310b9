/*
 * Scrolls the given ScrollView to Audio64953.trackInfoScrollY, with x kept at 0, when run.
 */
package com.elnetro.iraki;

import android.widget.ScrollView;

class ScrollToRunnable2 implements Runnable {
	final Audio64953 activity;
	final ScrollView view;
	
	ScrollToRunnable2(Audio64953 activity, ScrollView view) {
		this.activity = activity;
		this.view = view;
	}
	

	public final void run() {
		view.scrollTo(0, activity.trackInfoScrollY);		
	}
}
