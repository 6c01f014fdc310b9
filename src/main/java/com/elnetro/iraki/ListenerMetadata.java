/*
 * Holds one parsed SHOUTcast status line as final values, built by RemoteTrackInfoTask.parse and
 * read by RemoteTrackInfoCallback. A single shared instance stands for a lookup that failed or
 * could not be parsed, and callers recognise it by reference rather than by its values.
 */
package com.elnetro.iraki;

/**
 * The seven values of a SHOUTcast v1 status line.
 */
final class ListenerMetadata {
	/**
	 * All counts here are zero; since callers test by reference, a real status line whose numbers
	 * happen to be all zero is still a separate instance and is shown as data.
	 */
	private static final ListenerMetadata EMPTY = new ListenerMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	/**
	 * Takes the values in the order of the status line.
	 */
	ListenerMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for "no status"; callers compare by identity.
	 */
	static ListenerMetadata empty() {
		return EMPTY;
	}

	/**
	 * Non-zero when the stream is online.
	 */
	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	/**
	 * In kbit/s.
	 */
	int getBitrate() {
		return bitrate;
	}

	/**
	 * Never null; empty when the server gives no title.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
