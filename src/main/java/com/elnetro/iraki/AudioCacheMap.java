/*
 * Keeps a map from key to CacheItem and implements CacheStore over it. Every setter goes through
 * obtain, so writing an unknown key creates its entry. Getters instead return defaults ("", NONE,
 * false, a fresh CacheItem) and add nothing. Only setState and setProgressState notify the
 * listener. toJson/fromJson and the parcel methods carry the same four fields per item, and both
 * readers build a new map.
 */
package com.elnetro.iraki;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * CacheStore kept in memory, key (the item's URL) to CacheItem. It is parcelled whole to the
 * saver and back from the loader, and stored by them as JSON; the listener is neither.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * Shared placeholder, told apart from real maps by identity.
	 */
	static final AudioCacheMap empty = new AudioCacheMap();

	/**
	 * Package-visible so fromJson and the parcel creator fill it directly, which skips obtain and
	 * the listener.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The folder "audio_cache" in the JVM temporary directory, which Android sets to the app's
	 * cache directory; no Context is needed to find it.
	 */
	public final String getCachePath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * A file in the cache directory named by a UUID made from the URL, the same for the same URL.
	 */
	public final String createPath(String url) {
		// The same URL always yields the same name-based UUID, so the file can be found again from
		// the URL alone.
		return new File(getCachePath(), UUID.nameUUIDFromBytes(url.getBytes()).toString()).getPath();
	}

	/**
	 * The path set for the key, or "" when none was set.
	 */
	public final String getPath(String url) {
		CacheItem item = items.get(url);
		return (item != null) ? item.path : "";
	}

	public final String getTempPath(String url) {
		// The partial file sits beside the final one with ".part" added, the same suffix
		// FileDownloader writes to before renaming.
		return createPath(url) + ".part";
	}

	public final void setProgressState(String key, int progress, CacheState state) {
		// Progress and state are both set before the single notification, so the listener already
		// sees the new progress.
		CacheItem item = obtain(key);
		item.progress = progress;
		item.state = state;
		notifyListener(key, state);
	}

	public final void setProgress(String key, int progress) {
		// No notification here: only state changes reach the listener.
		obtain(key).progress = progress;
	}

	public final void setComplete(String key, boolean complete) {
		obtain(key).complete = complete;
	}

	public final void setState(String key, CacheState state) {
		obtain(key).state = state;
		notifyListener(key, state);
	}

	public final void setPath(String key, String path) {
		obtain(key).path = path;
	}

	public final CacheState getState(String key) {
		CacheItem item = items.get(key);
		// An unknown key reads as NONE rather than null.
		return (item != null) ? item.state : CacheState.NONE;
	}

	public final boolean contains(String key) {
		return items.containsKey(key);
	}

	public final boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.complete;
	}

	public final CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A new item on every miss, never stored, so a caller changing it does not touch the map.
		return (item != null) ? item : CacheItem.empty();
	}

	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	// Every setter creates the entry for an unknown key.
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyListener(String key, CacheState state) {
		// A map made by fromJson or the parcel creator has no listener until setListener is
		// called, so its changes go unreported.
		if (listener != null) {
			listener.onStateChanged(key, state);
		}
	}

	/**
	 * The stored form: one object per key holding path, state name, complete flag and progress.
	 */
	final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject value = new JSONObject();
			value.put("path", item.path);
			// The state is stored by its constant name, so fromJson depends on the CacheState
			// names staying as they are.
			value.put("state", item.state.name());
			value.put("complete", item.complete);
			value.put("progress", item.progress);
			json.put(entry.getKey(), value);
		}
		return json;
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A missing object or field throws JSONException, which AudioCacheLoader answers with
			// ERROR.
			JSONObject value = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.path = value.getString("path");
			item.state = CacheState.valueOf(value.getString("state"));
			item.complete = value.getBoolean("complete");
			item.progress = value.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The count comes first so createFromParcel knows how many records follow; the field order
		// must match the reader exactly.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeString(item.state.name());
			// The flag travels as 1 or 0, and the reader treats any non-zero value as true.
			dest.writeInt(item.complete ? 1 : 0);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				String key = source.readString();
				CacheItem item = new CacheItem();
				item.path = source.readString();
				item.state = CacheState.valueOf(source.readString());
				item.complete = source.readInt() != 0;
				item.progress = source.readInt();
				map.items.put(key, item);
			}
			return map;
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
