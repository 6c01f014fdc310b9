/*
 * Callback through which RemoteTrackInfoTask hands a parsed stream status to its caller.
 */
package com.elnetro.iraki;

interface ListenerMetadataListener {
	/**
	 * Called on the UI thread with the stream's status, ListenerMetadata.empty() when it could not
	 * be read.
	 */
	void onMetadata(ListenerMetadata metadata);
}
