/*
 * Builds a Playlist from four parallel string arrays plus settings given through chained setters.
 * build() walks the arrays in order and turns each entry into an AudioItem, or, for type "m3u",
 * into every entry of that M3U file read from the network or from assets. A volatile state lets
 * another thread cancel a build in progress; build checks it between entries and returns null once
 * cancelled or when an M3U cannot be read.
 */
package com.elnetro.iraki;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist from the parallel track arrays (files, titles, descriptions, types).
 * An "m3u" entry is replaced by the entries of that M3U playlist.
 */
class PlaylistExpander {
	// Kept by the activities' constructor so the managers' expanders can open asset M3U files.
	private static Context applicationContext;

	private String id;
	private String name;
	/**
	 * Empty by default, so calling build() without setTracks gives an empty playlist.
	 */
	private String[] files = new String[0];
	private String[] titles;
	private String[] descriptions;
	private String[] types;
	private ExpandMode expandMode = ExpandMode.AUTOMATIC;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String className;
	/**
	 * Volatile so that a cancel() made on another thread is seen by the checks inside build().
	 */
	private volatile TaskState state = TaskState.PENDING;

	PlaylistExpander(Context context) {
		// Stores the application context rather than the one passed in, so the static field holds
		// no Activity; asset M3U files can be opened only after this constructor has run at least
		// once.
		applicationContext = context.getApplicationContext();
	}

	PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	PlaylistExpander setId(String id) {
		this.id = id;
		return this;
	}

	PlaylistExpander setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
		Resources resources = context.getResources();
		return setTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
	}

	/**
	 * Index i of each array describes one track, so titles, descriptions and types must be at
	 * least as long as files.
	 */
	PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	PlaylistExpander setExpandMode(ExpandMode expandMode) {
		this.expandMode = expandMode;
		return this;
	}

	PlaylistExpander setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistExpander setClassName(String className) {
		this.className = className;
		return this;
	}

	/**
	 * @return The playlist, with each "m3u" entry replaced by its entries, or null when an M3U
	 * 	cannot be read or the build was cancelled.
	 */
	Playlist build() {
		// Only PENDING moves to RUNNING, so a cancel() made before build() is kept and the first
		// check returns null.
		if (state == TaskState.PENDING) {
			state = TaskState.RUNNING;
		}
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			// Checked once per entry, so an M3U that is already being read is finished before a
			// cancel takes effect.
			if (isCancelled()) {
				return null;
			}
			if ("m3u".equals(types[i])) {
				try {
					readM3u(files[i], items);
				} catch (IOException e) {
					e.printStackTrace();
					state = TaskState.FAILED;
					return null;
				}
			} else {
				// Locale.US keeps the upper-casing independent of the device language, e.g.
				// "remote" always becomes "REMOTE"; a type that names no SourceType makes valueOf
				// throw.
				items.add(new AudioItem(files[i], titles[i], descriptions[i],
						SourceType.valueOf(types[i].toUpperCase(Locale.US))));
			}
		}
		if (isCancelled()) {
			return null;
		}
		state = TaskState.FINISHED;
		return new Playlist(id, name, expandMode, playOrder, repeatMode, className, items);
	}

	// Adds one item per entry: http/https entries are remote, others assets; #EXTINF gives the title.
	private void readM3u(String location, List<AudioItem> items) throws IOException {
		InputStream in;
		// Remote lists are read over the network; otherwise the asset path joins the id's folder
		// and the entry, e.g. id "Audio65141/playlist" and "list.m3u" give "Audio65141/list.m3u".
		if (isUrl(location)) {
			in = new URL(location).openStream();
		} else {
			in = applicationContext.getAssets().open(Playlist.getAudioFolder(id) + "/" + location);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String title = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// E.g. "#EXTINF:215,Artist - Song" sets the title "Artist - Song" for the next
				// entry line; any other line starting with "#" and blank lines are skipped.
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					items.add(new AudioItem(line, title, null, isUrl(line) ? SourceType.REMOTE : SourceType.ASSET));
					// Reset so that a title applies to one entry only; an entry with no #EXTINF
					// before it gets a null title.
					title = null;
				}
			}
		} finally {
			// Closing the reader also closes the stream underneath it.
			reader.close();
		}
	}

	private static boolean isUrl(String location) {
		return location.startsWith("http://") || location.startsWith("https://");
	}

	void cancel() {
		state = TaskState.CANCELLED;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
