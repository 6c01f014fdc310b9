/*
 * A CacheListener that holds one AudioCacheService and passes every key and state it is told about
 * straight to that service's broadcastStatusChange.
 */
package com.elnetro.iraki;

/**
 * Sends every state change of the cache out as a status change broadcast of the service.
 */
class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	public final void onStateChanged(String key, CacheState state) {
		service.broadcastStatusChange(key, state);
	}
}
