/*
 * An IntentService that turns a filename extra into a cache map. read pulls the whole file into
 * memory and fromJson parses it. broadcast then answers with the filename and, on success, the
 * parcelled map. Requests run one at a time on the service's worker thread.
 */
package com.elnetro.iraki;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file written by AudioCacheSaver from the app's files directory and sends the map
 * back in a LOADED broadcast. A file that does not exist yet loads as an empty map; a file that
 * cannot be read or parsed answers ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The same filename goes back in the reply so receivers can match the answer to their
		// request.
		final String filename = intent.getStringExtra(AudioCacheService.extra_filename);
		AudioCacheMap cache;
		try {
			cache = read(filename);
		} catch (IOException | JSONException e) {
			broadcast("com.elnetro.iraki.AudioCacheLoader.broadcast.ERROR", filename, null);
			return;
		}
		broadcast("com.elnetro.iraki.AudioCacheLoader.broadcast.LOADED", filename, cache);
	}

	private AudioCacheMap read(String filename) throws IOException, JSONException {
		InputStream in;
		try {
			in = openFileInput(filename);
		} catch (FileNotFoundException e) {
			// Nothing saved under this name yet
			return new AudioCacheMap();
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The file is copied in 4096-byte reads until read returns -1, then decoded as UTF-8,
			// the encoding AudioCacheSaver writes.
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return AudioCacheMap.fromJson(new JSONObject(out.toString("UTF-8")));
		} finally {
			// The stream is closed even when reading or parsing throws.
			in.close();
		}
	}

	private void broadcast(String action, String filename, AudioCacheMap cache) {
		Intent outIntent = new Intent();
		outIntent.setAction(action);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(AudioCacheService.extra_filename, filename);
		// ERROR replies carry no map extra, so receivers must not expect one.
		if (cache != null) {
			outIntent.putExtra(AudioCacheService.extra_audio_cache, cache);
		}
		sendBroadcast(outIntent);
	}
}
