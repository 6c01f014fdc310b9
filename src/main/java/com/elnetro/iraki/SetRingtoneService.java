/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It reads the item,
 * the asset folder and the sound type from extras and picks the target directory. It then
 * registers a MediaStore entry and streams the source bytes into it. Only after the copy does it
 * point the system default at that entry's URI. Below Android Q the code chooses the file path
 * itself and records it in the DATA column. Every failure on the way lands in the single catch
 * that sends ERROR.
 */
package com.elnetro.iraki;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a playlist item into the public Ringtones, Notifications or Alarms directory, registers
 * the copy with MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET,
 * or ERROR on any failure, before which no setting has changed. The caller has already refused
 * live streams and a missing external storage.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.elnetro.iraki.SetRingtoneService.AUDIO_ITEM");
		String audioFolder = intent.getStringExtra("com.elnetro.iraki.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.elnetro.iraki.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			// Any type other than TYPE_NOTIFICATION or TYPE_ALARM, including the default when the
			// extra is absent, goes to the Ringtones directory.
			String directoryName = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION)
				directoryName = Environment.DIRECTORY_NOTIFICATIONS;
			else if (type == RingtoneManager.TYPE_ALARM)
				directoryName = Environment.DIRECTORY_ALARMS;
			// Only the last path segment is kept: a location "sounds/a.mp3" gives "a.mp3", used as
			// display name or as file name in the target directory.
			String fileName = new File(item.getLocation()).getName();

			// An asset opens by the audio-folder rule, e.g. "Audio65141/a.mp3"; anything else is a
			// path on the device.
			InputStream in = item.isAsset() ? getAssets().open(audioFolder + "/" + item.getLocation())
					: new FileInputStream(item.getLocation());
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
				// getMedium is looked up as a file extension, so "mp3" gives "audio/mpeg"; an
				// unknown extension yields null, which is stored as the MIME type.
				values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getMedium()));
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				File file = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Apps may no longer name the file: MediaStore makes it in the public directory
					// and hands it out for writing.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
				} else {
					File directory = Environment.getExternalStoragePublicDirectory(directoryName);
					// The result of mkdirs is ignored; a directory that cannot be made only shows
					// up later, when FileOutputStream fails to open the file.
					directory.mkdirs();
					file = new File(directory, fileName);
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				}
				// The insert must precede the copy, because the URI it returns is both the write
				// target from Q on and the value handed to RingtoneManager afterwards.
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("MediaStore did not register " + fileName);
				// file is null exactly on the Q branch, so this test picks the MediaStore output
				// stream there and a direct file stream below Q.
				OutputStream out = (file == null) ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
				try {
					// Copies in 8 KiB chunks until read returns -1; only the count actually read
					// is written, so a short final read adds no stray bytes.
					byte[] buffer = new byte[8192];
					for (int count = in.read(buffer); count != -1; count = in.read(buffer))
						out.write(buffer, 0, count);
				} finally {
					out.close();
				}
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				sendBroadcast(new Intent("com.elnetro.iraki.SetRingtoneService.RINGTONE_SET"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// IOException, or a RuntimeException such as the SecurityException of a missing
			// WRITE_SETTINGS permission.
			e.printStackTrace();
			sendBroadcast(new Intent("com.elnetro.iraki.SetRingtoneService.ERROR"));
		}
	}
}
