package com.elnetro.iraki;

import android.content.DialogInterface;

class ClickFlagListener implements DialogInterface.OnClickListener {
	final Audio64948 activity;

	ClickFlagListener(Audio64948 activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Any button, whatever which is, resets the flag like cancelling.
		activity.showingTrackInfo = false;
	}
}
