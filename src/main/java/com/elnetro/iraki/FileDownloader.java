/*
 * Its worker thread handles download and CANCEL requests one at a time. onStartCommand runs on the
 * main thread and can add to the shared cancelled set at any moment. A download checks the set
 * before connecting and between reads, writes into the ".part" file, then renames it onto the
 * target. Every outcome is a broadcast carrying the source URL: DOWNLOADING before the body, then
 * DOWNLOADED with path and autoplay flag, CANCELLED, or ERROR with a message.
 */
package com.elnetro.iraki;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per request, in the order requested, to the path it is given. The body goes
 * to a ".part" file first and replaces the target only once complete. A CANCEL request does not
 * wait its turn: it marks its URL at once, so the running download and those queued before the
 * CANCEL stop, and the mark is cleared when the queue reaches the CANCEL.
 */
public class FileDownloader extends IntentService {
	private static final String action_cancel = "com.elnetro.iraki.FileDownloader.action.CANCEL";

	/**
	 * Synchronised because the main thread adds to it while the worker thread reads and removes.
	 */
	final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (action_cancel.equals(intent.getAction())) {
			// Example: queue A, then CANCEL A. A is marked at once, so it is skipped or stops
			// mid-body; the queued CANCEL later clears the mark, so a fresh request for A after it
			// downloads normally.
			cancelled.add(intent.getStringExtra(AudioCacheService.extra_from_uri));
		}
		// The CANCEL goes into the queue as well, to clear its mark and to let the service stop.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String from = intent.getStringExtra(AudioCacheService.extra_from_uri);
		if (action_cancel.equals(intent.getAction())) {
			cancelled.remove(from);
			return;
		}
		final String to = intent.getStringExtra(AudioCacheService.extra_to_path);
		final String accept = intent.getStringExtra(AudioCacheService.extra_accept_header);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.extra_unacceptable_mime_types);
		// A request cancelled before its turn reports CANCELLED without opening a connection.
		if (cancelled.contains(from)) {
			broadcast("com.elnetro.iraki.FileDownloader.broadcast.CANCELLED", from);
			return;
		}
		final File temp = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any code other than 200, even another 2xx such as 206, is reported as an error.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(from, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// The type without its parameters, such as "; charset=UTF-8"
			String type = connection.getContentType();
			// Example: "Audio/MPEG; charset=x" is compared as "audio/mpeg", so the list must hold
			// bare lower-case types.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				broadcastError(from, "Unacceptable content type " + type);
				return;
			}
			Intent downloading = new Intent("com.elnetro.iraki.FileDownloader.broadcast.DOWNLOADING");
			downloading.putExtra(AudioCacheService.extra_to_path, to);
			// DOWNLOADING goes out before any body bytes are read, with the target path.
			broadcast(downloading, from);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read, so a cancel takes effect within one 8192-byte
					// buffer, once a blocked read returns.
					if (cancelled.contains(from)) {
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			// Checked again because leaving the loop by cancel and reaching the end look the same
			// here.
			if (cancelled.contains(from)) {
				temp.delete();
				broadcast("com.elnetro.iraki.FileDownloader.broadcast.CANCELLED", from);
				return;
			}
			// The target only appears once the body is complete, so no partial body sits at that
			// path.
			if (!temp.renameTo(new File(to))) {
				throw new IOException("Unable to rename " + temp + " to " + to);
			}
			Intent downloaded = new Intent("com.elnetro.iraki.FileDownloader.broadcast.DOWNLOADED");
			downloaded.putExtra(AudioCacheService.extra_to_path, to);
			// The autoplay flag is copied from the request, false when it was absent.
			downloaded.putExtra(AudioCacheService.extra_autoplay, intent.getBooleanExtra(AudioCacheService.extra_autoplay, false));
			broadcast(downloaded, from);
		} catch (IOException e) {
			// Removes whatever partial file was written before the failure.
			temp.delete();
			broadcastError(from, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns for HTTP errors and unacceptable
				// types.
				connection.disconnect();
			}
		}
	}

	private void broadcastError(String from, String message) {
		Intent outIntent = new Intent("com.elnetro.iraki.FileDownloader.broadcast.ERROR");
		outIntent.putExtra(AudioCacheService.extra_error_message, message);
		broadcast(outIntent, from);
	}

	private void broadcast(String action, String from) {
		broadcast(new Intent(action), from);
	}

	private void broadcast(Intent outIntent, String from) {
		// Every outgoing broadcast gets the default category and the source URL, so each can be
		// tied to its request.
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(AudioCacheService.extra_from_uri, from);
		sendBroadcast(outIntent);
	}
}
