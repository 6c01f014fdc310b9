/*
 * Links an Audio65141 to AudioService once binding completes. It stores the service, sets the
 * connected flag and refreshes the seek bar. It then reconciles the two playlists and finally
 * syncs the play/pause buttons with the service's state.
 */
package com.elnetro.iraki;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class AudioServiceConnection implements ServiceConnection {
	final Audio65141 activity;
	
	AudioServiceConnection(Audio65141 activity) {
		this.activity = activity;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to ServiceBinder, so this connection only accepts binders from
		// AudioService's onBind.
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceConnected = true;
		activity.updateSeekBar();
		if (activity.audioService.getState() == PlaybackState.Paused)
			activity.progressIndicator.start();
		if (activity.playlist != null && activity.audioService != null) {
			Playlist playlist = activity.audioService.getPlaylist();
			// A non-empty service playlist may replace the local one; otherwise the local playlist
			// is handed to the service.
			if (playlist != null && playlist.size() != 0) {
				// The adapter is pointed at the adopted playlist so the list shows what the
				// service holds.
				if (activity.playlist.isSamePlaylist(playlist)) {
					// When the two playlists are not the same, the local one is kept and the
					// service is left unchanged.
					activity.playlist = playlist;
					activity.audioService.applyPlaylist();
					// The Audio65141's playlist mode is pushed after applyPlaylist, so it sets the
					// play order of whichever playlist the service now holds.
					activity.audioService.setPlayOrder(activity.getPlaylistMode());
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
			} else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.applyPlaylist();
				activity.audioService.setPlayOrder(activity.getPlaylistMode());
			}
			// Work flagged in pendingInitialSelection is carried out once the service is bound.
			if (activity.pendingInitialSelection) {
				activity.updateListAdapter(activity.getListView());
				activity.setTrackTitle(activity.audioService.getNowPlayingText());
			}
		}
		// audioService is set above, so this reads the service's state even when no playlist was
		// reconciled.
		activity.updatePlayPauseButtons(activity.audioService.isPlaying());
	}

	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		activity.serviceConnected = false;
	}

}
