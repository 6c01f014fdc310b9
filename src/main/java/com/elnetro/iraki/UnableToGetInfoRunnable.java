package com.elnetro.iraki;

import android.widget.Toast;

class UnableToGetInfoRunnable implements Runnable {
	final Audio65141 activity;

	UnableToGetInfoRunnable(Audio65141 activity) {
		this.activity = activity;
	}

	public final void run() {
		// Dismisses dialog 3 before reporting the failure as a long toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
