package com.elnetro.iraki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An intent service that manages the loading, saving and expanding of playlists using
 * a PlaylistStore and a PlaylistExpander.
 * 
 * The status of the manager is saved in the application's shared preferences under 
 * the key "STATUS". It can also be read using the {@link #readStatus(ContextWrapper)} method.<br/>
 * While no status is stored the status is UNKNOWN. Otherwise it can take 
 * any of the values of the PlaylistStatus enum.
 */
public class Audio65141_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives this service instance and stays readable through
	 * getLoadedPlaylist after the service is destroyed.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
	 * thread (onHandleIntent) both read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	
	static Playlist getLoadedPlaylist () {
		return loadedPlaylist;
	}
	
	/**
	 * Loads and returns a playlist from the given file.
	 * In case of errors, the method returns null but the 
	 * status of the service is set to indicate the 
	 * specific error that occurred.
	 * @param filename The filename of the playlist.
	 * @param maxAgeMillis The maximum age of the stored playlist in milliseconds. 
	 * 	A value of 0 or less disables the age check. 
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		store = new PlaylistStore();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.openForReading(this, filename);
				// Check cancel state of store.
				if (store.isCancelled() || store.isFailed()) {
					// The loading has been cancelled or has failed. A cancel is reported by the
					// caller.
					if (store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A lastModified later than now gives a negative difference and counts as stale.
					// With the default maximum age of 86,400,000 ms (24 h), a playlist saved 25 h ago
					// gives 90,000,000 and is stale.
					long timeDiff = now - store.lastModified;
					if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
						// The stored playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns the status of the service. If no status is 
	 * set the service returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(
					"com.elnetro.iraki.Audio65141.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// A stored string that is not a constant name makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLoadedPlaylist (Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist in the specified file.
	 * @param playlist The playlist to be saved.
	 * @param filename The name of the file to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// The status is written first so that isSavingOrExpanding reports SAVING while the
			// file is written.
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Success returns here, so the error lines below run only for a null playlist, a
				// null or empty filename or an IOException.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = 
			getSharedPreferences("com.elnetro.iraki.Audio65141.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String loadedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must call setStatus before broadcastError.
		intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
		}
		if (loadedPlaylistId != null) {
			intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio65141_PlaylistManager() {
		super("Audio65141_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone so a save in progress is not marked cancelled on
		// shutdown.
		if (status != PlaylistStatus.SAVING && 
				store != null && (store.isPending() || store.isRunning())) {
			store.state = TaskState.CANCELLED;
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elnetro.iraki.Audio65141.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before any work so that isLoadingOrExpanding reports it while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = 
					intent.getLongExtra("com.elnetro.iraki.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					if (cancelled ||
							(store != null && store.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.elnetro.iraki.Audio65141.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String oldLoadedPlaylistId = null;
				Playlist expandedPlaylist = null;
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					Resources resources = null;
					// The id is kept before loadedPlaylist is replaced, so error broadcasts name
					// the playlist that was loaded when the request came in.
					oldLoadedPlaylistId = playlist.getId();
					final int filesResID = 
						intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = 
						intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResID = 
						intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = 
						intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = 
						intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
					// A missing filename (null) passes this test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.elnetro.iraki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						// Nothing was built, so the cancel is the only report.
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descrResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expandedPlaylist = expander.
									setExpandMode(playlist.getExpandMode()).
									setPlayOrder(playlist.getPlayOrder()).
									setRepeatMode(playlist.getRepeatMode()).
									setClassName(playlist.getClassName()).
									setTracks(filenames, titles, descriptions, trackTypes).
									build();
							}
						}
					}
					// The cancel check comes before the result check, so a build cancelled midway
					// is reported as CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Expanding cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldLoadedPlaylistId);
					} else if (expandedPlaylist != null) {						
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// The expansion failed. 
						// Status is set to ERROR_EXPANDING!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldLoadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.elnetro.iraki.Audio65141.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, 
					intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME"));
			} else if ("com.elnetro.iraki.Audio65141.PlaylistManager.action.CANCEL".equals(action)) {
				// This call is ignored by the handler. Only onStartCommand() handles it!
			}
		}
	}

	/**
	 * CANCEL is handled here on the main thread because onHandleIntent runs intents one at a time
	 * on a single worker. A cancel queued there would only run after the current load or expand
	 * had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handles the force cancel intent!
		if (intent != null && "com.elnetro.iraki.Audio65141.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null && status != PlaylistStatus.SAVING) {
				// Marking the running store and expander lets work already in progress on the
				// worker thread see the cancel. A store that is saving is spared, as in onDestroy.
				store.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
