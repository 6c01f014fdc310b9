/*
 * Copies three tags out of a MediaMetadataRetriever into final strings, so the result outlives the
 * retriever it came from.
 */
package com.elnetro.iraki;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a track, each null when the file has no such tag.
 */
final class MetadataResult {
	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	MetadataResult(MediaMetadataRetriever retriever) {
		// All three reads happen during construction, so the retriever must stay unreleased until
		// the constructor returns; LocalTrackInfoTask releases it only afterwards.
		this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
