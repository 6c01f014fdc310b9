/*
 * Any button click on the dialog clears Audio65141.showingTrackInfo, whichever button was pressed.
 */
package com.elnetro.iraki;

import android.content.DialogInterface;

class ClickFlagListener implements DialogInterface.OnClickListener {
	final Audio65141 activity;

	ClickFlagListener(Audio65141 activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
