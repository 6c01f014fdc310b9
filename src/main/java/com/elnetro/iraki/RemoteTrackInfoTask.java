/*
 * Fetches a SHOUTcast v1 server's status page in the background and turns it into ListenerMetadata
 * for a ListenerMetadataListener. doInBackground builds the status URL from the stream URL, reads
 * the page with ten-second timeouts, and passes the joined text to parse. Any IOException, or text
 * that does not parse, gives ListenerMetadata.empty(), so a result is never null. onPostExecute
 * delivers it on the UI thread.
 */
package com.elnetro.iraki;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status line of a live stream's SHOUTcast v1 server: scheme, host and port of the stream
 * URL, path /7.html.
 */
final class RemoteTrackInfoTask extends LoadTrackInfoTask<String, ListenerMetadata> {
	private static final int TIMEOUT_MILLIS = 10000;

	private final ListenerMetadataListener listener;

	RemoteTrackInfoTask(ListenerMetadataListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns ListenerMetadata.empty() when the status cannot be read.
	 */
	@Override
	protected ListenerMetadata doInBackground(String... streamUrls) {
		try {
			URL stream = new URL(streamUrls[0]);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			try {
				// Connecting and reading may each take up to ten seconds before an IOException
				// ends the lookup.
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// The server sends its HTML pages only to a User-Agent that begins with "Mozilla";
				// any other client gets the stream.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				// Lines are joined with no separator before parsing.
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					body.append(line);
				reader.close();
				return parse(body.toString());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Malformed URLs, timeouts and HTTP error responses all end here as the empty
			// instance.
			return ListenerMetadata.empty();
		}
	}

	/**
	 * Example: "<html><body>2,1,5,32,2,128,Artist - Song, live</body></html>". The title, last,
	 * may hold commas. Any other text gives ListenerMetadata.empty().
	 */
	private static ListenerMetadata parse(String body) {
		int start = body.indexOf("<body>");
		int end = body.indexOf("</body>");
		// Unless both tags are present in that order, the whole text is parsed as it is.
		if (start >= 0 && end > start)
			body = body.substring(start + "<body>".length(), end);
		// The limit of 7 keeps any commas after the sixth one inside the title.
		String[] fields = body.split(",", 7);
		if (fields.length < 7)
			return ListenerMetadata.empty();
		try {
			// Tracing the example: current 2, status 1, peak 5, max 32, unique 2, bitrate 128,
			// title "Artist - Song, live"; the numbers are trimmed but the title is kept as sent.
			return new ListenerMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4]
							.trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			// A field that is not a whole number also gives the empty instance.
			return ListenerMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(ListenerMetadata metadata) {
		listener.onMetadata(metadata);
	}
}
