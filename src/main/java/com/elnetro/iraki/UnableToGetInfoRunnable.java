package com.elnetro.iraki;

import android.widget.Toast;

class UnableToGetInfoRunnable implements Runnable {
	final Audio65141 activity;

	UnableToGetInfoRunnable(Audio65141 activity) {
		this.activity = activity;
	}

	public final void run() {
		// Dismisses the getting-track-info dialog before reporting the failure as a long toast.
		activity.removeDialog(Audio65141.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
