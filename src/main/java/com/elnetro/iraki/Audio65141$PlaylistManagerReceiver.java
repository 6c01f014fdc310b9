/*
 * Reacts to the playlist manager service's broadcasts for the Audio65141 screen. A load or an
 * expansion passes its result through the static slot read by
 * Audio65141_PlaylistManager.getLoadedPlaylist. The receiver installs that result as the screen's
 * playlist with the stored repeat and play order, syncs it with the audio service and redraws the
 * list and indicators. A failed load falls back to expanding the playlist, and the refresh spinner
 * is hidden after an expansion or an expansion error.
 */
package com.elnetro.iraki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio65141$PlaylistManagerReceiver extends BroadcastReceiver {

  final Audio65141 activity;

  public Audio65141$PlaylistManagerReceiver(Audio65141 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Decided before the playlist is replaced, so the comparison uses the screen's old playlist.
      // The service takes the new one only when it has no playlist or already holds this one;
      // false when audioService is null.
      boolean playAutomatically = activity.audioService != null
          && (activity.audioService.getPlaylist() == null
              || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

      // The stored modes are read first because they overwrite whatever repeat and play order the
      // loaded playlist carried.
      RepeatMode repeatMode = activity.getRepeatMode();
      PlayOrder playOrder = activity.getPlaylistMode();

      Playlist loadedPlaylist = Audio65141_PlaylistManager.getLoadedPlaylist();

      if (loadedPlaylist != null) {
        activity.playlist = loadedPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlayOrder(playOrder);

        // Runs before the adapter redraws, so the loaded playlist can take over the service's
        // current track index and player state when the service holds the same playlist.
        activity.syncServicePlaylist(activity.playlist);
        activity.updateListAdapter(activity.getListView());
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());

        // Only the LOADED branch saves; the EXPANDED branch does not, because expandPlaylist
        // already sets SAVE_AFTER_EXPANDING in its request.
        activity.savePlaylist();

        if (playAutomatically) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.applyPlaylist();          
        }
        activity.updateSeekBar();
        // A paused service that plays this playlist restarts the blink timer, matching the Paused
        // case of the audio service receiver.
        if (activity.audioService != null && activity.isPlayingPlaylist()) {
          if (activity.audioService.getState() == PlaybackState.Paused) {
            if (activity.progressIndicator != null) {
              activity.progressIndicator.start();
            }
          }
        }
      }
    } else if ("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    } else if ("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // When no playlist could be loaded it is built anew; expandPlaylist also shows the refresh
      // spinner, which the EXPANDED or ERROR broadcast hides later.
      activity.expandPlaylist();
    } else if ("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean playAutomatically = activity.audioService != null
          && (activity.audioService.getPlaylist() == null
              || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

      RepeatMode repeatMode = activity.getRepeatMode();
      PlayOrder playOrder = activity.getPlaylistMode();

      Playlist loadedPlaylist = Audio65141_PlaylistManager.getLoadedPlaylist();

      // A null hand-over leaves the current playlist and list untouched.
      if (loadedPlaylist != null) {
        activity.playlist = loadedPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlayOrder(playOrder);

        activity.syncServicePlaylist(activity.playlist);
        activity.updateListAdapter(activity.getListView());
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());

        if (playAutomatically) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.applyPlaylist();          
        }
      }
      // Hidden even when no playlist was handed over, so the spinner started by expandPlaylist is
      // still taken down.
      activity.hideRefreshProgress();
    } else if ("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS");
      if (status != null) {
        // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect (hiding the
        // spinner), and every other status is ignored.
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        switch (playlistStatus) {
        case ERROR_EXPANDING:
          activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
