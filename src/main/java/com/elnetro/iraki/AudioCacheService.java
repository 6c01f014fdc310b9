/*
 * Keeps the app's audio cache as an in-memory AudioCacheMap of per-URL state, paths and completion
 * flags, which clients reach through the binder from onBind or through start intents. Long work
 * goes to AudioCacheLoader, AudioCacheSaver and FileDownloader via startService. The three inner
 * receivers registered in onCreate take those services' result broadcasts, update the tracking
 * fields and the map, and re-broadcast under this class's own action names. Switching cache files
 * takes two steps: switchCache records pendingFilename and starts a save, and the saver receiver
 * starts that load once the save ends. A finished load replaces the cache object itself with the
 * map carried in the broadcast.
 */
package com.elnetro.iraki;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that delegates every CacheStore call but setListener to cache and runs loading, saving
 * and downloads through separate services. It tracks their progress by the broadcasts they send
 * back. At most one load and one save are tracked at a time, each by filename.
 */
public class AudioCacheService extends Service implements CacheStore {

	private final Handler handler = new Handler();

	/**
	 * Name of the file the current map was loaded from; empty until a load completes. switchCache
	 * compares against it, and onDestroy saves to it.
	 */
	String cacheFilename = "";
	/**
	 * File to load once the running save ends; set by switchCache and cleared when that load
	 * starts or when its result arrives.
	 */
	String pendingFilename = "";
	/**
	 * Filename of the load in flight, matched against loader broadcasts; null before onCreate and
	 * empty when no load is tracked.
	 */
	String loadingFilename;
	/**
	 * Filename of the save in flight; saveCache skips a request for this same name, and saver
	 * broadcasts for any other name are ignored.
	 */
	String savingFilename;
	/**
	 * Set true when a service is started and false on its result or in onDestroy, alongside the
	 * matching filename field.
	 */
	boolean loading;
	boolean saving;
	/**
	 * Replaced wholesale by each loader result and set to null in onDestroy, which is why the
	 * delegates check for null.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * Holds whatever setListener is given; the map itself is wired to a ServiceCacheListener
	 * instead.
	 */
	CacheListener listener;
	/**
	 * Each receiver is non-null only while registered; onCreate and onDestroy test this to
	 * register or unregister each one once.
	 */
	private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService.AudioCacheSaverReceiver saverReceiver;

	/**
	 * Every intent sent with these actions carries CATEGORY_DEFAULT, so a client's filter must
	 * list that category to match.
	 */
	public static final String broadcast_loaded = "com.elnetro.iraki.AudioCache.broadcast.LOADED";
	public static final String broadcast_saved = "com.elnetro.iraki.AudioCache.broadcast.SAVED";
	public static final String broadcast_already_in_cache = "com.elnetro.iraki.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String broadcast_downloaded = "com.elnetro.iraki.AudioCache.broadcast.DOWNLOADED";
	public static final String broadcast_downloading = "com.elnetro.iraki.AudioCache.broadcast.DOWNLOADING";
	public static final String broadcast_deleted = "com.elnetro.iraki.AudioCache.broadcast.DELETED";
	public static final String broadcast_status_change = "com.elnetro.iraki.AudioCache.broadcast.STATUS_CHANGE";
	public static final String broadcast_cancelled = "com.elnetro.iraki.AudioCache.broadcast.CANCELLED";
	public static final String broadcast_error = "com.elnetro.iraki.AudioCache.broadcast.ERROR";
	/**
	 * Actions handled by onStartCommand; action_start and action_set_item_properties lead to
	 * branches that do nothing.
	 */
	public static final String action_save_cache = "com.elnetro.iraki.AudioCache.action.SAVE_CACHE";
	public static final String action_start = "com.elnetro.iraki.AudioCache.action.START";
	public static final String action_load_cache = "com.elnetro.iraki.AudioCache.action.LOAD_CACHE";
	public static final String action_set_item_properties = "com.elnetro.iraki.AudioCache.action.SET_ITEM";
	public static final String action_download = "com.elnetro.iraki.AudioCache.action.DOWNLOAD";
	public static final String action_delete = "com.elnetro.iraki.AudioCache.action.DELETE";
	/**
	 * Extra keys shared by this service's broadcasts, the intents it sends to the worker services,
	 * and the results it reads back from them.
	 */
	public static final String extra_to_path = "com.elnetro.iraki.extra.TO_PATH";
	public static final String extra_from_uri = "com.elnetro.iraki.extra.FROM_URI";
	public static final String extra_accept_header = "com.elnetro.iraki.extra.ACCEPT_HEADER";
	public static final String extra_autoplay = "com.elnetro.iraki.extra.AUTOPLAY";
	public static final String extra_filename = "com.elnetro.iraki.extra.FILENAME";
	public static final String extra_status = "com.elnetro.iraki.extra.STATUS";
	public static final String extra_file = "com.elnetro.iraki.extra.FILE";
	public static final String extra_audio_cache = "com.elnetro.iraki.extra.AUDIO_CACHE";
	public static final String extra_overwrite = "com.elnetro.iraki.extra.OVERWRITE";
	public static final String extra_error_message = "com.elnetro.iraki.extra.ERROR_MESSAGE";
	public static final String extra_unacceptable_mime_types = "com.elnetro.iraki.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * These build the filename used when a save or load intent has no filename.
	 */
	public static final String cache_filename_prefix = "com.elnetro.iraki_cache";
	public static final String cache_filename_postfix = ".dat";
	public static final String cache_filename_default = cache_filename_prefix + cache_filename_postfix;

