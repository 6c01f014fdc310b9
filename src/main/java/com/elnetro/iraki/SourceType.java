/*
 * Classifies a track's source; only ASSET and FILE count as local, and only STREAM as live.
 */
package com.elnetro.iraki;

// Where a track comes from: a file in the playlist's asset folder, a device path, a remote file or a live stream
enum SourceType {
	ASSET, FILE, REMOTE, STREAM;

	boolean isLiveStream() {
		return this == STREAM;
	}

	boolean isLocal() {
		return this == ASSET || this == FILE;
	}
}
