/*
 * A single static check of network connectivity through ConnectivityManager, which DeviceState
 * uses to decide whether downloads may start.
 */
package com.elnetro.iraki;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityUtils {
	/**
	 * True when there is an active network and it is connected.
	 */
	static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