	/**
	 * The CacheStore delegates return an empty string, CacheState.NONE, false or CacheItem.empty()
	 * when cache is null, as after onDestroy, and the setters then do nothing.
	 */
	@Override
	public final String getCachePath() {
		return (cache!=null)?cache.getCachePath():"";
	}
	
	@Override
	public final String createPath(String url) {
		return (cache!=null)?cache.createPath(url):"";
	}
	
	@Override
	public final String getPath(String url) {
		return (cache!=null)?cache.getPath(url):"";
	}
	
	@Override
	public final String getTempPath(String url) {
		return (cache!=null)?cache.getTempPath(url):"";
	}
	
	@Override
	public final void setProgressState(String key, int progress, CacheState state) {
		if(cache!=null) {
			cache.setProgressState(key, progress, state);
		}
	}
	
	@Override
	public final void setProgress(String key, int progress) {
		if(cache!=null) {
			cache.setProgress(key, progress);
		}
	}
	
	@Override
	public final void setComplete(String key, boolean complete) {
		if(cache!=null) {
			cache.setComplete(key, complete);
		}	
	}
	
	@Override
	public final void setState(String key, CacheState state) {
		if(cache!=null) {
			cache.setState(key, state);
		}	
	}
	
	@Override
	public final void setPath(String key, String path) {
		if(cache!=null) {
			cache.setPath(key, path);
		}	
	}
	
	@Override
	public final CacheState getState(String key) {
		return (cache!=null)?cache.getState(key):CacheState.NONE;
	}
	
	@Override
	public final boolean contains(String  key) {
		return (cache!=null)?cache.contains(key):false;
	}
	
	@Override
	public final boolean isDownloaded(String key) {
		return (cache!=null)?cache.isDownloaded(key):false;
	}
	
