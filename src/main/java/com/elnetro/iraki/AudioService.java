/*
 * Keeps one MediaPlayer, a Playlist reference, trackIndex, currentItem and a PlaybackState that
 * every change sets through setState, which broadcasts it. Commands arrive as start intents,
 * dispatched in onStartCommand, or as direct calls from bound activities. Starting a track resets
 * the player, sets its source and prepares it asynchronously. onPrepared then seeks to any saved
 * position and starts, and onCompletion asks the playlist for the next track. Failures from
 * setDataSource or the player stop playback and send an ERROR broadcast.
 */
package com.elnetro.iraki;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist it is handed, one at a time, with a MediaPlayer. Started with
 * the play, pause, stop, next and previous actions, and bound by the activities, which read its
 * state directly and follow its broadcasts. Positions and durations are in seconds, -1 when
 * unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final String action_play = "com.elnetro.iraki.audio.action.PLAY";
	static final String action_pause = "com.elnetro.iraki.audio.action.PAUSE";
	static final String action_stop = "com.elnetro.iraki.audio.action.STOP";
	static final String action_next = "com.elnetro.iraki.audio.action.NEXT";
	static final String action_previous = "com.elnetro.iraki.audio.action.PREVIOUS";
	static final String broadcast_state_changed = "com.elnetro.iraki.broadcast.STATE_CHANGED";
	static final String broadcast_now_playing_text_changed = "com.elnetro.iraki.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String broadcast_position_changed = "com.elnetro.iraki.broadcast.POSITION_CHANGED";
	static final String broadcast_track_changed = "com.elnetro.iraki.broadcast.TRACK_CHANGED";
	static final String broadcast_error = "com.elnetro.iraki.broadcast.ERROR";
	static final String extra_track_index = "com.elnetro.iraki.extra.TRACK_INDEX";
	static final String extra_player_type = "com.elnetro.iraki.extra.PLAYER_TYPE";
	static final String extra_state = "com.elnetro.iraki.extra.STATE";
	static final String extra_now_playing_text = "com.elnetro.iraki.extra.NOW_PLAYING_TEXT";
	static final String extra_seek_position = "com.elnetro.iraki.extra.SEEK_POSITION";
	static final String extra_error_message = "com.elnetro.iraki.extra.ERROR_MESSAGE";

	private Playlist playlist;
	/**
	 * Index of the service's track in the playlist, taken over from the playlist by applyPlaylist.
	 * Next and previous move on from here.
	 */
	private int trackIndex = -1;
	/**
	 * The item last handed to the player; null until a track is started.
	 */
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Preparing lasts from startTrack until onPrepared; only Playing and Paused mean the player
	 * can report and seek.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Read and cleared by onCompletion, so it applies to one track end only.
	 */
	private boolean stopAfterTrack;
	/**
	 * Where the current track starts, in seconds, the next time it is prepared.
	 */
	private int savedPosition;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this service, which AudioServiceConnection
		// unwraps with getService.
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		// The START action only binds; started, it does nothing.
		if (action_play.equals(action)) {
			// -1 when the intent names no track, which play resolves to the service's track.
			play(intent.getIntExtra(extra_track_index, -1));
		} else if (action_pause.equals(action)) {
			pause();
		} else if (action_stop.equals(action)) {
			stop();
		} else if (action_next.equals(action)) {
			// Next and previous go through moveTo as MANUAL moves.
			moveTo(AdvanceMode.MANUAL, true);
		} else if (action_previous.equals(action)) {
			moveTo(AdvanceMode.MANUAL, false);
		}
		// If the process is killed, the system does not restart the service just to replay these
		// commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// The native player is freed with the service; the null marks that it is gone.
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	String getPlayAction() {
		return action_play;
	}

	String getPauseAction() {
		return action_pause;
	}

	String getStopAction() {
		return action_stop;
	}

	String getNextAction() {
		return action_next;
	}

	String getPreviousAction() {
		return action_previous;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Takes over the playlist's current index as the service's track. The modes are read from the
	 * playlist whenever they are needed.
	 */
	void applyPlaylist() {
		trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
	}

	void setStopAfterTrack(boolean stopAfterTrack) {
		this.stopAfterTrack = stopAfterTrack;
	}

	void setSavedPosition(int seconds) {
		savedPosition = seconds;
	}

	// Nothing in the app asks the service to start playing on its own.
	boolean shouldAutoPlay() {
		return false;
	}

	boolean shouldAutoPlayNewPlaylist() {
		return false;
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	PlayOrder getPlayOrder() {
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	void setPlayOrder(PlayOrder playOrder) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
		}
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current item's title, its location when it has none, or no_track without a track.
	 */
	String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		String title = currentItem.getTitle();
		return title != null && title.length() > 0 ? title : currentItem.getLocation();
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStreaming() {
		// Playing is only reached after startTrack set currentItem, so it is not null here.
		return isPlaying() && currentItem.getSourceType().isLiveStream();
	}

	// The player answers only once prepared; a live stream has no duration.
	int getDuration() {
		if (state != PlaybackState.Playing && state != PlaybackState.Paused) {
			return -1;
		}
		int duration = player.getDuration();
		// Milliseconds to whole seconds, rounding down: 125900 ms gives 125; 0 or less gives -1.
		return duration > 0 ? duration / 1000 : -1;
	}

	int getPosition() {
		if (state != PlaybackState.Playing && state != PlaybackState.Paused) {
			return -1;
		}
		// Truncated to whole seconds the same way.
		return player.getCurrentPosition() / 1000;
	}

	void seekTo(int seconds) {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			// Ignored in any other state; the broadcast carries the seconds asked for.
			player.seekTo(seconds * 1000);
			Intent outIntent = new Intent(broadcast_position_changed);
			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
			outIntent.putExtra(extra_seek_position, seconds);
			sendBroadcast(outIntent);
		}
	}

	/**
	 * Resumes the paused or playing track when index names it; otherwise starts the track at
	 * index. -1 is the service's track, or the first in play order when it has none.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// Example: play(-1) with trackIndex 3 works on item 3.
			index = trackIndex;
		}
		if (index == -1) {
			moveTo(AdvanceMode.MANUAL, true);
		} else if ((state == PlaybackState.Paused || state == PlaybackState.Playing)
				&& AudioItem.isSame(playlist.getItem(index), currentItem)) {
			// Resuming needs a prepared player holding the same item, so it continues where it
			// paused; a Playing track just has its state broadcast again.
			player.start();
			setState(PlaybackState.Playing);
		} else {
			// Any other item, or the same item while Stopped or Preparing, is prepared from
			// scratch.
			startTrack(index);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// reset returns the player to idle but keeps it for the next track; it is null only before
		// the first one.
		if (player != null) {
			player.reset();
		}
		setState(PlaybackState.Stopped);
	}

	/**
	 * Moves the playlist on from the service's track and plays the track it lands on; stops when
	 * it lands on none (-1).
	 */
	private void moveTo(AdvanceMode mode, boolean forward) {
		if (playlist == null) {
			return;
		}
		// The move always starts from the service's track, not from whatever index the playlist
		// last held.
		playlist.setCurrentIndex(trackIndex);
		if (forward) {
			playlist.moveToNext(mode);
		} else {
			playlist.moveToPrevious();
		}
		// The index the playlist lands on becomes the service's track before anything is played.
		trackIndex = playlist.getCurrentIndex();
		if (trackIndex == -1) {
			stop();
		} else {
			startTrack(trackIndex);
		}
	}

	/**
	 * Hands the item at index to the player: assets from the playlist's asset folder, anything else
	 * by its path or URL. The text is set before Preparing is sent, as the receivers read it then.
	 */
	private void startTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// No item at that index stops playback rather than failing.
		if (item == null) {
			stop();
			return;
		}
		if (!AudioItem.isSame(item, currentItem)) {
			// A different item starts from the beginning; restarting the same item keeps a
			// position given to setSavedPosition.
			savedPosition = 0;
		}
		trackIndex = index;
		// The playlist is pointed at the same index so it agrees with the service.
		playlist.setCurrentIndex(index);
		currentItem = item;
		sendBroadcast(new Intent(broadcast_track_changed).addCategory(Intent.CATEGORY_DEFAULT));
		Intent textIntent = new Intent(broadcast_now_playing_text_changed);
		textIntent.addCategory(Intent.CATEGORY_DEFAULT);
		textIntent.putExtra(extra_now_playing_text, getNowPlayingText());
		sendBroadcast(textIntent);

		// One player is created on first use and registered for all three callbacks; later tracks
		// only reset it, which drops the old source.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		try {
			if (item.isAsset()) {
				// Asset locations are relative to the playlist's asset folder: folder "audio" and
				// location "a.mp3" open "audio/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.getAudioFolder() + "/" + item.getLocation());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				fd.close();
			} else {
				player.setDataSource(item.getLocation());
			}
			// Preparing is broadcast before prepareAsync, so the Playing sent by onPrepared always
			// follows it.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// Any IOException from opening or setting the source goes to error, which stops and
			// reports it.
			error(e.toString());
		}
	}

	public void onPrepared(MediaPlayer mp) {
		if (savedPosition > 0) {
			// Seconds to milliseconds; the saved position is used once, then cleared.
			mp.seekTo(savedPosition * 1000);
			savedPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the playlist moves on by its repeat mode, unless the service was asked
	 * to stop after it.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (stopAfterTrack) {
			stopAfterTrack = false;
			// stop resets the player and reports Stopped without moving the playlist.
			stop();
		} else {
			// AUTOMATIC lets the playlist apply its own rules; if it lands on -1, moveTo stops.
			moveTo(AdvanceMode.AUTOMATIC, true);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		error("MediaPlayer error " + what + " (" + extra + ")");
		// Handled: no completion follows.
		return true;
	}

	private void error(String message) {
		// Stopping first means the Stopped state broadcast goes out before the error broadcast.
		stop();
		Intent outIntent = new Intent(broadcast_error);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_error_message, message);
		sendBroadcast(outIntent);
	}

	private void setState(PlaybackState state) {
		this.state = state;
		Intent outIntent = new Intent(broadcast_state_changed);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(extra_state, state.name());
		// Player type is always 0 from this service.
		outIntent.putExtra(extra_player_type, 0);
		sendBroadcast(outIntent);
	}
}
