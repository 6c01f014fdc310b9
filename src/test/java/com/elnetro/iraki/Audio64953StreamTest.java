/*
 * Starts the Audio64953 screen and launches a Java source file as a separate process serving a
 * live stream on port 8000. It then long-presses row 3 for track info and for the ringtone. The
 * process is destroyed and awaited in finally before the info text is checked.
 */
package com.elnetro.iraki;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The stream row of Audio64953, with the SHOUTcast stand-in on the port its array names
@RunWith(RobolectricTestRunner.class)
public class Audio64953StreamTest {
	@Test
	public void theStreamRowShowsTheStationsFiguresAndCannotBeARingtone() throws Exception {
		ScreenTest screen = new ScreenTest("Audio64953", null, null, false);
		screen.setUp();
		screen.start();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShoutcastStandIn.java", "8000",
				"-", "Evening, tones", "64").start();
		try {
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			try (InputStream listener = new URL("http://127.0.0.1:8000/").openStream()) {
				// Reading one byte keeps this connection open as a listener while track info is
				// fetched, which is the single listener the dialog reports.
				listener.read();
				screen.longPress(3, R.string.audio_context_menu_track_info);
			}
		} finally {
			server.destroy();
			server.waitFor();
		}
		assertEquals("Local stream\n\nEvening, tones||||A live stream from this device.|Online\nListeners: 1 (1 unique)\n"
				+ "Peak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbit/s", screen.trackInfo());
		ShadowDialog.getLatestDialog().dismiss();
		// Once the dialog is dismissed, the ringtone entry of the same row must be refused with a
		// toast.
		screen.longPress(3, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be the ringtone.", ScreenTest.toast());
	}
}
