package com.elnetro.iraki;

import android.content.DialogInterface;

class CancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio64948 activity;

	CancelTaskListener(Audio64948 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		// Does nothing without a running lookup; otherwise interrupts it and undoes its
		// bookkeeping.
		if (activity.loadTrackInfoTask != null) {
			activity.loadTrackInfoTask.cancel(true);
			activity.finishTrackInfoRequest();
			activity.clearTrackInfoTask();
			activity.removeDialog(3);
		}
	}
}
