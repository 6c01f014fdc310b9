/*
 * Keeps the Audio65141 screen's player controls in step with the audio service's broadcasts. State
 * changes switch the play and pause buttons, the blink timer, the seek bar, the time text and the
 * title. Position broadcasts move the seek bar and the current time, and now-playing text and
 * error broadcasts replace the title. Each handler reads and writes the activity's package-visible
 * fields directly, and it null-checks most view fields because they may not have been looked up
 * yet or were cleared in onStop.
 */
package com.elnetro.iraki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio65141$AudioServiceReceiver extends BroadcastReceiver {

  final Audio65141 activity;

  public Audio65141$AudioServiceReceiver(Audio65141 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // isPlayingPlaylist is also false while audioService is null, so until the service is bound
    // every broadcast is dropped, including the ones for another screen's playlist.
    if (!activity.isPlayingPlaylist()) { // the service is not playing this playlist
      return;
    }

    if ("com.elnetro.iraki.broadcast.STATE_CHANGED".equals(action)) {
      PlaybackState playerState = null;
      String playerStateString = intent.getStringExtra("com.elnetro.iraki.extra.STATE");
      // valueOf needs the exact constant name: a missing extra (null) or an unknown name throws,
      // rather than reaching the default case.
      playerState = PlaybackState.valueOf(playerStateString);

      BaseAdapter adapter;

      switch (playerState) {
      // Paused is the only state that starts the blink timer; Playing, Preparing and Stopped stop
      // it and make the current time visible again, but only when both the timer and the time view
      // exist.
      case Paused:
        activity.updatePlayPauseButtons(false);
        if (activity.progressIndicator != null) {
          activity.progressIndicator.start();
        }
        break;
      case Playing:
        activity.updateSeekBar();
        activity.updatePlayPauseButtons(true);
        if (activity.progressIndicator != null && activity.currentTimeView != null) {
          activity.progressIndicator.stop();
          activity.currentTimeView.setVisibility(View.VISIBLE);
        }
        break;
      // Preparing resets the seek bar and the time to zero and shows the pause button before the
      // track has started, so the controls look busy while it loads.
      case Preparing:
        if (activity.audioService != null) {
          activity.setTrackTitle(activity.audioService.getNowPlayingText());
        }
        activity.updatePlayPauseButtons(true);
        if (activity.progressIndicator != null && activity.currentTimeView != null) {
          activity.progressIndicator.stop();
          activity.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (activity.seekBar != null) {
          activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
        break;
      case Stopped:
        // The seek bar field may have been nulled in onStop, so it is looked up again before it is
        // reset to zero.
        if (activity.seekBar == null) {
          activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
          activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
        activity.updatePlayPauseButtons(false);
        if (activity.progressIndicator != null && activity.currentTimeView != null) {
          activity.progressIndicator.stop();
          activity.currentTimeView.setVisibility(View.VISIBLE);
        }
        // The no-track placeholder survives a stop, while any other title is blanked. Example: a
        // title "Song" becomes "", and a title equal to R.string.no_track stays as it is.
        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
          activity.setTrackTitle("");
        }
        break;
      default:
        break;
      }

      // The list is redrawn after every state value, the default case included.
      adapter = (BaseAdapter) activity.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else if ("com.elnetro.iraki.broadcast.POSITION_CHANGED".equals(action)) {
      if (activity.seekBar != null) {
        // A missing extra gives position 0; the same value feeds the seek bar progress and the
        // formatted time, so it shares units with the maximum that updateSeekBar sets from
        // getDuration.
        int position = intent.getIntExtra("com.elnetro.iraki.extra.SEEK_POSITION", 0);
        activity.seekBar.setProgress(position);
        activity.setCurrentTime(TimeFormatter.format(position));
      }
    } else if ("com.elnetro.iraki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      String text = intent.getStringExtra("com.elnetro.iraki.extra.NOW_PLAYING_TEXT");
      // Missing or empty text shows the no-track string. Non-empty text is blanked when the
      // service is stopped and the title shows something else. Example: stopped, title "Song",
      // incoming "Song" gives "".
      if (text == null || text.length() == 0) {
        text = activity.getString(R.string.no_track);
      } else {
        if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
          if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
            text = "";
          }
        }
      }
      activity.setTrackTitle(text);
    } else if ("com.elnetro.iraki.broadcast.TRACK_CHANGED".equals(action)) {
    } else if ("com.elnetro.iraki.broadcast.ERROR".equals(action)) {
      // A broadcast without a message leaves the current title unchanged.
      String errorMessage = intent.getStringExtra("com.elnetro.iraki.extra.ERROR_MESSAGE");
      if (errorMessage != null) {
        activity.setTrackTitle(errorMessage);
      }
    }
  }
}
