/*
 * Robolectric tests for three AsyncTasks that look up track information and pass their result to a
 * callback, here received::add. The result helper blocks on the task and then drains the main
 * looper so that onPostExecute delivers that result. The local-path and asset tasks read artist,
 * album and year through MediaMetadataRetriever, whose shadow is given tags for each data source,
 * and a source that fails to open gives null. The remote task runs against a separate server
 * process, and its status line must be parsed into ListenerMetadata.
 */
package com.elnetro.iraki;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Filled only by the task callbacks; result() expects exactly one entry per task and removes
	 * it, so each test starts the next task with the list empty.
	 */
	private final List<Object> received = new ArrayList<>();

	/** Waits for the task, then lets the main looper deliver onPostExecute. */
	private Object result(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(30, TimeUnit.SECONDS);
		// get() only waits for doInBackground; onPostExecute is posted to the main looper and does
		// not run until that looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		return received.remove(0);
	}

	/**
	 * The shadow returns these values only for a data source equal to the one the task opens, so
	 * callers must build it from the same path or descriptor range.
	 */
	private static void tag(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
	}

	@Test
	public void localAndAssetTasksGiveTheFilesTags() throws Exception {
		tag(DataSource.toDataSource("/sdcard/Music/song.mp3"), "Artist", "Album", "1999");
		MetadataResult local = (MetadataResult) result(new LocalTrackInfoTask(received::add).execute("/sdcard/Music/song.mp3"));
		assertEquals("Artist Album 1999", local.getArtist() + " " + local.getAlbum() + " " + local.getYear());

		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio65141/low_tone.ogg");
		// The descriptor, offset and length must match what the task passes to the retriever, or
		// the shadow holds no tags for that source.
		tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Tones", "Test", "2024");
		MetadataResult asset = (MetadataResult) result(new AssetTrackInfoTask(received::add).execute(afd));
		assertEquals("Tones Test 2024", asset.getArtist() + " " + asset.getAlbum() + " " + asset.getYear());
		// The task must close the descriptor it was given once it has read the tags.
		assertFalse("descriptor closed", afd.getFileDescriptor().valid());
	}

	@Test
	public void unreadableSourceGivesNull() throws Exception {
		// Opening this source throws, and the task must turn that into a null result rather than
		// fail.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
		assertNull(result(new LocalTrackInfoTask(received::add).execute("/sdcard/broken.mp3")));
	}

	@Test
	public void remoteTaskReadsTheStatusLineOfTheStreamsServer() throws Exception {
		// Runs the server in a separate JVM from its source file: port 0 picks a free port, "-"
		// streams silent frames, and 96 is the bitrate to report.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShoutcastStandIn.java", "0",
				"-", "Live, with commas", "96").redirectErrorStream(true).start();
		String url;
		try {
			// "listening on http://127.0.0.1:<port>/"
			url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().substring(13) + "stream";
			InputStream first = new URL(url).openStream();
			InputStream second = new URL(url).openStream();
			// The server counts a listener before it sends the stream headers, so after these
			// reads both connections are in the count.
			first.read();
			second.read();
			ListenerMetadata status = (ListenerMetadata) result(new RemoteTrackInfoTask(received::add).execute(url));
			assertEquals(2, status.getCurrentListeners());
			assertEquals(1, status.getStatus());
			assertEquals(96, status.getBitrate());
			// The title contains commas, so it comes back whole only if everything after the sixth
			// field of the status line is kept as one value.
			assertEquals("Live, with commas", status.getSongTitle());
			first.close();
			second.close();
		} finally {
			server.destroy();
			// Waiting for the process to exit makes sure the port is closed before the final
			// request.
			server.waitFor();
		}
		// If the server cannot be reached, the task gives the shared empty instance rather than
		// null.
		assertSame(ListenerMetadata.empty(), result(new RemoteTrackInfoTask(received::add).execute(url)));
	}
}
