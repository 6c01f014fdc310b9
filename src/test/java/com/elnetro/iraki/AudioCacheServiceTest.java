/*
 * Exercises AudioCacheService on Robolectric against a local HttpServer that serves an MP3, an
 * HTML page, a 404 and a slow trickle. Commands reach the service as start intents or as direct
 * calls. The service hands the work on to FileDownloader, AudioCacheSaver or AudioCacheLoader
 * through startService, and the tests run those services by hand with runStarted. Results are read
 * from the broadcasts recorded on the application, the service's cache entries and the files on
 * disk. await idles the main looper in between so broadcasts are delivered.
 */
package com.elnetro.iraki;

import static com.elnetro.iraki.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the cache service's broadcast actions; tests append the event name, as in OUT +
	 * "DOWNLOADED".
	 */
	private static final String OUT = "com.elnetro.iraki.AudioCache.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] audio = "ID3 some audio bytes".getBytes();
	/**
	 * Counts requests for /a.mp3, so a test can prove a cached item was not fetched a second time.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final List<ServiceController<?>> services = new ArrayList<>();
	/**
	 * Paths of files created during a test, deleted in tearDown so later tests start without them.
	 */
	private final List<String> files = new ArrayList<>();
	private HttpServer server;
	private ServiceController<AudioCacheService> acs;
	private AudioCacheService svc;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the OS choose a free port; url reads the real port back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", ex -> { hits.incrementAndGet(); send(ex, 200, "audio/mpeg", audio); });
		server.createContext("/page", ex -> send(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
		server.createContext("/gone.mp3", ex -> send(ex, 404, "audio/mpeg", new byte[0]));
		// Sends 400 blocks of 512 bytes with 25 ms pauses, about 200 KiB over at least 10 s, so a
		// download stays in DOWNLOADING long enough to be cancelled.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 selects chunked transfer, so the client cannot know the size in
			// advance.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 400; i++) {
					out.write(new byte[512]);
					out.flush();
					Thread.sleep(25);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		acs = cacheService();
		svc = acs.get();
	}

	@After
	public void tearDown() {
		for (ServiceController<?> c : services) c.destroy();
		server.stop(0);
		for (String f : files) new File(f).delete();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// HttpExchange takes -1 for a response without a body, so the 404 sends headers only; any
		// other length is sent as given.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private ServiceController<AudioCacheService> cacheService() {
		ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
		services.add(c);
		return c;
	}

	private static Intent command(String action, String extra, String value) {
		return new Intent(action).putExtra(extra, value);
	}

	/** Hands the next intent passed to startService, through a Parcel as the system does, to a new service. */
	private <T extends Service> T runStarted(Class<T> cls) {
		// getNextStartedService removes the intent it returns, so each call consumes one
		// startService and a later null means nothing else was queued.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// The round trip through a Parcel makes the extras arrive marshalled, as on a device, so
		// Parcelable extras are rebuilt with the class loader set on the copy.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(cls.getClassLoader());
		ServiceController<T> c = Robolectric.buildService(cls, copy).create();
		services.add(c);
		return c.startCommand(0, 1).get();
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) actions.add(i.getAction());
		return actions;
	}

	/** Waits at most 10 s for the count-th broadcast of the action, delivering broadcasts meanwhile. */
	private Intent await(String action, int count) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Idling the main looper runs queued main-thread work, such as broadcast delivery,
			// before the recorded broadcasts are counted.
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> found = new ArrayList<>();
			for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
				if (action.equals(i.getAction())) found.add(i);
			if (found.size() >= count) {
				// A second idle lets receivers of the found broadcast finish before the test reads
				// service state.
				shadowOf(Looper.getMainLooper()).idle();
				return found.get(count - 1);
			}
		}
		throw new AssertionError("no " + action + " #" + count);
	}

	/** An item downloaded earlier: its file exists and the cache says so. */
	private String cached(String url) throws IOException {
		// createPath gives the path the service would use for this URL, so the seeded file sits
		// where a real download would put it.
		String path = svc.createPath(url);
		files.add(path);
		new File(svc.getCachePath()).mkdirs();
		Files.write(new File(path).toPath(), audio);
		// Path, completion flag and DOWNLOADED state are all set so the entry matches a finished
		// download; the tests then expect isDownloaded to be true for it.
		svc.setPath(url, path);
		svc.setComplete(url, true);
		svc.setState(url, CacheState.DOWNLOADED);
		return path;
	}

	@Test
	public void downloadStoresServedFileThenAnswersAlreadyInCache() throws Exception {
		String url = url("/a.mp3");
		// The autoplay flag travels with the request and must come back on the DOWNLOADED
		// broadcast.
		acs.withIntent(command(action_download, extra_from_uri, url).putExtra(extra_autoplay, true)).startCommand(0, 1);
		// The service only queues FileDownloader; nothing is fetched until the test runs that
		// queued start.
		runStarted(FileDownloader.class);
		Intent done = await(OUT + "DOWNLOADED", 1);
		String path = svc.getPath(url);
		files.add(path);
		assertEquals(path, done.getStringExtra(extra_to_path));
		assertTrue(done.getBooleanExtra(extra_autoplay, false));
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		int downloading = actions().indexOf(OUT + "DOWNLOADING");
		assertTrue(downloading >= 0 && downloading < actions().indexOf(OUT + "DOWNLOADED"));
		assertEquals(CacheState.DOWNLOADED, svc.getState(url));
		assertTrue(svc.isDownloaded(url));

		// A second download of a finished URL is answered from the cache: ALREADY_IN_CACHE is
		// sent, no downloader is queued and the server still counts a single hit.
		acs.withIntent(command(action_download, extra_from_uri, url)).startCommand(0, 2);
		assertTrue(actions().contains(OUT + "ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, hits.get());
	}

	@Test
	public void htmlAnswerOrHttpErrorEndsInErrorWithoutFile() throws Exception {
		String page = url("/page"), gone = url("/gone.mp3");
		// Both requests are accepted and queued before either runs, so each needs its own
		// downloader, and two ERROR broadcasts are awaited.
		assertTrue(svc.download(page, false, false));
		assertTrue(svc.download(gone, false, false));
		runStarted(FileDownloader.class);
		runStarted(FileDownloader.class);
		await(OUT + "ERROR", 2);
		for (String url : new String[] {page, gone}) {
			assertEquals(CacheState.ERROR, svc.getState(url));
			assertFalse(new File(svc.getPath(url)).exists());
			assertFalse(new File(svc.getTempPath(url)).exists());
		}
	}

	@Test
	public void cancelStopsRunningDownloadAndDropsPartialFile() throws Exception {
		String url = url("/slow.mp3");
		svc.download(url, false, false);
		// The downloader is kept so the cancel intent can be delivered to this same running
		// instance below.
		FileDownloader downloader = runStarted(FileDownloader.class);
		// Waiting for DOWNLOADING first makes the cancel hit a transfer already in progress on the
		// slow path.
		await(OUT + "DOWNLOADING", 1);
		assertEquals(CacheState.DOWNLOADING, svc.getState(url));
		svc.cancelDownload(url);
		// cancelDownload queues a start intent for FileDownloader; handing it to the existing
		// instance with start id 2 mirrors a second command reaching a running service.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		await("com.elnetro.iraki.FileDownloader.broadcast.CANCELLED", 1);
		assertEquals(CacheState.CANCELLED, svc.getState(url));
		assertFalse(new File(svc.getPath(url)).exists());
		assertFalse(new File(svc.getTempPath(url)).exists());
	}

	@Test
	public void deleteRemovesDownloadedFileOnly() throws Exception {
		String url = url("/a.mp3");
		String path = cached(url);
		// Delete goes through a start intent, and the DELETED broadcast carries the path of the
		// removed file.
		acs.withIntent(command(action_delete, extra_from_uri, url)).startCommand(0, 1);
		assertEquals(path, await(OUT + "DELETED", 1).getStringExtra(extra_to_path));
		assertFalse(new File(path).exists());
		assertFalse(svc.isDownloaded(url));
		// The entry stays in the cache after its file is gone, back in READY and no longer
		// downloaded.
		assertEquals(CacheState.READY, svc.getState(url));

		String other = url("/b.mp3");
		// Deleting a URL the cache never held adds no entry and sends no second DELETED.
		acs.withIntent(command(action_delete, extra_from_uri, other)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(svc.contains(other));
		assertEquals(1, Collections.frequency(actions(), OUT + "DELETED"));
	}

	@Test
	public void withoutNetworkNothingIsDownloadedOrDeleted() throws Exception {
		String path = cached(url("/a.mp3"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all; the next setting covers a network that
		// exists but is DISCONNECTED, so both refusal cases are taken.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(svc.download(url("/b.mp3"), false, false));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(svc.deleteItem(url("/a.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(svc.contains(url("/b.mp3")));
		assertTrue(new File(path).exists());
		assertTrue(svc.isDownloaded(url("/a.mp3")));
	}

	@Test
	public void belowApi33OnlyThisAppsDownloaderReachesTheService() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is faked as S_V2 (API 32) for the service created below; finally restores the
		// real value so other tests are unaffected.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
		try {
			AudioCacheService old = cacheService().get();
			String url = url("/a.mp3");
			old.download(url, false, false);
			PackageInfo other = new PackageInfo();
			other.packageName = "com.example.other";
			shadowOf(app.getPackageManager()).installPackage(other);
			// A DOWNLOADED broadcast sent from another installed package's context, carrying this
			// URL, must not mark the item as downloaded.
			app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.elnetro.iraki.FileDownloader.broadcast.DOWNLOADED")
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra(extra_from_uri, url).putExtra(extra_to_path, "/x/a"));
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(old.isDownloaded(url));

			// This app's own downloader then completes the same URL, and its result is accepted.
			runStarted(FileDownloader.class);
			files.add(await(OUT + "DOWNLOADED", 1).getStringExtra(extra_to_path));
			assertTrue(old.isDownloaded(url));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void savedCacheComesBackInNewServiceAndAcrossSwitches() throws Exception {
		String a = url("/a.mp3"), b = url("/b.mp3");
		// a is seeded as fully downloaded at a path that need not exist, and b as QUEUED with
		// progress 1234, so both kinds of entry go through save and load.
		svc.setPath(a, "/x/a");
		svc.setComplete(a, true);
		svc.setState(a, CacheState.DOWNLOADED);
		svc.setProgressState(b, 1234, CacheState.QUEUED);
		// Saving is done by the queued AudioCacheSaver that runStarted executes; SAVED marks the
		// file as written.
		acs.withIntent(command(action_save_cache, extra_filename, "one.dat")).startCommand(0, 1);
		runStarted(AudioCacheSaver.class);
		await(OUT + "SAVED", 1);

		// A second service instance starts empty and only knows a and b after AudioCacheLoader has
		// read one.dat back.
		AudioCacheService fresh = cacheService().withIntent(command(action_load_cache, extra_filename, "one.dat")).startCommand(0, 1).get();
		runStarted(AudioCacheLoader.class);
		assertEquals("one.dat", await(OUT + "LOADED", 1).getStringExtra(extra_filename));
		assertTrue(fresh.isDownloaded(a));
		assertEquals("/x/a", fresh.getPath(a));
		assertEquals(CacheState.DOWNLOADED, fresh.getState(a));
		assertEquals(CacheState.QUEUED, fresh.getState(b));
		assertEquals(1234, fresh.getItem(b).progress);
		// the loaded map reports its changes through the service
		fresh.setState(b, CacheState.READY);
		// Counting the status broadcasts from the seeding above, the change of b to READY is
		// expected as the third STATUS_CHANGE; its extras name the key and the state.
		Intent change = await(OUT + "STATUS_CHANGE", 3);
		assertEquals(b, change.getStringExtra(extra_file));
		assertEquals("READY", change.getStringExtra(extra_status));

		fresh.switchCache("two.dat"); // saves one.dat, then loads two.dat, which does not exist
		runStarted(AudioCacheSaver.class);
		await(OUT + "SAVED", 2);
		runStarted(AudioCacheLoader.class);
		await(OUT + "LOADED", 2);
		assertFalse(fresh.contains(a));

		// Switching back saves two.dat and reloads one.dat, which the previous switch saved after
		// b had become READY.
		fresh.switchCache("one.dat");
		runStarted(AudioCacheSaver.class);
		await(OUT + "SAVED", 3);
		runStarted(AudioCacheLoader.class);
		await(OUT + "LOADED", 3);
		assertTrue(fresh.isDownloaded(a));
		assertEquals(CacheState.READY, fresh.getState(b));
	}
}
