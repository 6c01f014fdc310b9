package com.elnetro.iraki;

import android.content.DialogInterface;

class CancelFlagListener implements DialogInterface.OnCancelListener {
	final Audio65141 activity;

	CancelFlagListener(Audio65141 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		// Resets the flag the metadata callbacks set before showDialog(DIALOG_TRACK_INFO).
		activity.showingTrackInfo = false;
	}
}
