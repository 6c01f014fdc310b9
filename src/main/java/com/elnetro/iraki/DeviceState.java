/*
 * Static checks for whether external storage is writable and whether downloads may start, the
 * latter deferring wholly to ConnectivityUtils.
 */
package com.elnetro.iraki;

import android.content.Context;
import android.os.Environment;

class DeviceState {
	/**
	 * True when external storage is mounted for reading and writing.
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downloads are allowed whenever the device is connected.
	 */
	static boolean isDownloadAllowed(Context context) {
		return ConnectivityUtils.isConnected(context);
	}
}
