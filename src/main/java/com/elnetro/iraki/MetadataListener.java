/*
 * Callback through which LocalTrackInfoTask delivers the tags it read to its caller.
 */
package com.elnetro.iraki;

interface MetadataListener {
	/**
	 * Called on the UI thread with the tags read, or null when the source could not be read.
	 */
	void onMetadata(MetadataResult result);
}
