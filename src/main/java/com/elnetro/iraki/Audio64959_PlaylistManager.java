/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static helpers
 * can read progress from any context. The loaded or expanded playlist lives in a static field,
 * which is how EXPAND and SAVE reach what an earlier LOAD produced. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the instance and cancels the store or expander
 * the worker is using.
 */
package com.elnetro.iraki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio64959_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the persisted status under STATUS_KEY; getStatus and setStatus
     * must use the same name.
     */
    private static final String SHARED_PREF_KEY =  "com.elnetro.iraki.Audio64959.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
        
    /**
     * Static, so it outlives this service instance and is shared by every caller of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or write them.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

	public Audio64959_PlaylistManager() {
		super("Audio64959_PlaylistManager");
	}
	
	/**
	 * Null until a LOAD or EXPAND succeeds in this process or setCurrentPlaylist stores a value.
	 */
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	/**
	 * Returns null unless the header reads cleanly and the stored timestamp is within
	 * maxAgeMillis, with the reason left in status. A failed header read is ERROR_LOADING; a
	 * cancelled one leaves status to the caller.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
	    Playlist playlist = null;
	    
	    // A new store replaces the previous reference, so the cancel paths in onStartCommand and
	    // onDestroy reach the one now reading.
	    playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.openForReading(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: with the default limit of 86400000 and a file written 90000000 ms
                    // ago, age exceeds the limit and the result is STALE; a lastModified later
                    // than now gives a negative age, which is also STALE.
                    long age = now - playlistStore.lastModified; 
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Load playlist
                        playlist = playlistStore.readPlaylist(this);
                        // FRESH is recorded only after readPlaylist returns; if it throws an
                        // IOException, the catch below sets ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Stored playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
	    
	    return playlist;
	}
	
	/**
	 * Reads the persisted value, so it answers even when no service instance is running; UNKNOWN
	 * is returned when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
	    SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
	    if (preferences != null && preferences.contains(STATUS_KEY)) {
	        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	        // constant name; setStatus writes only name() values.
	        status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty fileName, or an IOException from the write all fall through
	 * to ERROR_SAVING and an error broadcast; only a completed write returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
	    if (playlist != null &&
	            fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The SAVING status set just before this keeps onDestroy and onStartCommand from
            // cancelling the store while it writes.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.writePlaylist(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                
                // Send broadcast
                Intent intent = new Intent();
                intent.setAction("com.elnetro.iraki.Audio64959.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
	    
	    // Reached this far => error
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
	    this.status = newStatus;
	    
	    SharedPreferences preferences = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
	    if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            editor.putString(STATUS_KEY, status.name());
	            editor.commit();
	        }
	    }
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status first; a null
	 * fileName or playlistId is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.elnetro.iraki.Audio64959.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they reflect the last recorded
	 * step from any component.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    
	    return status == PlaylistStatus.LOADING ||
	            status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	    // A store that is saving is left alone so that a write in progress is not cut off; one
	    // still pending or running is marked CANCELLED.
	    if (status != PlaylistStatus.SAVING &&
	            playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
	        playlistStore.state = TaskState.CANCELLED;
	    }
	    if (playlistExpander != null &&
	            (playlistExpander.isPending() || playlistExpander.isRunning())) {
	        playlistExpander.cancel();
	    }
	    
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
    	    final String action = intent.getAction();
    	    
    	    if ("com.elnetro.iraki.Audio64959.PlaylistManager.action.LOAD".equals(action)) {
    	        // LOADING is recorded before the file name is checked, so a missing name moves
    	        // straight from LOADING to ERROR_LOADING.
    	        setStatus(PlaylistStatus.LOADING);
    	        final String fileName = intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
    	        // Defaults to one day
    	        final long maxAgeMillis =
    	                intent.getLongExtra("com.elnetro.iraki.PlaylistManager.extra.MAX_AGE_MILLISECS",
    	                        86400000L);
    	        
    	        // A MAX_AGE_MILLISECS extra of zero or less turns off the age check in
    	        // loadPlaylist.
    	        if (fileName != null && !"".equals(fileName)) {
    	            // Load playlist
    	            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
    	            
    	            // Check if cancelled
    	            if (cancelled ||
    	                    (playlistStore != null && playlistStore.isCancelled()) ||
    	                    (playlistExpander != null && playlistExpander.isCancelled())) {
    	                // The flag comes from onStartCommand and the store's state from either
    	                // cancel path; the expander test can only match a cancelled expander left
    	                // by an earlier EXPAND on this instance.
    	                setStatus(PlaylistStatus.CANCELLED_LOADING);
    	                broadcastError(fileName, null);
    	            } else { // Reached to this far => not cancelled
    	                if (playlist != null) {
    	                    if (playlist != null) {
    	                        intent = new Intent();
    	                        intent.setAction("com.elnetro.iraki.Audio64959.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	                        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	                        // The static playlist is replaced before sending, so a receiver
    	                        // calling getCurrentPlaylist sees the new one; the status stays
    	                        // FRESH from loadPlaylist.
    	                        currentPlaylist = playlist;
    	                        intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", fileName);
    	                        sendBroadcast(intent);
    	                    }
    	                } else { // playlist == null
    	                    intent = new Intent();
    	                    intent.setAction("com.elnetro.iraki.Audio64959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	                    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	                    // The status tells receivers why nothing arrived: STALE, NOT_FOUND or
    	                    // ERROR_LOADING.
    	                    intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS", status.name());
    	                    intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", fileName);
    	                    sendBroadcast(intent);
    	                }
    	            }
    	        } else {
    	            // File name is not specified
    	            setStatus(PlaylistStatus.ERROR_LOADING);
    	            broadcastError(fileName, null);
    	        }
    	    } else if ("com.elnetro.iraki.Audio64959.PlaylistManager.action.EXPAND".equals(action)) {
    	        setStatus(PlaylistStatus.EXPANDING);
    	        
    	        // EXPAND works on the static playlist, so it needs a prior successful LOAD or
    	        // setCurrentPlaylist; without one it ends at ERROR_EXPANDING.
    	        final Playlist playlist = currentPlaylist;
    	        if (playlist != null) {
    	            Playlist expandedPlaylist = null;
    	            final String playlistId = playlist.getId();
    	            // Each id defaults to 0, which is never a valid resource, and getStringArray
    	            // throws Resources.NotFoundException for it, so callers must pass all four
    	            // ids.
    	            final int filesStringArrayResId =
    	                    intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.FILES_RES_ID", 0);
    	            final int titlesStringArrayResId =
    	                    intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.TITLES_RES_ID", 0);
    	            final int descriptionsStringArrayResId =
                            intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    	            final int trackTypesStringArrayResId =
    	                    intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    	            final String fileName = intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
    	            boolean saveAfter = false;
    	            // A missing FILENAME is null, which passes this test, so SAVE_AFTER_EXPANDING
    	            // can still be true; savePlaylist then rejects the null name with
    	            // ERROR_SAVING.
    	            if (!"".equals(fileName)) {
    	                saveAfter =
    	                        intent.getBooleanExtra("com.elnetro.iraki.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    	                                false);
    	            }
    	            
                    // A cancel that arrived before building returns here, before any expander
                    // exists.
                    if (cancelled) { // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // Nothing was built, so the cancel is the only report.
                        return;
                    } else { // Reached to this far => not cancelled
    	                if (playlist != null) {
        	                final Resources res = getResources();
        	                
        	                if (res != null) {
        	                    playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
        	                    
        	                    if (playlistExpander != null) {
            	                    final String[] tracks = res.getStringArray(filesStringArrayResId);
            	                    final String[] titles =
                                            res.getStringArray(titlesStringArrayResId);
            	                    final String[] descriptions =
                                            res.getStringArray(descriptionsStringArrayResId);
            	                    final String[] trackTypes =
                                            res.getStringArray(trackTypesStringArrayResId);
            	                    // Expand mode, play order, class name and repeat mode are
            	                    // copied from the source playlist; only the tracks come from
            	                    // the resource arrays.
            	                    expandedPlaylist =
            	                            playlistExpander
            	                            .setExpandMode(playlist.getExpandMode())
            	                            .setPlayOrder(playlist.getPlayOrder())
            	                            .setClassName(playlist.getClassName())
            	                            .setRepeatMode(playlist.getRepeatMode())
            	                            .setTracks(tracks, titles, descriptions, trackTypes)
            	                            .build();
        	                    }
        	                }
                        }
    	            }
    	            
    	            // Check if cancelled
    	            if (playlistExpander != null && playlistExpander.isCancelled()) {
    	                // A cancel that lands while build runs is seen only here, after the fact,
    	                // and the built playlist is dropped.
    	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, playlistId);
    	            } else { // Reached this far => not cancelled
    	                if (expandedPlaylist != null) {
    	                    setStatus(PlaylistStatus.EXPANDED);

    	                    if (expandedPlaylist != null) {
        	                    intent = new Intent();
        	                    intent.setAction("com.elnetro.iraki.Audio64959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	                    intent.addCategory(Intent.CATEGORY_DEFAULT);
        	                    currentPlaylist = expandedPlaylist;
        	                    intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
        	                    sendBroadcast(intent);
        	                }
                            // Save if requested
                            if (saveAfter) {
                                // Saving moves the status on to SAVING and then SAVED or
                                // ERROR_SAVING, with its own broadcast after PLAYLIST_EXPANDED.
                                savePlaylist(expandedPlaylist, fileName);
                            }
    	                } else { // Error
    	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
    	                    broadcastError(null, playlistId);
    	                }
    	            }
    	        } else {
    	            // No playlist to expand
    	            setStatus(PlaylistStatus.ERROR_EXPANDING);
    	            broadcastError(null, null);
    	        }
        	} else if ("com.elnetro.iraki.Audio64959.PlaylistManager.action.SAVE".equals(action)) {
        	    // SAVE writes whatever the static playlist holds; with none, savePlaylist reports
        	    // ERROR_SAVING.
        	    setStatus(PlaylistStatus.SAVING);
        	    
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
        	} else if ("com.elnetro.iraki.Audio64959.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancellation is handled in onStartCommand
    	    }
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	    // CANCEL takes effect while an earlier request is still being handled.
	    if (intent != null && "com.elnetro.iraki.Audio64959.PlaylistManager.action.CANCEL".equals(intent.getAction())) { 
    	        cancelled = true;
    	        // A store that is saving is spared, as in onDestroy.
    	        if (playlistStore != null && status != PlaylistStatus.SAVING) {
                    playlistStore.state = TaskState.CANCELLED;
    	        }
    	        if (playlistExpander != null) {
    	            playlistExpander.cancel();
    	        }
    	        // stopSelf ends this instance, whose onDestroy cancels the expander again if it is
    	        // still pending or running.
    	        stopSelf();
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
}
