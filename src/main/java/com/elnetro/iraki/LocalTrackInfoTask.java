/*
 * Reads a track's tags off the UI thread. doInBackground points a MediaMetadataRetriever at the
 * path or URL, copies the tags into a MetadataResult, and releases the retriever whatever happens.
 * onPostExecute then passes the result, or null on failure, to the MetadataListener given at
 * construction.
 */
package com.elnetro.iraki;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a device path or by an http/https URL.
 */
final class LocalTrackInfoTask extends LoadTrackInfoTask<String, MetadataResult> {
	private final MetadataListener listener;

	LocalTrackInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns null when the source cannot be read.
	 */
	@Override
	protected MetadataResult doInBackground(String... locations) {
		// A new retriever is made for each run and released in the finally block, whether reading
		// succeeded or not.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String location = locations[0];
			// setDataSource(String) takes only a file path; a URL goes through the URI form.
			if (location.startsWith("http://") || location.startsWith("https://"))
				retriever.setDataSource(location, new HashMap<String, String>());
			else
				retriever.setDataSource(location);
			// MetadataResult reads every tag in its constructor, so it must be built here, before
			// the finally block releases the retriever.
			return new MetadataResult(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Any RuntimeException, including a rejected data source or an empty argument list,
			// ends here as a null result.
			return null;
		} finally {
			try {
				retriever.release();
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
