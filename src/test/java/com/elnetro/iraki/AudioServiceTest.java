/*
 * Drives AudioService directly on Robolectric. Each track of the Audio64953 playlist is registered
 * with ShadowMediaPlayer under the data source the service will open. The service is then bound
 * and given the playlist, and commands go in as start intents. Time moves only through the main
 * looper's idleFor, so preparation, position and completion happen exactly when a test idles.
 * Results are read from the service's getters and from the broadcasts recorded on the application.
 */
package com.elnetro.iraki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	/** Track i lasts 10 * (i + 1) seconds; the decoder stand-in knows the three assets and the stream URL. */
	@Before
	public void setUp() throws Exception {
		// Asset sources are keyed by their offset in the apk, not by the FileDescriptor object.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		playlist = build(RepeatMode.OFF, PlayOrder.SEQUENTIAL);
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			DataSource source = DataSource.toDataSource(item.getLocation());
			if (item.isAsset()) {
				// Asset tracks are registered under the same offset-based key the transform above
				// produces, so the service's own asset descriptor matches them.
				AssetFileDescriptor fd = app.getAssets().openFd("Audio64953/" + item.getLocation());
				source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			// MediaInfo takes the duration in milliseconds and a preparation delay, here 0, so
			// preparing completes on the next idle.
			ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(10000 * (i + 1), 0));
		}
		// Bound as the activities bind it.
		service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
				.onBind(new Intent("com.elnetro.iraki.audio.action.START"))).getService();
		// Every test that hands the service a playlist makes both calls, in this order.
		service.setPlaylist(playlist);
		service.applyPlaylist();
	}

	/**
	 * Builds the four-track Audio64953 playlist from its resource arrays, with the given repeat
	 * mode and play order.
	 */
	private Playlist build(RepeatMode repeatMode, PlayOrder playOrder) {
		return new PlaylistExpander(app).setId("Audio64953/playlist_test")
				.setTracks(app, R.array.Audio64953_track_files, R.array.Audio64953_track_titles,
						R.array.Audio64953_track_descriptions, R.array.Audio64953_track_types)
				.setRepeatMode(repeatMode).setPlayOrder(playOrder).build();
	}

	/**
	 * Calls onStartCommand directly with the action, a track index (-1 for none) and player type
	 * 0, then runs the main-thread work that is due.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra("com.elnetro.iraki.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.elnetro.iraki.extra.PLAYER_TYPE", 0);
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private void idle(int seconds) {
		// The extra millisecond also runs tasks scheduled exactly at the end of the interval;
		// idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 1));
	}

	/** The extra of every broadcast with this action so far. */
	private List<String> sent(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals("com.elnetro.iraki.broadcast." + action)) {
				values.add(String.valueOf(intent.getExtras().get("com.elnetro.iraki.extra." + extra)));
			}
		}
		return values;
	}

	private void assertPlays(int index) {
		assertSame(playlist.getItem(index), service.getCurrentItem());
		assertEquals(PlaybackState.Playing, service.getState());
	}

	@Test
	public void playStartsTheChosenTrack() {
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
		assertPlays(1);
		assertEquals("Chord", service.getNowPlayingText());
		// getDuration is in seconds: track 1 was registered with 20000 ms.
		assertEquals(20, service.getDuration());
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		send(service.getPlayAction(), 3);
		assertEquals(Arrays.asList("Chord", "Local stream"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		// Only the stream's URL is known to the decoder stand-in.
		assertPlays(3);
		assertTrue(service.isStreaming());
	}

	@Test
	public void pauseResumesWhereItWasAndStopRewinds() {
		send(service.getPlayAction(), 0);
		// Four seconds of play and three seconds of pause leave the position at 4, so paused time
		// is not counted.
		idle(4);
		send(service.getPauseAction(), -1);
		idle(3);
		assertEquals(PlaybackState.Paused, service.getState());
		send(service.getPlayAction(), 0);
		assertEquals(4, service.getPosition());
		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
		// Stop leaves the position at -1, and the next play without an index restarts the same
		// track from 0.
		assertEquals(-1, service.getPosition());
		send(service.getPlayAction(), -1);
		assertPlays(0);
		assertEquals(0, service.getPosition());
	}

	@Test
	public void nextAndPreviousFollowOrderAndRepeatMode() {
		send(service.getPlayAction(), 1);
		send(service.getNextAction(), -1);
		assertPlays(2);
		send(service.getPreviousAction(), -1);
		assertPlays(1);
		// At the ends: ALL_TRACKS wraps, ONE_TRACK replays on completion, OFF stops after the last.
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		send(service.getNextAction(), -1);
		assertPlays(0);
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		shadowOf(app).clearBroadcastIntents();
		// Track 0 lasts 10 s, so idling 10 s reaches its end; with ONE_TRACK the completion
		// prepares and plays the same track again.
		idle(10);
		assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
		assertPlays(0);
		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 3);
		// From track 3, which lasts 40 s, repeat mode OFF ends in Stopped at completion.
		idle(40);
		assertEquals(PlaybackState.Stopped, service.getState());
		// SHUFFLE: the service steps through the playlist's own shuffled order.
		playlist = build(RepeatMode.OFF, PlayOrder.SHUFFLE);
		List<Integer> order = new ArrayList<>();
		// Reshuffles until the order differs from 0, 1, 2, 3, so the check below can tell shuffled
		// stepping from sequential stepping.
		while (order.isEmpty() || order.equals(Arrays.asList(0, 1, 2, 3))) {
			playlist.shuffle();
			order.clear();
			// Each MANUAL step moves one position in the current order; a current index of -1
			// marks the end of the pass.
			for (playlist.moveToNext(AdvanceMode.MANUAL); playlist.getCurrentIndex() != -1; playlist.moveToNext(AdvanceMode.MANUAL)) {
				order.add(playlist.getCurrentIndex());
			}
		}
		service.setPlaylist(playlist);
		service.applyPlaylist();
		send(service.getPlayAction(), -1);
		for (int step = 0; step < 4; step++) {
			assertPlays(order.get(step));
			send(service.getNextAction(), -1);
		}
		// The fourth next with repeat OFF runs past the last shuffled track, so the service stops.
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void seekMovesThePositionAndTellsTheScreens() {
		send(service.getPlayAction(), 2);
		// seekTo takes seconds, and the POSITION_CHANGED broadcast carries the same value.
		service.seekTo(17);
		idle(0);
		assertEquals(17, service.getPosition());
		assertEquals(Arrays.asList("17"), sent("POSITION_CHANGED", "SEEK_POSITION"));
	}

	@Test
	public void aTrackThatCannotBeOpenedReportsAnErrorAndStops() {
		// missing.ogg does not exist in the asset folder, so opening it fails; the test requires
		// only a non-empty error message.
		service.setPlaylist(new PlaylistExpander(app).setId("Audio64953/broken")
				.setTracks(new String[] { "missing.ogg" }, new String[] { "Missing" }, new String[] { "" },
						new String[] { "asset" }).build());
		service.applyPlaylist();
		send(service.getPlayAction(), 0);
		assertFalse(sent("ERROR", "ERROR_MESSAGE").get(0).isEmpty());
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void modesFollowTheHandedOverPlaylist() {
		Playlist other = build(RepeatMode.ALL_TRACKS, PlayOrder.SEQUENTIAL);
		// The playlist's index 2 survives applyPlaylist, and later mode changes made on either
		// side show up on the other, so the service works on the handed-over playlist's modes.
		other.setCurrentIndex(2);
		service.setPlaylist(other);
		service.applyPlaylist();
		assertEquals(2, other.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Play without an index plays the track applyPlaylist took over.
		send(service.getPlayAction(), -1);
		assertSame(other.getItem(2), service.getCurrentItem());
		other.setPlayOrder(PlayOrder.SHUFFLE);
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		assertEquals(RepeatMode.ONE_TRACK, other.getRepeatMode());
	}
}
