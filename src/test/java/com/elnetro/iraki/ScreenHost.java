/*
 * Plays the system's part for the app's activities in Robolectric tests. Each instance creates
 * every service at most once, wires its binder to the intents the screens bind with, and hands it
 * the intents they start. The constructor must run before any screen starts, since it mounts
 * storage, takes over AsyncTask execution, and registers media info and tags for every Ogg asset
 * and live stream. After that, start, rotate and idleFor all end in run, which repeats step until
 * one round finds no looper work, queued task or started intent left.
 */
package com.elnetro.iraki;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part for the app's screens under Robolectric: the real services, created once, bound
 * and started as Android would; the loopers idled so their work and broadcasts arrive; and a
 * decoder stand-in that knows the asset files and the stream URLs the app plays; mounted storage.
 */
class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Services keyed by class name. Each is created once by service and shared by bind, step and
	 * get.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/** Every intent handed to a service, in order. */
	final List<Intent> started = new ArrayList<>();
	/** AsyncTask work, run when the host gets to it. */
	private final Queue<Runnable> background = new ArrayDeque<>();

	ScreenHost() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks are queued here instead of on a thread, so their work runs only inside step,
		// in submission order.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Both actions bind to the same AudioService instance; the cache service binds with a
		// single intent that has no action.
		bind(AudioService.class, "com.elnetro.iraki.audio.action.START", "com.elnetro.iraki.audio.action.PLAY");
		bind(AudioCacheService.class, (String) null);
		// Asset sources are told apart by their offset in the apk, as one file is opened many times.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		Resources res = app.getResources();
		// Robolectric lists the apk's assets as paths; the folders are screen names.
		Set<String> folders = new HashSet<>();
		// decode skips any file that is not Ogg. The first path segment names the folder, so each
		// folder is collected once however many files it holds.
		for (String path : app.getAssets().list("")) {
			decode(path);
			folders.add(path.split("/")[0]);
		}
		for (String folder : folders) {
			// getIdentifier gives 0 when the folder has no track array, and such folders are
			// skipped. A folder that has one is taken to have a matching types array too.
			int files = res.getIdentifier(folder + "_track_files", "array", app.getPackageName());
			if (files == 0)
				continue;
			String[] locations = res.getStringArray(files);
			String[] types = res.getStringArray(res.getIdentifier(folder + "_track_types", "array", app.getPackageName()));
			// A live stream has no length and does not end.
			for (int i = 0; i < types.length; i++)
				if (types[i].equals("stream")) {
					// Duration -1 and no preparation delay. The info event sits at the largest int
					// offset, a time no test idles to.
					MediaInfo live = new MediaInfo(-1, 0);
					live.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
					// Stream entries are keyed by their location string, not by a file descriptor
					// as assets are.
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(locations[i]), live);
				}
		}
	}

	<T extends Service> T get(Class<T> type) {
		// Null when the service was never created by bind or by a started intent.
		return type.cast(services.get(type.getName()));
	}

	private Service service(String name) {
		// computeIfAbsent creates a service and runs its onCreate only the first time its class
		// name is seen. An unknown name becomes an IllegalArgumentException.
		return services.computeIfAbsent(name, n -> {
			try {
				return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		});
	}

	private void bind(Class<? extends Service> type, String... actions) {
		for (String action : actions) {
			// Bind requests are matched by intent, so each action needs its own registration, all
			// returning the one service's binder.
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
					service(type.getName()).onBind(intent));
		}
	}

	/** Reads an Ogg Vorbis file as a device's decoder would: its length, and its tags for the retriever. */
	private void decode(String path) throws IOException {
		byte[] bytes;
		try (InputStream in = app.getAssets().open(path)) {
			bytes = in.readAllBytes();
		}
		// ISO-8859-1 maps every byte to exactly one char, so indexes found in text are also byte
		// offsets into data.
		String text = new String(bytes, ISO_8859_1);
		if (!text.startsWith("OggS"))
			return;
		DataSource source;
		// The players see an asset as the apk at its offset.
		try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
			source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The last page's granule position counts the samples.
		long samples = data.getLong(text.lastIndexOf("OggS") + 6);
		// The identification header's sample rate sits 12 bytes after its packet type byte.
		// Milliseconds are samples × 1000 / rate, e.g. 132300 samples at 44100 Hz give 3000 ms.
		ShadowMediaPlayer.addMediaInfo(source, new MediaInfo((int) (samples * 1000 / data.getInt(text.indexOf("\1vorbis") + 12)), 0));
		// In the comment header, 7 bytes past the packet type come the vendor string's length and
		// the vendor string, then the number of comments.
		int at = text.indexOf("\3vorbis") + 7;
		// Skips the length field and the vendor string, leaving at on the comment count.
		at += 4 + data.getInt(at);
		for (int count = data.getInt(at), i = 0; i < count; i++) {
			// Each step moves at from the previous length field (or the count) to the next length
			// field; the tag text follows right after it.
			int length = data.getInt(at += 4);
			// The split is only at the first '=', so a value that contains '=' stays whole. Key
			// names match in any case.
			String[] tag = new String(bytes, at + 4, length, UTF_8).split("=", 2);
			at += length;
			// Only these three tags reach the retriever; all others are read past and dropped.
			int key = switch (tag[0].toUpperCase()) {
			case "ARTIST" -> MediaMetadataRetriever.METADATA_KEY_ARTIST;
			case "ALBUM" -> MediaMetadataRetriever.METADATA_KEY_ALBUM;
			case "DATE" -> MediaMetadataRetriever.METADATA_KEY_YEAR;
			default -> -1;
			};
			if (key != -1)
				ShadowMediaMetadataRetriever.addMetadata(source, key, tag[1]);
		}
	}

	/** Starts the screen as the launcher does and lets everything it asked for happen. */
	<T extends Activity> ActivityController<T> start(Class<T> screen) {
		// setup takes the screen through create, start and resume, and run then lets everything it
		// requested happen.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		run();
		return controller;
	}

	/** One round: the main looper's due work, then the started intents, then the services' worker threads. */
	boolean step() {
		Looper main = Looper.getMainLooper();
		// A round counts as busy when any looper, task or intent had work, so run keeps going
		// until a round does nothing.
		boolean busy = !shadowOf(main).isIdle();
		shadowOf(main).idle();
		// The update part sets busy after each task runs, so a single task is enough to make the
		// round busy.
		for (Runnable work = background.poll(); work != null; work = background.poll(), busy = true)
			work.run();
		// Robolectric records bindService as a start: an intent both started and bound is handed
		// over once, and the START action the screens only bind with does nothing when started.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			// The same Intent object returned twice in a row is the bound-and-started case; it is
			// skipped so the service sees it once.
			if (!started.isEmpty() && started.get(started.size() - 1) == intent)
				continue;
			started.add(intent);
			// The start id counts the intents handed over so far, beginning at 1.
			service(intent.getComponent().getClassName()).onStartCommand(intent, 0, started.size());
			busy = true;
		}
		for (Service service : services.values())
			if (service instanceof IntentService) {
				// An IntentService does its work on its own looper, read here through the
				// mServiceLooper field.
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				busy |= !shadowOf(worker).isIdle();
				shadowOf(worker).idle();
			}
		return busy;
	}

	/**
	 * Turns the device: Android relaunches the screen and brings back the managed dialogs it had
	 * showing, which Robolectric's showDialog does not keep.
	 */
	void rotate(ActivityController<? extends Activity> controller) {
		// The shadow's map from dialog id to dialog is read before recreate to learn which dialogs
		// are showing.
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
		List<Integer> showing = new ArrayList<>();
		dialogs.forEach((id, dialog) -> {
			if (dialog.isShowing())
				showing.add(id);
		});
		boolean portrait = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Switches to the opposite orientation, so each call turns the device once more.
		RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
		controller.recreate();
		// Dialogs from the old screen are dismissed and reopened by id on the new one, whose
		// showDialog builds them afresh.
		for (int id : showing) {
			dialogs.get(id).dismiss();
			controller.get().showDialog(id);
		}
		run();
	}

	void run() {
		// Stops after the first round in which step found nothing to do.
		while (step())
			;
	}

	/** Lets time pass, with everything that falls due on the way. */
	void idleFor(Duration duration) {
		// Moves the main looper's clock forward, running what falls due, then drains everything
		// that work set off.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		run();
	}
}
