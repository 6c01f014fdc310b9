/*
 * Connects Audio65141 to AudioCacheService. When the service binds, the connection stores it on
 * the activity; when the connection is lost, it hands control back to the activity.
 */
package com.elnetro.iraki;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class SecondaryServiceConnection implements ServiceConnection {
	final Audio65141 activity;
	
	SecondaryServiceConnection(Audio65141 activity) {
		this.activity = activity;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder, and getService must return an AudioCacheService, or
		// these casts throw.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// Selects this activity's cache file right after binding.
		activity.audioCacheService.switchCache("Audio65141_cache.dat");
	}
	
	public final void onServiceDisconnected(ComponentName name) {
		activity.onCacheServiceDisconnected();
	}
}
