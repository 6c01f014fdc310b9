/*
 * Holds a track's location, title, description and SourceType; the type alone answers the asset,
 * remote and downloadable queries. isSame compares two items by type, location and title, not by
 * identity.
 */
package com.elnetro.iraki;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

// One track of a playlist
class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.FILE);

	private final String location;
	private final String title;
	private final String description;
	private final SourceType sourceType;
	// Nothing sets these, so they stay null.
	private String language;
	private String subject;

	AudioItem(String location, String title, String description, SourceType sourceType) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.sourceType = sourceType;
	}

	// The "no item" sentinel; it has no location, so no real item is the same as it.
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			// Two nulls count as the same; a null and an item do not.
			return a == b;
		}
		// Description is not compared, so two items differing only in description count as the
		// same track.
		return a.sourceType == b.sourceType && Objects.equals(a.location, b.location)
				&& Objects.equals(a.title, b.title);
	}

	String getLocation() {
		return location;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	SourceType getSourceType() {
		return sourceType;
	}

	String getLanguage() {
		return language;
	}

	String getSubject() {
		return subject;
	}

	// The location's file extension, e.g. "mp3"; "" when it has none.
	String getMedium() {
		int dot = location.lastIndexOf('.');
		// The dot must come after the last slash: "dir/x.mp3" gives "mp3", "a.b/track" gives "",
		// and "x.mp3" gives "mp3" since -1 is below any dot.
		return dot > location.lastIndexOf('/') ? location.substring(dot + 1) : "";
	}

	boolean isAsset() {
		return sourceType == SourceType.ASSET;
	}

	boolean isRemote() {
		// STREAM counts as remote but, per isDownloadable, not as downloadable.
		return sourceType == SourceType.REMOTE || sourceType == SourceType.STREAM;
	}

	boolean isDownloadable() {
		return sourceType == SourceType.REMOTE;
	}

	boolean sharesLocation() {
		return isRemote();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(location);
		dest.writeString(title);
		dest.writeString(description);
		// Only these four fields are written, in the order createFromParcel reads them back;
		// language and subject are not carried.
		dest.writeString(sourceType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					SourceType.valueOf(in.readString()));
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
