/*
 * Runs each of the seven playlist managers, one IntentService subclass per audio screen, through
 * the same scenarios. The worker looper is paused, so start only queues intents. run then idles
 * the worker and returns the broadcasts it produced as "ACTION STATUS" strings. Each manager keeps
 * its playlist in a static accessor pair, read and set by reflection. Files go to the app's files
 * directory under test_playlist.json.
 */
package com.elnetro.iraki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The jobs of the seven playlist managers, driven by their intents and read from their broadcasts
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.elnetro.iraki.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";

	@Parameters(name = "Audio{0}")
	public static List<Object[]> managers() {
		// Each row gives the manager's number and the name of its static playlist accessor, called
		// as "get" or "set" plus that name.
		return Arrays.asList(new Object[][] { { "64953", "CurrentPlaylist" }, { "64955", "CurrentPlaylist" },
				{ "64956", "Playlist" }, { "64957", "Playlist" }, { "64959", "CurrentPlaylist" },
				{ "65140", "CurrentPlaylist" }, { "65141", "LoadedPlaylist" } });
	}

	private final String number;
	private final String accessor;
	private final Application app = RuntimeEnvironment.getApplication();
	private Class<?> type;
	private IntentService service;
	private int startId;

	public PlaylistManagerTest(String number, String accessor) {
		this.number = number;
		this.accessor = accessor;
	}

	@Before
	public void setUp() throws Exception {
		// The manager class is found by name, so one test class covers all seven.
		type = Class.forName("com.elnetro.iraki.Audio" + number + "_PlaylistManager");
		service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
		// The static playlist is cleared so every test starts without one.
		setPlaylist(null);
		// Queued intents wait for run().
		shadowOf(worker()).pause();
	}

	private void setPlaylist(Playlist playlist) {
		ReflectionHelpers.callStaticMethod(type, "set" + accessor, ClassParameter.from(Playlist.class, playlist));
	}

	private Playlist getPlaylist() {
		return ReflectionHelpers.callStaticMethod(type, "get" + accessor);
	}

	private Looper worker() {
		// mServiceLooper is IntentService's private worker looper, reached by reflection.
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}

	private void start(String action, Object... extras) {
		Intent intent = new Intent("com.elnetro.iraki.Audio" + number + ".PlaylistManager.action." + action);
		// Extras come as name and value pairs; the value's type picks the putExtra overload, and
		// anything not a String, Long or Integer is cast to Boolean.
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			String name = EXTRA + extras[i];
			if (value instanceof String) intent.putExtra(name, (String) value);
			else if (value instanceof Long) intent.putExtra(name, (Long) value);
			else if (value instanceof Integer) intent.putExtra(name, (Integer) value);
			else intent.putExtra(name, (Boolean) value);
		}
		// Each start gets a fresh id; with the worker paused, the intent only waits in the queue.
		service.onStartCommand(intent, 0, ++startId);
	}

	// Runs the queued intents and returns the broadcasts they sent, as "ACTION STATUS".
	private List<String> run() {
		// Only broadcasts sent during this idle are returned, so those of earlier runs in the same
		// test are left out.
		int before = shadowOf(app).getBroadcastIntents().size();
		shadowOf(worker()).idle();
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
			// The action is cut to its last part and paired with the STATUS extra, which string
			// concatenation prints as "null" when absent.
			String action = i.getAction().replace("com.elnetro.iraki.Audio" + number + ".PlaylistManager.broadcast.", "");
			sent.add(action + " " + i.getStringExtra(EXTRA + "STATUS"));
		}
		return sent;
	}

	private List<String> expand(String id, String filename) {
		// The ALL_TRACKS repeat mode, SEQUENTIAL order and class name set here are what
		// loadReadsSavedPlaylist expects to come back from the saved file.
		setPlaylist(new PlaylistExpander(app).setId(id).setPlayOrder(PlayOrder.SEQUENTIAL)
				.setRepeatMode(RepeatMode.ALL_TRACKS).setClassName("Audio65141").build());
		// SAVE_AFTER_EXPANDING makes one run send both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
		start("EXPAND", "FILES_RES_ID", R.array.Audio65141_track_files, "TITLES_RES_ID", R.array.Audio65141_track_titles,
				"DESCRIPTIONS_RES_ID", R.array.Audio65141_track_descriptions,
				"TRACK_TYPES_RES_ID", R.array.Audio65141_track_types, "FILENAME", filename, "SAVE_AFTER_EXPANDING", true);
		return run();
	}

	private static List<String> locations(Playlist playlist) {
		List<String> locations = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			locations.add(playlist.getItem(i).getLocation() + ":" + playlist.getItem(i).getTitle());
		}
		return locations;
	}

	private String status() {
		// The manager also records its last status in shared preferences named after itself.
		return app.getSharedPreferences("com.elnetro.iraki.Audio" + number + ".PlaylistManager", 0).getString("STATUS", null);
	}

	@Test
	public void loadWithoutFileIsNotFound() {
		start("LOAD", "FILENAME", FILE);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run());
		assertNull(getPlaylist());
	}

	@Test
	public void expandReplacesM3uEntryAndSaves() {
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), expand("Audio65141/test", FILE));
		// The M3U entry of the resource arrays has been replaced by the four tones, each with its
		// title.
		assertEquals(Arrays.asList("low_tone.ogg:Low tone", "rising_tone.ogg:Rising tone",
				"falling_tone.ogg:Falling tone", "high_tone.ogg:High tone"), locations(getPlaylist()));
		assertEquals(SourceType.ASSET, getPlaylist().getItem(1).getSourceType());
		assertEquals("SAVED", status());
		assertTrue(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void loadReadsSavedPlaylist() {
		expand("Audio65141/test", FILE);
		Playlist expanded = getPlaylist();
		setPlaylist(null);
		start("LOAD", "FILENAME", FILE);
		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), run());
		Playlist loaded = getPlaylist();
		assertEquals("Audio65141/test", loaded.getId());
		assertEquals(locations(expanded), locations(loaded));
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(PlayOrder.SEQUENTIAL, loaded.getPlayOrder());
		assertEquals("Audio65141", loaded.getClassName());
	}

	@Test
	public void loadOfOldFileIsStale() throws InterruptedException {
		expand("Audio65141/test", FILE);
		setPlaylist(null);
		// Sleeping 20 ms makes the file older than the 10 ms MAX_AGE given below, so the load
		// reports STALE.
		Thread.sleep(20);
		start("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 10L);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run());
		assertNull(getPlaylist());
	}

	@Test
	public void failuresAreReportedAsErrors() {
		start("SAVE", "FILENAME", FILE);
		// No playlist is set at this point, so saving fails.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run());
		// The M3U entry is looked for in the missing asset folder "Nowhere"; the playlist stays.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), expand("Nowhere/test", FILE));
		// After the failed expansion, the playlist is still the empty one that expand put in
		// place.
		assertEquals(0, getPlaylist().size());
		// An empty file name also fails to save, now with an empty playlist present.
		start("SAVE", "FILENAME", "");
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run());
	}

	@Test
	public void cancelDropsTheResult() {
		expand("Audio65141/test", FILE);
		setPlaylist(null);
		start("LOAD", "FILENAME", FILE);
		// Both intents are queued before the worker runs; the only broadcast is CANCELLED_LOADING
		// and no playlist is set, so the cancel takes effect before the load's result is kept.
		start("CANCEL");
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run());
		assertNull(getPlaylist());
	}
}
