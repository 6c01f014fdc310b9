/*
 * Cancelling the dialog cancels a pending loadTrackInfoTask with interruption, ends the request,
 * clears the task and removes dialog 3. With no task, nothing happens.
 */
package com.elnetro.iraki;

import android.content.DialogInterface;

class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	final Audio64953 activity;

	CancelTaskListener2(Audio64953 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		if (activity.loadTrackInfoTask != null) {
			activity.loadTrackInfoTask.cancel(true);
			activity.finishTrackInfoRequest();
			activity.clearTrackInfoTask();
			activity.removeDialog(3);
		}
	}
}
