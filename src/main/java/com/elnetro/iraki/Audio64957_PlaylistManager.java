/*
 * Serves playlist load, expand and save requests in sequence on an IntentService worker thread,
 * and holds the current playlist in a static field that other code in the process can read or
 * replace. Each of those three steps stores its status name in private shared preferences, which
 * getStatus and the is-helpers read from any context. The outcome then goes out as a specific
 * broadcast, or as an ERROR broadcast carrying the status. An expand works on the playlist already
 * in the static field, so a load, an earlier expand or setPlaylist must precede it.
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

public class Audio64957_PlaylistManager extends IntentService {

	/**
	 * Key of the stored status name, written by updateStatus and read by getStatus.
	 */
	final static String STATUS_KEY = "STATUS"; 
	
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
	 * (onHandleIntent) both read and write these fields.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Status last set here; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, so
	 * updateStatus must run before either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the store of the newest load or save so the main-thread cancel paths can set its
	 * state; each load or save replaces it.
	 */
	private volatile PlaylistStore storage;
	
	/**
	 * Keeps the last expander after its expand finishes, so a later LOAD checks its isCancelled as
	 * well.
	 */
	private volatile PlaylistExpander expander;
	
    /**
     * Static and so independent of this instance; replaced by LOAD and EXPAND only on success,
     * read by SAVE and EXPAND.
     */
    private static Playlist playlist;
		
	static Playlist getPlaylist() {
		return Audio64957_PlaylistManager.playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio64957_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * UNKNOWN comes back while no status is stored; valueOf throws IllegalArgumentException for a
	 * non-constant string, and updateStatus writes only name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = null;
		// Goes through the caller's context so any component reads the service's status; the file
		// name must equal the one used in updateStatus.
		sharedPref = context.getSharedPreferences (
				"com.elnetro.iraki.Audio64957.PlaylistManager",
				                                    Context.MODE_PRIVATE
        ); 
        if (sharedPref != null) {
        	if (sharedPref.contains(STATUS_KEY) == true) {
        		status = PlaylistStatus.valueOf(
                        sharedPref.getString (
                           STATUS_KEY,
                           PlaylistStatus.UNKNOWN.name()
        	            )	
                );
        	}
        }
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {		
		return (Audio64957_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = Audio64957_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio64957_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}
	
	/**
	 * Returns null unless the store loads without being cancelled or failing and the result is
	 * fresh enough. A failure without an exception sets ERROR_LOADING; a cancel sets no status
	 * here, and the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long now = 0L;
		long age = 0L;
		// Placed in the field before the read begins, letting onStartCommand or onDestroy cancel
		// it partway.
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				now = System.currentTimeMillis();
			    storage.openForReading(this, filename);
			    if ((storage.isCancelled() == false) && (storage.isFailed() == false)) {
			    	// now is taken before loading starts. For example, a lastModified 3600000 ms
			    	// before now gives an age of 3600000, which is fresh under the default of
			    	// 86400000.
			    	age = now - storage.lastModified;
			    	// Zero or a negative maxAgeMillis disables the limit; an age below zero,
			    	// meaning lastModified lies after now, is stale. Under the default, an age of
			    	// 90000000 is above 86400000, so STALE is set and null returned.
			    	if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)) ) {
			    		playlist = storage.readPlaylist(this);
			    		updateStatus(PlaylistStatus.FRESH);
			    	} else {
			    		updateStatus(PlaylistStatus.STALE);
			    	}			    			    	
			    } else if (storage.isFailed()) {
			    	updateStatus(PlaylistStatus.ERROR_LOADING);
			    }
			} catch (FileNotFoundException e) {
				// This catch has to precede the IOException catch because FileNotFoundException is
				// its subclass; a missing file gives NOT_FOUND.
				playlist = null;
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}

	/**
	 * PLAYLIST_SAVED goes out only if writePlaylist returns normally; a null playlist, a null or
	 * empty filename or an IOException leads to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// We should have a playlist and filename
		if ((playlist != null) 
			&& (filename != null) 
		    && ("".equals(filename) == false)) {
			
			// While SAVING is set, the cancel paths do not touch this store.
			updateStatus(PlaylistStatus.SAVING);
			
			storage = new PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.writePlaylist(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
				    intent.setAction("com.elnetro.iraki.Audio64957.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    intent.addCategory(Intent.CATEGORY_DEFAULT);
				    intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
				    sendBroadcast(intent);
				    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * The field changes before the write so a broadcastError right after sends the new name;
	 * commit() is synchronous, so getStatus returns it immediately.
	 */
	private void updateStatus(PlaylistStatus status) {		
		this.status = status;
		SharedPreferences sharedPref = null;
		sharedPref = getSharedPreferences (
				"com.elnetro.iraki.Audio64957.PlaylistManager",
				                                    Context.MODE_PRIVATE
        ); 
        if (sharedPref != null) {
        	SharedPreferences.Editor editor = sharedPref.edit();
        	if (editor != null) {
        		editor.putString(STATUS_KEY, status.name());
        		editor.commit();
        	}
        }		
	}
	
	/**
	 * The filename and playlist id extras appear only when non-null, so receivers must cope with
	 * either missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction("com.elnetro.iraki.Audio64957.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra("com.elnetro.iraki.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    sendBroadcast(intent);		
	}
	
	public Audio64957_PlaylistManager() {
		super("Audio64957_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Any action besides the four below does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.elnetro.iraki.Audio64957.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				// LOADING is stored ahead of the filename check, so a request lacking a filename
				// still passes through it.
				updateStatus(PlaylistStatus.LOADING);
				// Load filename and maximum age in milliseconds from intent 
				String filename = intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.elnetro.iraki.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// We should have a filename
				if ((filename != null) && ("".equals(filename) == false)) {
				    playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result, even if the playlist was read
					// completely.
					if ((cancelled == true) ||
						(storage != null && storage.isCancelled() == true) ||
						(expander != null && expander.isCancelled() == true)) {
						
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Send broadcast
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.elnetro.iraki.Audio64957.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers can get the playlist
							// through getPlaylist.
							Audio64957_PlaylistManager.playlist = playlist;
							loadedIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
						
					} else {
						// Send broadcast
					    Intent errorIntent = new Intent();
					    errorIntent.setAction("com.elnetro.iraki.Audio64957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Carries NOT_FOUND, STALE or ERROR_LOADING.
					    errorIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS", status.name());
					    errorIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", filename);
					    sendBroadcast(errorIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.elnetro.iraki.Audio64957.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist pending = null;
				Playlist expanded = null;
				updateStatus(PlaylistStatus.EXPANDING);
				pending = Audio64957_PlaylistManager.playlist;
				if (pending != null) {
					String playlistId = pending.getId();
					// Every id has to refer to a string-array resource; getStringArray throws
					// Resources.NotFoundException when it cannot find one.
					int filesResId = intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.elnetro.iraki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// "".equals(null) gives false, so a null filename with the flag on still
					// requests a save, which savePlaylist reports as ERROR_SAVING.
					if (("".equals(filename) == false) && (intent.getBooleanExtra("com.elnetro.iraki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true)) {
						saveAfterExpanding = true;
					}
					// An earlier cancel ends the request before any resource arrays are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pending.getId());
						// Nothing was built, so the cancel is the only report.
						return;
					}
					else if (pending != null) {
				        Resources res = getResources();
				        if (res != null) {
					      // Kept in the field before build so a main-thread CANCEL can reach it
					      // during the build.
					      expander = new PlaylistExpander(pending.getId(), pending.getName());
					      if (expander != null) {					            						 
					    	  String[] trackFilenames = res.getStringArray(filesResId);
					    	  String[] titles = res.getStringArray(titlesResId);
					          String[] descriptions = res.getStringArray(descriptionsResId);
					          String[] trackTypes = res.getStringArray(trackTypesResId);				            
					          // The new playlist takes the id, name, modes, order and class name
					          // from the pending one and its tracks from the four arrays.
					          expanded = expander
					        		  .setExpandMode(pending.getExpandMode())
					        		  .setPlayOrder(pending.getPlayOrder())
			                          .setRepeatMode(pending.getRepeatMode())
			                          .setClassName(pending.getClassName())			                                               
			                          .setTracks(trackFilenames, titles, descriptions, trackTypes)
			                          .build();						            
					      }
				        }
					}
					// Cancellation during build takes priority even when build returned a
					// playlist, which is discarded.
					if ((expander !=null) && (expander.isCancelled() == true)) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {					    	
							updateStatus(PlaylistStatus.EXPANDED);
							// Send broadcast
							if (expanded != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.elnetro.iraki.Audio64957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // Assigned before the broadcast so receivers get the expanded
							    // playlist from getPlaylist.
							    Audio64957_PlaylistManager.playlist = expanded;
							    expandedIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							    sendBroadcast(expandedIntent);
							}							
							// The save runs after the EXPANDED broadcast, moving the status to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding == true) {
								savePlaylist(expanded, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
						    broadcastError(null, playlistId);
						}
					}
				} else {
					// Nothing was loaded or set, so the ERROR broadcast has no filename and no id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.elnetro.iraki.Audio64957.PlaylistManager.action.SAVE".equals(action)) {
				// Storing SAVING before savePlaylist keeps the cancel paths away from the store.
				updateStatus(PlaylistStatus.SAVING);
				// Saves the playlist the static field holds right now; a null one ends in
				// ERROR_SAVING.
				savePlaylist(Audio64957_PlaylistManager.playlist, intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME"));
			} else if ("com.elnetro.iraki.Audio64957.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is performed by onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before queuing, so a CANCEL acts while an earlier request still
		// runs on the worker.
		if (intent != null) {
	        String action = intent.getAction();
	        if ("com.elnetro.iraki.Audio64957.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	// A store that is saving is spared, as in onDestroy.
	        	if (storage != null && status != PlaylistStatus.SAVING) {
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
	        }
		}		
		// Every intent, CANCEL too, is queued by the superclass for onHandleIntent, where CANCEL
		// has no effect.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish, as in onStartCommand.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isPending() || storage.isRunning())) {
				storage.state = TaskState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
}
