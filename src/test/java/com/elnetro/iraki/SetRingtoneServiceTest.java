/*
 * Runs SetRingtoneService directly with the extras a screen sends, and checks the broadcast it
 * answers with and the default sound it leaves. setSound creates the service with its intent,
 * starts it and idles its worker looper, so by the time it returns the work is done and the last
 * broadcast is the service's answer. The checks then read the default sound back from
 * RingtoneManager and from the MediaStore entry it points to.
 */
package com.elnetro.iraki;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service as Audio65141.setTrackAsSound does and waits for its worker thread. */
	private String setSound(String folder, String asset, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.elnetro.iraki.SetRingtoneService.AUDIO_ITEM", new AudioItem(asset, "Tone", "", SourceType.ASSET));
		intent.putExtra("com.elnetro.iraki.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.elnetro.iraki.SetRingtoneService.RINGTONE_TYPE", type);
		// startCommand hands the intent over with start id 1; the work itself still waits on the
		// worker looper.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
		// Idling the worker looper runs the queued intent to its end.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is read, so earlier calls in the same test do not affect the
		// result.
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}

	@Test
	public void assetsBecomeTheDefaultRingtoneAndAlarm() {
		assertEquals("com.elnetro.iraki.SetRingtoneService.RINGTONE_SET", setSound("Audio65141", "low_tone.ogg", TYPE_RINGTONE));
		assertEquals("com.elnetro.iraki.SetRingtoneService.RINGTONE_SET", setSound("Audio64953", "bell.ogg", TYPE_ALARM));

		// Public directories as Android names them; the fake MediaStore adds a suffix to file names.
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), defaultSoundDirectory(TYPE_RINGTONE));
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), defaultSoundDirectory(TYPE_ALARM));
	}

	/** The directory of the MediaStore entry that is the default sound of the type; checks it holds the copy. */
	private File defaultSoundDirectory(int type) {
		// The default URI points at a MediaStore row whose DATA column is the copied file's path.
		Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		assertTrue(cursor.moveToFirst());
		File file = new File(cursor.getString(0));
		cursor.close();
		// A non-empty file shows the asset's bytes were written out, not just the entry made.
		assertTrue(file.length() > 0);
		return file.getParentFile();
	}

	@Test
	public void aMissingAssetIsAnErrorAndKeepsTheDefault() {
		// A first successful set gives a default to compare against.
		assertEquals("com.elnetro.iraki.SetRingtoneService.RINGTONE_SET", setSound("Audio65141", "high_tone.ogg", TYPE_RINGTONE));
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE);
		assertEquals("com.elnetro.iraki.SetRingtoneService.ERROR", setSound("Audio65141", "missing.ogg", TYPE_RINGTONE));
		// A failed set leaves the default URI as it was.
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
	}
}
