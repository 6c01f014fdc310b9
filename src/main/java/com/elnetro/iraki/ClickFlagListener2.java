/*
 * Any button click on the dialog clears Audio64953.showingTrackInfo, whichever button was pressed.
 */
package com.elnetro.iraki;

import android.content.DialogInterface;

class ClickFlagListener2 implements DialogInterface.OnClickListener {
	final Audio64953 activity;

	ClickFlagListener2(Audio64953 activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
