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

import java.net.ServerSocket;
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
	private final List<Object> received = new ArrayList<>();

	/** Waits for the task, then lets the main looper deliver onPostExecute. */
	private Object result(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		return received.remove(0);
	}

	@Test
	public void localTaskGivesTheFilesTagsAndAssetTaskClosesItsDescriptor() throws Exception {
		DataSource song = DataSource.toDataSource("/sdcard/Music/song.mp3");
		ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "1999");
		MetadataResult local = (MetadataResult) result(new LocalTrackInfoTask(received::add).execute("/sdcard/Music/song.mp3"));
		assertEquals("Artist Album 1999", local.getArtist() + " " + local.getAlbum() + " " + local.getYear());

		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio65141/low_tone.ogg");
		result(new AssetTrackInfoTask(received::add).execute(afd));
		assertFalse("descriptor closed", afd.getFileDescriptor().valid());
	}

	@Test
	public void unreadableSourceGivesNullAndASilentStationEmpty() throws Exception {
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
		assertNull(result(new LocalTrackInfoTask(received::add).execute("/sdcard/broken.mp3")));
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertSame(ListenerMetadata.empty(), result(new RemoteTrackInfoTask(received::add).execute("http://127.0.0.1:" + port + "/")));
	}
}
