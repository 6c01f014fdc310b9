/*
 * doInBackground builds a MetadataResult from a MediaMetadataRetriever while the descriptor is
 * open. onPostExecute then hands that result to the listener, or null when reading failed.
 */
package com.elnetro.iraki;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, then closes its descriptor.
 */
final class AssetTrackInfoTask extends LoadTrackInfoTask<AssetFileDescriptor, MetadataResult> {
	private final MetadataListener listener;

	AssetTrackInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns null when the asset cannot be read.
	 */
	@Override
	protected MetadataResult doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read, and it is closed in every case, success or failure.
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit the retriever to this asset's bytes inside the packed file
			// the descriptor points into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The result is built before the finally block releases the retriever, so it must take
			// what it needs now.
			return new MetadataResult(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(MetadataResult result) {
		listener.onMetadata(result);
	}
}