	@Override
	public final CacheItem getItem(String key) {
		return (cache!=null)?cache.getItem(key):CacheItem.empty();
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate() {
		// The shared AudioCacheMap.empty instance counts as no map and is replaced, so the
		// listener set next never lands on that instance.
		if(cache==null || cache==AudioCacheMap.empty) {
			cache = new AudioCacheMap();
		}
		
		// Routes the map's change events back into this service.
		cache.setListener(new ServiceCacheListener(this));
	
		if(downloaderReceiver==null) {
			// Listens for four FileDownloader actions; CATEGORY_DEFAULT is added because those
			// broadcasts carry it, and every category on an intent must appear in the filter.
			IntentFilter filter = new IntentFilter("com.elnetro.iraki.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elnetro.iraki.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elnetro.iraki.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elnetro.iraki.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver!=null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if(saverReceiver==null) {
			IntentFilter filter = new IntentFilter("com.elnetro.iraki.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elnetro.iraki.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elnetro.iraki.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver!=null) {
				registerAppReceiver(saverReceiver, filter);
				// Tracking is reset only on a fresh registration, so a stale savingFilename cannot
				// make saveCache skip a new save.
				saving = false;
				savingFilename = "";
			}
		}

		if(loaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.elnetro.iraki.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elnetro.iraki.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elnetro.iraki.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver!=null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 (TIRAMISU) on, the receiver is registered as not exported, so broadcasts
		// sent by other apps are not delivered to it. Older versions have no such flag: there the
		// sender must hold this app's signature permission, which other apps do not.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so the result of that save is not
		// tracked by this instance.
		if(downloaderReceiver!=null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}		

		if(saverReceiver!=null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}

		if(loaderReceiver!=null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		// savingFilename was just cleared, so this save is not skipped as a duplicate; an empty
		// cacheFilename (no load has finished yet) makes it do nothing.
		this.saveCache(cacheFilename);
		
		if(cache!=null) {
			cache.setListener(null);
		}
		
		// From here on, the delegates return their defaults.
		cache = null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again later, instead of
		// onBind.
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		// action_start only brings the service up.
		if(action.equals(action_start)) {
		} else if(action.equals(action_save_cache)) {
			String filename = intent.getStringExtra(extra_filename);
			// A missing or empty filename falls back to cache_filename_default, which is
			// "com.elnetro.iraki_cache" + ".dat" = "com.elnetro.iraki_cache.dat".
			if(filename==null || filename.length()==0) {
				filename = cache_filename_default;
			}
			saveCache(filename);
		} else if(action.equals(action_load_cache)) {
			String filename = intent.getStringExtra(extra_filename);
			if(filename==null || filename.length()==0) {
				filename = cache_filename_default;
			}
			loadCache(filename);
		} else if(action.equals(action_set_item_properties)) {
		} else if(action.equals(action_download)) {
			// A missing extra_from_uri arrives as null, and download then returns false.
			download(
				intent.getStringExtra(extra_from_uri),
				intent.getBooleanExtra(extra_overwrite, false),
				intent.getBooleanExtra(extra_autoplay, false));
		} else if(action.equals(action_delete)) {
			deleteItem(intent.getStringExtra(extra_from_uri));
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated until another
		// start request arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it to every
	 * registered receiver that matches.
	 */
	final void broadcastSaved(String filename) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_saved);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_filename, filename);
		sendBroadcast(outIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_loaded);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_filename, filename);
		sendBroadcast(outIntent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_cancelled);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_filename, filename);
		sendBroadcast(outIntent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_downloading);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_from_uri, fromUri);
		outIntent.putExtra(extra_to_path, toPath);
		sendBroadcast(outIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_downloaded);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_from_uri, fromUri);
		outIntent.putExtra(extra_to_path, toPath);
		outIntent.putExtra(extra_autoplay, autoplay);
		sendBroadcast(outIntent);
	}

	/**
	 * The message text travels under extra_file, not extra_error_message, so receivers must read
	 * it from extra_file.
	 */
	final void broadcastFileError(String errorMessage) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_error);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_file, errorMessage);
		sendBroadcast(outIntent);
	}

	/**
	 * Same action as the other error helpers, with an empty extra_file and no message.
	 */
	final void broadcastError() {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_error);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_file, "");
		sendBroadcast(outIntent);
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_error);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_error_message, errorMessage);
		outIntent.putExtra(extra_file, file);
		sendBroadcast(outIntent);
	}
	
	/**
	 * The state travels as its enum name: for example, CacheState.READY is sent as the string
	 * "READY".
	 */
	final void broadcastStatusChange(String fromUri, CacheState status) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_status_change);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_status, status.name());
		outIntent.putExtra(extra_file, fromUri);
		sendBroadcast(outIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent outIntent = new Intent();
		outIntent.setAction(broadcast_deleted);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_from_uri, fromUri);
		outIntent.putExtra(extra_to_path, toPath);
		sendBroadcast(outIntent);
	}

	/**
	 * Load a cache file unless that file is already being loaded.
	 * @param filename file to load
	 */
	final void loadCache(String filename) {
		// Only one load is tracked. Starting a different file overwrites loadingFilename, so the
		// loader receiver then drops any results for the earlier file.
		if(filename!=null && filename.length()>0 && cache!=null) {
			if(!filename.equals(loadingFilename)) {
				// Start the loader service
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(extra_filename, filename);
				loading = true;
				loadingFilename = filename;
				startService(intent);
				// The pending file is now being loaded, clear it
				if(filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}	
	
	/**
	 * Save the cache to a file unless it is already being saved to that file.
	 * @param filename file to save
	 */
	private void saveCache(String filename) {
		// The cast needs cache to be an AudioCacheMap, which holds for every value this class
		// assigns to it.
		if(filename!=null && filename.length()>0 && cache!=null && !filename.equals(savingFilename)) {
			// Start the save service
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(extra_audio_cache, (AudioCacheMap)cache);
			intent.putExtra(extra_filename, filename);
			saving = true;
			savingFilename = filename;
			startService(intent);
		}
	}
	
	/**
	 * Switch Audio Cache to a different file. If no cache file is set yet, the given file is
	 * loaded directly. If the same filename as the current one is given, the same cache is kept.
	 * Otherwise the current cache is saved first and the given file is loaded once saving ends.
	 * 
	 * @param filename cache file to switch to
	 */
	public final void switchCache(String filename) {
		// Example: with cacheFilename "a.dat", switchCache("b.dat") sets pendingFilename to
		// "b.dat" and saves "a.dat". When the saver reports SAVED, CANCELLED or ERROR for "a.dat",
		// its receiver loads "b.dat". If "a.dat" is already being saved, saveCache returns early,
		// and the load still follows that save.
		if(filename!=null && filename.length()>0) {
			// No current cache file
			if(cacheFilename == null || cacheFilename.length()==0) {
				loadCache(filename);
			} else { // Current cache file set
				if(!filename.equals(cacheFilename)) { // Filenames differ
					pendingFilename = filename;
					saveCache(cacheFilename);
				} else {
					pendingFilename = ""; // Keep the same cache
				}
			}
		}	
	}

	/**
	 * Only a DOWNLOADING entry gets a cancel request sent to FileDownloader; QUEUED and every
	 * other state are left as they are. CANCELLED is set later, when the downloader reports back.
	 */
	public final void cancelDownload(String uri) {
		if(cache!=null && uri!=null && uri.length()>0) {
			final CacheState state = cache.getState(uri);
			if(state!=CacheState.QUEUED) {
				if(state==CacheState.DOWNLOADING) {
					final Intent intent = new Intent("com.elnetro.iraki.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(extra_from_uri, uri);
					startService(intent);
				}
			}
		}	
	}
	
	/**
	 * Returns true when the file is already present or a download was started, and false for a
	 * null cache, an empty URI or no connectivity.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if(cache==null || uri==null || uri.length()<=0) {
			return false;
		}
		// An entry flagged as downloaded whose file no longer exists falls through and is fetched
		// again.
		if(!overwrite && cache.isDownloaded(uri)) {
			String path = cache.getPath(uri);
			if(new File(path).exists()) { // Already cached, no download needed
				cache.setState(uri, CacheState.READY);
				Intent outIntent = new Intent();
				outIntent.setAction(broadcast_already_in_cache);
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra(extra_from_uri, uri);
				outIntent.putExtra(extra_to_path, path);
				outIntent.putExtra(extra_autoplay, autoplay);
				sendBroadcast(outIntent);
				return true;
			}
		} 
		
		if (!ConnectivityUtils.isConnected(this)) {
			return false;
		}

		// QUEUED is set before the downloader starts; FileDownloader's DOWNLOADING broadcast later
		// moves the entry on.
		cache.setState(uri, CacheState.QUEUED);
		
		// Create cache directories if needed
		new File(cache.getCachePath()).mkdirs();

		// createPath picks the target and setPath records it, so the getPath call below returns
		// this same path.
		String path = cache.createPath(uri);
		cache.setPath(uri, path);
		
		// Start the downloading service
		final Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra(extra_from_uri, uri);
		intent.putExtra(extra_to_path, cache.getPath(uri));
		intent.putExtra(extra_accept_header, "audio/*");
		intent.putExtra(extra_autoplay, autoplay);
		// overwrite only decides above whether the existing-file shortcut is skipped; the
		// downloader is always sent false.
		intent.putExtra(extra_overwrite, false);
		// The Accept header asks for audio, and text/html is passed as an unacceptable MIME type
		// for FileDownloader to check against.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra(extra_unacceptable_mime_types, unacceptableMimeTypes);
		startService(intent);

		return true;
	}

	/**
	 * Returns false for a null cache, an empty URI, no connectivity, or an item not flagged as
	 * downloaded. Otherwise it returns true, even when the stored path is empty and nothing
	 * happens.
	 */
	public final boolean deleteItem(String uri) {
		if(cache==null || uri==null || uri.length()<=0) {
			return false;
		}
		if(ConnectivityUtils.isConnected(this) && (cache.isDownloaded(uri))) {
			// Get the file path and delete the file if not empty
			String path = cache.getPath(uri);
			if(path!=null && path.length()>0) {
				File file = new File(path);
				if(file.exists()) {
					// The file is deleted off the calling thread by DeleteTask, and DeleteCallback
					// gets the URI and path to finish the entry.
					new DeleteTask(new DeleteCallback(this, uri, path)).execute(path);
				} else {
					// The file is already gone, so the entry is reset directly: not complete,
					// state READY, with no task started.
					cache.setComplete(uri, false);
					cache.setState(uri, CacheState.READY);
				}
			}
		} else {
			return false;
		}
		return true;
	}

    /**
     * Turns FileDownloader broadcasts into map state changes and this service's own broadcasts;
     * intents whose URI is not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	
    	final AudioCacheService service;
    	
    	public FileDownloaderReceiver(AudioCacheService service) {
    		this.service = service;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
	    	final String downloader_action = intent.getAction();
	    	if("com.elnetro.iraki.FileDownloader.broadcast.DOWNLOADING".equals(downloader_action)) {
	    		String from = intent.getStringExtra(extra_from_uri);
	    		if(from!=null && from.length()>0) {
	    			// cache is used without a null check; onDestroy unregisters this receiver
	    			// before it sets cache to null.
	    			if(service.cache.contains(from)) {
	    				String to = intent.getStringExtra(extra_to_path);
	    				service.cache.setState(from, CacheState.DOWNLOADING);
	    				service.broadcastDownloading(from, to);
	    			}
	    		}
	    	}	    	
    		// This chain is a separate if from the DOWNLOADING test above, so that action is also
    		// compared here and matches nothing.
    		if("com.elnetro.iraki.FileDownloader.broadcast.DOWNLOADED".equals(downloader_action)) {
	    		String from = intent.getStringExtra(extra_from_uri);
	    		if(from!=null && from.length()>0) {
	    			if(service.cache.contains(from)) {
	    				String to = intent.getStringExtra(extra_to_path);
	    				service.cache.setComplete(from, true);
	    				service.cache.setState(from, CacheState.DOWNLOADED);
	    				// The autoplay flag set in download() comes back from the downloader and
	    				// is passed on in the DOWNLOADED broadcast.
	    				final boolean autoplay = intent.getBooleanExtra(extra_autoplay, false);
	    				service.broadcastDownloaded(from, to, autoplay);
	    			}
	    		}
    		} else if("com.elnetro.iraki.FileDownloader.broadcast.CANCELLED".equals(downloader_action)) {
	    		String from = intent.getStringExtra(extra_from_uri);
	    		if(from!=null && from.length()>0) {
	    			if(service.cache.contains(from)) {
	    				// A cancellation only changes the state; no broadcast goes to clients.
	    				service.cache.setState(from, CacheState.CANCELLED);
	    			}
	    		}
    		} else if("com.elnetro.iraki.FileDownloader.broadcast.ERROR".equals(downloader_action)) {
	    		String from = intent.getStringExtra(extra_from_uri);
	    		if(from!=null && from.length()>0) {
	    			if(service.cache.contains(from)) {
	    				service.cache.setState(from, CacheState.ERROR);
	    				// With a message, broadcastFileError sends it; without one, broadcastError
	    				// sends an empty extra_file.
	    				String message = intent.getStringExtra(extra_error_message);
	    				if(message!=null && message.length()>0) {
	    					service.broadcastFileError(message);
	    				} else {
	    					service.broadcastError();
	    				}
	    			}
	    		}
    		}
		}
    }    

    /**
     * Applies AudioCacheLoader results only when the filename matches the load in flight; results
     * for any other file are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	
    	final AudioCacheService service;
    	
    	public AudioCacheLoaderReceiver(AudioCacheService service) {
    		this.service = service;
    	}    	

		@Override
		public void onReceive(Context context, Intent intent) {
	    	final String cache_action = intent.getAction();
    		if("com.elnetro.iraki.AudioCacheLoader.broadcast.LOADED".equals(cache_action)) {
	    		String filename = intent.getStringExtra(extra_filename);
	    		if(filename!=null && filename.equals(service.loadingFilename)) {
	    			service.cacheFilename = filename;
	    			// The loaded map replaces the whole cache object, so state set on the old map
	    			// while the load ran is not kept.
	    			service.cache = (AudioCacheMap) intent.getParcelableExtra(extra_audio_cache);
	    			if(filename.equals(service.pendingFilename)) {
	    				service.pendingFilename = "";
	    			}
	    			// The new map arrived from the broadcast rather than from onCreate, so the
	    			// service listener must be attached again.
	    			service.cache.setListener(new ServiceCacheListener(service));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFilename = "";
	    		}
    		} else if("com.elnetro.iraki.AudioCacheLoader.broadcast.CANCELLED".equals(cache_action)) {
	    		String filename = intent.getStringExtra(extra_filename);
	    		if(filename!=null && filename.equals(service.loadingFilename)) {
					service.broadcastCancelled(filename);	    			
					service.loading = false;
					service.loadingFilename = "";
	    		}
    		} else if("com.elnetro.iraki.AudioCacheLoader.broadcast.ERROR".equals(cache_action)) {
	    		String filename = intent.getStringExtra(extra_filename);
	    		if(filename!=null && filename.equals(service.loadingFilename)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFilename = "";
	    		}
    		}
		}
    }
    
    /**
     * Every save outcome (saved, cancelled or error) clears the tracked save and starts any
     * pending load, so a failed save still lets a switchCache switch complete.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

    	final AudioCacheService service;
    	
    	public AudioCacheSaverReceiver(AudioCacheService service) {
    		this.service = service;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
	    	final String cache_action = intent.getAction();
    		if("com.elnetro.iraki.AudioCacheSaver.broadcast.SAVED".equals(cache_action)) {
	    		String filename = intent.getStringExtra(extra_filename);
	    		if(filename!=null && filename.equals(service.savingFilename)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFilename = "";
		    		if(service.pendingFilename!=null && service.pendingFilename.length()>0) {
		    			// loadCache clears pendingFilename itself when it starts a load; the
		    			// assignment below also covers the case where loadCache returns early,
		    			// such as when that file is already loading.
		    			service.loadCache(service.pendingFilename);
		    			service.pendingFilename = "";
		    		}
	    		}
    		} else if("com.elnetro.iraki.AudioCacheSaver.broadcast.CANCELLED".equals(cache_action)) {
	    		String filename = intent.getStringExtra(extra_filename);
	    		if(filename!=null && filename.equals(service.savingFilename)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFilename = "";
		    		if(service.pendingFilename!=null && service.pendingFilename.length()>0) {
		    			service.loadCache(service.pendingFilename);
		    			service.pendingFilename = "";
		    		}
	    		}
    		} else if("com.elnetro.iraki.AudioCacheSaver.broadcast.ERROR".equals(cache_action)) {
	    		String filename = intent.getStringExtra(extra_filename);
	    		if(filename!=null && filename.equals(service.savingFilename)) {
					service.broadcastError();
					service.saving = false;
					service.savingFilename = "";
		    		if(service.pendingFilename!=null && service.pendingFilename.length()>0) {
		    			service.loadCache(service.pendingFilename);
		    			service.pendingFilename = "";
		    		}
	    		}
    		}
		}
    }
}
