/*
 * Handles binding of the cache service for Audio64953. On connect it stores the service, marks it
 * started and switches it to the activity's own cache file. On disconnect it clears the flag and
 * notifies the activity.
 */
package com.elnetro.iraki;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class CacheServiceConnection implements ServiceConnection {
	final Audio64953 activity;
	
	CacheServiceConnection(Audio64953 activity) {
		this.activity = activity;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.serviceStarted = true;
		activity.audioCacheService.switchCache("Audio64953_cache.dat");
	}
	
	public final void onServiceDisconnected(ComponentName name) {
		activity.serviceStarted = false;
		activity.onCacheServiceDisconnected();
	}
}
