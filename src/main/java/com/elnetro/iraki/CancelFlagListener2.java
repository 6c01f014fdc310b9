/*
 * Clears Audio64953.showingTrackInfo when the dialog this listener is attached to is cancelled.
 */
package com.elnetro.iraki;

import android.content.DialogInterface;

class CancelFlagListener2 implements DialogInterface.OnCancelListener {
	final Audio64953 activity;

	CancelFlagListener2(Audio64953 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
