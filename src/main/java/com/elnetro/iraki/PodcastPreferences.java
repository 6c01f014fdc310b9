/*
 * Reads the saved stream type from the default shared preferences, where it is stored under
 * "stream_type" by its enum name.
 */
package com.elnetro.iraki;

import android.content.Context;
import android.preference.PreferenceManager;

class PodcastPreferences {
	private static final String KEY_STREAM_TYPE = "stream_type";

	/**
	 * The stream type saved in the default preferences, STREAM when none is saved.
	 */
	static StreamType getStreamType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
		// A stored name that matches no StreamType constant makes valueOf throw.
		return StreamType.valueOf(name);
	}
}
