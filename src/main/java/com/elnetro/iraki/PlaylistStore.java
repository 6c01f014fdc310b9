/*
 * Saves and loads one Playlist as a JSON object holding a "lastModified" time and a "playlist"
 * object with its settings and a "tracks" array. Reading takes two calls, in order, on a
 * PlaylistStore(): openForReading parses the whole file into content and lastModified, then
 * readPlaylist turns content into a Playlist. Writing takes PlaylistStore(Playlist) and
 * writePlaylist. The volatile state moves from PENDING to RUNNING, then to FINISHED or FAILED, and
 * a CANCELLED set from the main thread is never overwritten by FINISHED.
 */
package com.elnetro.iraki;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads (PlaylistStore()) or writes (PlaylistStore(Playlist)) one playlist as a JSON file in the
 * application's files directory. The file's header "lastModified" is the time it was written.
 */
class PlaylistStore {
	// Written by the main thread to cancel the store.
	volatile TaskState state = TaskState.PENDING;
	/**
	 * Set only by openForReading; writePlaylist puts the time into the file but leaves this field
	 * unchanged.
	 */
	long lastModified;
	private Playlist playlist;
	/**
	 * Holds the parsed file shared between openForReading and readPlaylist, or the object that
	 * writePlaylist builds.
	 */
	private JSONObject content;

	PlaylistStore() {
	}

	PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isFailed() {
		return state == TaskState.FAILED;
	}

	/**
	 * Opens the file and reads its header into lastModified.
	 * @throws java.io.FileNotFoundException When there is no such file.
	 * @throws IOException When the file cannot be read.
	 */
	void openForReading(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole file is collected before decoding, so a UTF-8 character split across two
			// 4096-byte reads still decodes correctly.
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			content = new JSONObject(bytes.toString("UTF-8"));
			lastModified = content.getLong("lastModified");
		} catch (JSONException e) {
			state = TaskState.FAILED;
			// JSON errors are rethrown as IOException so that callers handle a malformed file and
			// an unreadable one the same way.
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	// Returns the playlist of the file opened by openForReading.
	Playlist readPlaylist(Context context) throws IOException {
		// Needs a successful openForReading first, since it works on the content that call parsed.
		try {
			JSONObject json = content.getJSONObject("playlist");
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// Null titles and descriptions are never written, because put with a null value
				// removes the key, and optString's null fallback brings them back as null.
				items.add(new AudioItem(track.getString("location"), track.optString("title", null),
						track.optString("description", null), SourceType.valueOf(track.getString("type"))));
			}
			// Neither the current track nor the shuffled order is stored; the constructor starts
			// with no current track and reshuffles under SHUFFLE.
			playlist = new Playlist(json.getString("id"), json.optString("name", null),
					ExpandMode.valueOf(json.getString("expandMode")), PlayOrder.valueOf(json.getString("playOrder")),
					RepeatMode.valueOf(json.getString("repeatMode")), json.optString("className", null), items);
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(e);
		}
		// A cancel made during the read stays visible in state; the playlist is returned either
		// way.
		if (!isCancelled()) {
			state = TaskState.FINISHED;
		}
		return playlist;
	}

	// Writes the header and the playlist; completes even if cancelled meanwhile.
	void writePlaylist(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				tracks.put(new JSONObject().put("location", item.getLocation()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getSourceType().name()));
			}
			JSONObject json = new JSONObject().put("id", playlist.getId()).put("name", playlist.getName())
					.put("expandMode", playlist.getExpandMode().name()).put("playOrder", playlist.getPlayOrder().name())
					.put("repeatMode", playlist.getRepeatMode().name()).put("className", playlist.getClassName())
					.put("tracks", tracks);
			content = new JSONObject().put("lastModified", System.currentTimeMillis()).put("playlist", json);
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any existing file of that name.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(content.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		if (!isCancelled()) {
			state = TaskState.FINISHED;
		}
	}
}
