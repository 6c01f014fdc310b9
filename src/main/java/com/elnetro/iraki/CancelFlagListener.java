package com.elnetro.iraki;

import android.content.DialogInterface;

class CancelFlagListener implements DialogInterface.OnCancelListener {
	final Audio64948 activity;

	CancelFlagListener(Audio64948 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		// Resets the flag the metadata callbacks set before showDialog(2).
		activity.showingTrackInfo = false;
	}
}
