/*
 * Keeps a fixed list of AudioItems together with the player's position in it. currentIndex is an
 * item index or -1, while the play order is walked in steps that itemAt maps to item indexes:
 * directly under SEQUENTIAL, and through the shuffled order array under SHUFFLE. moveToNext and
 * moveToPrevious find the current step by search, move one step, and apply the repeat mode at
 * either end. Playlists can be compared by id, by shuffled order, or as the same instance.
 */
package com.elnetro.iraki;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order, repeat mode, current track and player state.
 * Built by PlaylistExpander or read by PlaylistStore.
 */
class Playlist {
	/**
	 * One generator is shared by all playlists; shuffle draws one number from it for each swap.
	 */
	private static final Random random = new Random();

	private final String id;
	private final String name;
	private final ExpandMode expandMode;
	private PlayOrder playOrder;
	private RepeatMode repeatMode;
	private final String className;
	private final List<AudioItem> items;
	// Item indexes in shuffled order; followed only while the play order is SHUFFLE.
	private final int[] order;
	// -1 = no current track
	private int currentIndex = -1;
	/**
	 * A new playlist has no current track and is Stopped; PlaylistStore saves neither, so a
	 * playlist read back from a file also starts this way.
	 */
	private PlaybackState playerState = PlaybackState.Stopped;

	Playlist(String id, String name, ExpandMode expandMode, PlayOrder playOrder, RepeatMode repeatMode,
			String className, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.expandMode = expandMode;
		this.playOrder = playOrder;
		this.repeatMode = repeatMode;
		this.className = className;
		this.items = items;
		// Starts as the identity permutation, e.g. {0, 1, 2} for three items; its length is fixed
		// here, so steps line up with items only while the list keeps this size.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Only construction shuffles without being asked; a later setPlayOrder(SHUFFLE) walks
		// whatever order already holds, which is the identity order unless shuffle() has been
		// called.
		if (playOrder == PlayOrder.SHUFFLE) {
			shuffle();
		}
	}

	// True when any of the track types is "m3u".
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// The match is exact and case-sensitive against the string array typesRes.
		return Arrays.asList(context.getResources().getStringArray(typesRes)).contains("m3u");
	}

	static void prepareComparison() {
		// Nothing in the app says what this prepares.
	}

	// The id's part before the first "/", e.g. "Audio65141" for "Audio65141/playlist".
	static String getAudioFolder(String id) {
		// Without a slash the folder is empty, so PlaylistExpander then opens an asset path that
		// starts with "/".
		int slash = id.indexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	String getAudioFolder() {
		return getAudioFolder(id);
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	ExpandMode getExpandMode() {
		return expandMode;
	}

	String getClassName() {
		return className;
	}

	PlayOrder getPlayOrder() {
		return playOrder;
	}

	void setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	PlaybackState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlaybackState playerState) {
		this.playerState = playerState;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getLocation(int index) {
		return isValidIndex(index) ? items.get(index).getLocation() : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return currentIndex == index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Equality is whatever AudioItem.isSame decides; the first match wins, so when an item
			// appears twice the lower index is returned.
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfLocation(String location) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getLocation().equals(location)) {
				return i;
			}
		}
		return -1;
	}

	boolean isSamePlaylist(Playlist playlist) {
		// Matches on id alone, so two playlists with the same id but different tracks count as the
		// same.
		return playlist != null && id.equals(playlist.id);
	}

	boolean isSameAs(Object object) {
		return this == object;
	}

	// A new shuffled order; the current track stays current.
	void shuffle() {
		// Fisher–Yates shuffle: working down from the last slot, each slot swaps with a random
		// slot at or below it, e.g. i = 2 picks j in 0..2, so every permutation is equally likely.
		// currentIndex is left alone because it names an item, not a step.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	boolean hasSameOrder(Playlist playlist) {
		// Compares the shuffle arrays element by element, even while either playlist is
		// SEQUENTIAL.
		return playlist != null && Arrays.equals(order, playlist.order);
	}

	// The item index at the given step of the play order.
	private int itemAt(int step) {
		// Under SEQUENTIAL the step and the item index are the same; under SHUFFLE with order {2,
		// 0, 1}, step 0 plays item 2.
		return playOrder == PlayOrder.SHUFFLE ? order[step] : step;
	}

	// The step of the play order that holds the current track, or -1.
	private int currentStep() {
		// Linear search; it gives -1 when there is no current track or currentIndex is outside the
		// list, and callers treat -1 as just before step 0.
		for (int step = 0; step < order.length; step++) {
			if (itemAt(step) == currentIndex) {
				return step;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order; without a current track to the first. At the end of
	 * a track (AUTOMATIC) ONE_TRACK stays on the current one. After the last track ALL_TRACKS goes
	 * on to the first; otherwise no track is current (-1).
	 */
	void moveToNext(AdvanceMode mode) {
		// A manual advance still moves on under ONE_TRACK, and without a valid current track
		// ONE_TRACK falls through to the normal step.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		// E.g. with order {2, 0, 1} under SHUFFLE and current item 0, currentStep is 1, so step 2
		// makes item 1 current; with no current track the step is 0.
		int step = currentStep() + 1;
		if (step == items.size()) {
			// The empty check matters under ALL_TRACKS: on an empty list step 0 already equals the
			// size, and wrapping to step 0 would point at no item.
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				currentIndex = -1;
				return;
			}
			step = 0;
		}
		currentIndex = itemAt(step);
	}

	/**
	 * Moves to the previous track in play order. Before the first track ALL_TRACKS goes on to the
	 * last; otherwise the first track stays current.
	 */
	void moveToPrevious() {
		// An empty list has no step to land on, so the current index is left unchanged.
		if (items.isEmpty()) {
			return;
		}
		int step = currentStep() - 1;
		if (step < 0) {
			// From step 0, or with no current track, ALL_TRACKS wraps to the last step (step 2 of
			// three); OFF and ONE_TRACK land on step 0.
			step = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = itemAt(step);
	}
}
