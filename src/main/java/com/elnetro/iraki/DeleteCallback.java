/*
 * Carries the service, the item's key and the file path from the delete request until DeleteTask
 * finishes. It then updates that key's cache entry and broadcasts either the deletion or an error
 * naming the path.
 */
package com.elnetro.iraki;

/**
 * Outcome of deleting one cached file of the service.
 */
class DeleteCallback {
	final AudioCacheService service;
	final String uri;
	final String path;

	DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	/**
	 * A deleted file leaves the item incomplete and READY. The service's own setters are used,
	 * since they do nothing once the service is destroyed and its cache is gone.
	 */
	final void onDeleteFinished(boolean deleted) {
		if (deleted) {
			service.setComplete(uri, false);
			service.setState(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(path, "Unable to delete " + path);
		}
	}
}
