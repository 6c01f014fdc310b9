/*
 * Worker-thread counterpart of AudioCacheLoader. It takes a parcelled AudioCacheMap and a filename
 * from the intent, encodes the map's JSON text as UTF-8 and writes it to the file. It then
 * broadcasts the outcome with the filename.
 */
package com.elnetro.iraki;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map it is given as JSON to the named file in the app's files directory and answers
 * SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.extra_audio_cache);
		final String filename = intent.getStringExtra(AudioCacheService.extra_filename);
		String action = "com.elnetro.iraki.AudioCacheSaver.broadcast.SAVED";
		try {
			byte[] data = cache.toJson().toString().getBytes("UTF-8");
			// The bytes are built before the file is opened, so a JSON failure leaves the old file
			// untouched; MODE_PRIVATE replaces the earlier contents whole.
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			action = "com.elnetro.iraki.AudioCacheSaver.broadcast.ERROR";
		}
		Intent outIntent = new Intent();
		outIntent.setAction(action);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(AudioCacheService.extra_filename, filename);
		sendBroadcast(outIntent);
	}
}
