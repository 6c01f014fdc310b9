package com.elnetro.iraki;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand on the main thread, so it can interrupt work in progress.
 */
public class Audio64955_PlaylistManager extends IntentService {

	final static String PREFS_NAME = "com.elnetro.iraki.Audio64955.PlaylistManager";
	final static String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * use them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	// Last loaded or expanded playlist, shared between service runs.
	private static Playlist currentPlaylist;

	/**
	 * @return The current playlist, if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param p
	 *            Playlist to keep as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * @param filename
	 *            Filename from which to load playlist.
	 * @param maxAgeMilliSecs
	 *            Maximum age of the stored playlist in milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns null unless the file opens and passes the age check. Status is then STALE,
		// NOT_FOUND or ERROR_LOADING, or stays LOADING for a cancelled store, which the caller
		// reports.
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null) {
			try {
				// Current time in milliseconds since epoch
				long currentTimeMilliSecs = System.currentTimeMillis();

				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND and not ERROR_LOADING.
				store.openForReading(this, filename);
				// Age example: with the default of 86400000 ms (24 h), a file modified 25 h ago is
				// STALE and gives null. A future lastModified gives a negative age, which is also
				// STALE.
				if (!store.isCancelled() && !store.isFailed()) {

					// Check the age of the stored playlist.
					long age = currentTimeMilliSecs - store.lastModified;
					// Here, if maxAgeMilliSecs is not positive, then consider
					// that disables check.
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						// Playlist is too old, so set status to STALE
						setStatus(PlaylistStatus.STALE);
					} else {

						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param p
	 *            Playlist to save.
	 * @param filename
	 *            Filename to which to save playlist.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, a null filename or an empty filename falls through to the error tail:
		// ERROR_SAVING plus an error broadcast.
		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistStore(p);
			if (store == null) {
				return;
			}

			try {
				store.writePlaylist(this, filename);

				// Status is committed before the broadcast, so a receiver calling readStatus sees
				// SAVED.
				setStatus(PlaylistStatus.SAVED);

				// Send broadcast to inform the world that playlist was saved.
				Intent i = new Intent();
				i.setAction("com.elnetro.iraki.Audio64955.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(i);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If control reaches here, it is because of an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param newStatus
	 *            New status of the playlist.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the status is stored before the broadcasts that
		// follow.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PREF_STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * @param filename
	 *            Filename of file in error.
	 * @param playlistId
	 *            Id of playlist in error.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send broadcast to inform the world that an error occurred.
		Intent i = new Intent();
		i.setAction("com.elnetro.iraki.Audio64955.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is now, so callers set the error status first.
		i.putExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.elnetro.iraki.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * @param cw
	 * @return The last known status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String statusString = sp.getString(PREF_STATUS, ps.name());
			// setStatus stores name(), so valueOf maps the string back to the constant.
			ps = PlaylistStatus.valueOf(statusString);
		}

		return ps;
	}

	/**
	 * @param cw
	 * @return True if the playlist manager is currently processing an expand
	 *         intent, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param cw
	 * @return True if the playlist manager is currently processing a load or
	 *         expand intent, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param cw
	 * @return True if the playlist manager is currently processing a save or
	 *         expand intent, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio64955_PlaylistManager() {
		super("Audio64955_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Disallow playlist store cancellation while saving, since
		// that could result in an inconsistent state on disk
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}
		}
		// The expander is cancelled even while SAVING; only the store is spared.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elnetro.iraki.Audio64955.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 h). Zero or a negative value turns off the age
				// check.
				long maxAgeMilliSecs = intent
						.getLongExtra(
								"com.elnetro.iraki.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// Assume null or empty string signals an error.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked first, so a playlist read before the cancel is
					// discarded and currentPlaylist is left unchanged.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction("com.elnetro.iraki.Audio64955.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							i.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(i);
						}
					} else {

						// Send broadcast to inform the world that playlist was
						// not loaded.
						Intent i = new Intent();
						i.setAction("com.elnetro.iraki.Audio64955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is the one loadPlaylist left, telling STALE, NOT_FOUND and
						// ERROR_LOADING apart.
						i.putExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
			} else if ("com.elnetro.iraki.Audio64955.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = currentPlaylist;
				if (p != null) {

					// The id is taken before expansion, so error broadcasts name the source
					// playlist.
					String playlistId = p.getId();
					// Missing resource-id extras default to 0.
					int filesResId = intent
							.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent.getIntExtra(
							"com.elnetro.iraki.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.elnetro.iraki.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.elnetro.iraki.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the flag is still read. savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.elnetro.iraki.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.getId());
						// Nothing was built, so the cancel is the only report.
						return;
					} else if (p != null) {

						Resources r = getResources();
						if (r != null) {

							expander = new PlaylistExpander(p.getId(), p.getName());
							if (expander != null) {
								String[] files = r
										.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								expandedPlaylist = expander.setExpandMode(p.getExpandMode()).setPlayOrder(p.getPlayOrder())
										.setRepeatMode(p.getRepeatMode()).setClassName(p.getClassName())
										.setTracks(files, titles,
												descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander makes the built playlist be dropped even if build()
					// returned one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.elnetro.iraki.Audio64955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.elnetro.iraki.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.getId());
							sendBroadcast(i);
						}
						// Saving comes after the EXPANDED broadcast, so status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.elnetro.iraki.Audio64955.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist p = currentPlaylist;
				String filename = intent
						.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				savePlaylist(p, filename);
			} else if ("com.elnetro.iraki.Audio64955.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.elnetro.iraki.Audio64955.PlaylistManager.action.CANCEL".equals(action)) {
				// The intent still goes to super below, so CANCEL is queued and later reaches the
				// empty branch in onHandleIntent.
				cancelled = true;
				// A store that is saving is spared, as in onDestroy.
				if (store != null && status != PlaylistStatus.SAVING) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the store and expander again if they
				// are pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
