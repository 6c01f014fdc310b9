/*
 * Cancelling the dialog cancels a pending trackInfoTask with interruption, ends the request,
 * clears the task and removes DIALOG_GETTING_TRACK_INFO. With no task, nothing happens.
 */
package com.elnetro.iraki;

import android.content.DialogInterface;

class CancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio65141 activity;

	CancelTaskListener(Audio65141 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.finishTrackInfoRequest();
			activity.clearTrackInfoTask();
			activity.removeDialog(Audio65141.DIALOG_GETTING_TRACK_INFO);
		}
	}
}
