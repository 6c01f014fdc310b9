/*
 * Shows a fixed set of audio tracks as a list and drives playback of it through a bound
 * AudioService, keeping the play, pause, seek bar, shuffle and repeat controls in step with that
 * service. Its playlist comes one of three ways: built at once from resource arrays, loaded from a
 * saved JSON file, or expanded by the Audio64953_PlaylistManager service. Loaded and expanded
 * playlists arrive later through PlaylistManagerReceiver broadcasts. Shuffle and repeat modes are
 * stored by enum name in the shared preferences file "com.elnetro.iraki.AudioActivity", and the
 * list scroll position is stored in the activity's own preferences. onStart binds the service and
 * registers the receivers, and onStop unbinds and unregisters them, so callbacks only reach the
 * activity between those two calls. Per-row context menus set ringtones, share, show track info
 * and manage cached downloads.
 */
package com.elnetro.iraki;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio64953 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * One static helper shared by every instance; onCreate asks it for the "classic" style when
	 * setting up the action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and shown again in
	 * onCreate, so the title survives a rotation before the service reconnects.
	 */
	String statusText;
	Playlist playlist;
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	CacheStore expandPlaylistTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	/**
	 * onCreate clears this flag. updatePlaylistAdapter consumes it, and only once audioService is
	 * non-null, possibly starting track 0.
	 */
	boolean pendingSync;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	AudioService audioService;
	/**
	 * List view state taken from the bundle or from onSaveInstanceState. onResume applies it once
	 * and then nulls it, so it is never applied twice.
	 */
	private Parcelable savedListState;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner that came before the refresh menu item
	 * existed. onCreateOptionsMenu replays the request, and the flag is saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressPending;
	boolean serviceStarted;
	/**
	 * True while the track info dialog is on screen. Together with trackInfoItem it decides in
	 * onCreate whether a dialog is being restored.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info scroll view. onSaveInstanceState copies it from the view
	 * only while the dialog is showing, and onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings filled into dialog 2. When a value is null or empty, onPrepareDialog
	 * hides its text, its heading and its separator line.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is loading. It is saved as "GettingTrackInfo" only when
	 * non-null, so a restored non-null value reopens the loading path.
	 */
	AudioItem trackInfoItem;
	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheCleanupTask backgroundTask;
	boolean showTimeOnNextBlink = false;
	/**
	 * Track info task started by the latest showing of dialog 3. onDestroy cancels it so it cannot
	 * finish after the activity is gone.
	 */
	LoadTrackInfoTask loadTrackInfoTask;
	/**
	 * Package-private hooks; each one resets a single piece of track info or cache-service state.
	 */
	void clearTrackInfoTask() { loadTrackInfoTask = null; }
	void finishTrackInfoRequest() { trackInfoItem = null; }
	void prepareTrackInfo() { trackInfoScrollY = 0; }
	void onCacheServiceDisconnected() { audioCacheService = null; }
	/**
	 * -1 means the theme has not been read yet. onCreate then fills it from
	 * ActivityHelper.getThemeId, and it is passed on to the action bar and app title helpers.
	 */
	int themeIndex = -1;
	/**
	 * Added to adapter row positions to get playlist indexes in item clicks and context menus.
	 * With 0, row 3 maps to track 3.
	 */
	private int listOffset;
	/**
	 * Main-thread handler; onPrepareDialog posts fallback runnables here instead of running them
	 * while the dialog is being prepared.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

    /**
     * Whether the tracks must be expanded by the playlist manager rather than built directly. It
     * is computed in onCreate or restored from "PlaylistIsExpandable", and it gates loading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

	/**
	 * Maps a RingtoneManager type to the label used in toast messages. Any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException, so callers pass only those
	 * three.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Each of these flags starts true. It guards both the adding of its item in
	 * onCreateContextMenu and the action in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationSoundMenuEnabled = true;

	private boolean alarmSoundMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item gets a ShareActionProvider or is
	 * removed from the menu.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Title "Song", language "ar", no subject, medium "mp3" gives "Song (ar, mp3)". With no extras
	 * the text is just "Song". An empty title falls back to the location when that is non-empty. A
	 * non-empty result is passed through listening_to; an empty one stays empty for the caller's
	 * fallback.
	 */
	private String buildListeningToText(AudioItem audioItem) {
		String listeningTo = "";

		if (audioItem != null) {
			String trackTitle = audioItem.getTitle();
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String language = audioItem.getLanguage();
				String subject = audioItem.getSubject();
				String medium = audioItem.getMedium();

				boolean hasLanguage = (language != null) && (language.length() > 0);
				boolean hasSubject = (subject != null) && (subject.length() > 0);
				boolean hasMedium = (medium != null) && (medium.length() > 0);

				// Extras are joined with ", " in the fixed order language, subject, medium,
				// skipping empty ones. For example, no language, subject "news" and medium "mp3"
				// give "Song (news, mp3)".
				if (hasLanguage || hasSubject || hasMedium) {
					listeningTo = trackTitle + " (";
					if (hasLanguage) {
						listeningTo += language;
						if (hasSubject) {
							listeningTo += ", " + subject;
						}
						if (hasMedium) {
							listeningTo += ", " + medium;
						}
					} else if (hasSubject) {
						listeningTo += subject;
						if (hasMedium) {
							listeningTo += ", " + medium;
						}
					} else if (hasMedium) {
						listeningTo += medium;
					}
					listeningTo += ")";
				} else {
					listeningTo = trackTitle;
				}

				// When the item shares its location, the location is appended after a space.
				if (audioItem.sharesLocation()) {
					if (listeningTo.length() > 0) {
						listeningTo += ' ';
					}
					listeningTo += audioItem.getLocation();
				}
			} else {
				// Without a title, sharesLocation() is not consulted: a non-empty location is used
				// on its own.
				if ((audioItem.getLocation() != null) && (audioItem.getLocation().length() > 0)) {
					listeningTo = audioItem.getLocation();
				}
			}
		}

		if (listeningTo.length() > 0) {
			listeningTo = getString(R.string.listening_to, listeningTo);
		}

		return listeningTo;
	}

	/**
	 * Checks run in order: external storage must be mounted, the playlist must exist, the offset
	 * must be valid, the item must not be a live stream, and a ringtone needs telephony. The first
	 * failing check shows a long toast and stops. Otherwise SetRingtoneService is started with the
	 * item, the playlist's audio folder and the type, and its outcome comes back as the
	 * RINGTONE_SET or ERROR broadcasts registered in onStart.
	 */
	private void setRingtone(int offset, int type) {

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {

				AudioItem audioItem = null;

				// An invalid offset leaves audioItem null, which leads to the
				// could-not-get-selected-item toast below.
				if (playlist.isValidIndex(offset)) {
					audioItem = playlist.getItem(offset);
				}

				if (audioItem != null) {
					if (audioItem.getSourceType().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
									getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The AudioItem goes in as a Parcelable extra, so the service receives its
						// own instance rather than this playlist's object.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elnetro.iraki.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.elnetro.iraki.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
						intent.putExtra("com.elnetro.iraki.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Both connections hold this activity. playbackConnection is what onStart and playTrack bind
	 * and what onStop unbinds.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	private ServiceConnection playbackConnection = new PlaybackServiceConnection(this);
	/**
	 * serviceConnected and connectingService together prevent a second bind. onStart binds only
	 * when both are false, and onStop unbinds when either is true and then clears both.
	 */
	boolean serviceConnected = false;
	private boolean connectingService = false;
	/**
	 * When this is non-null, downloads, deletes, cancels and progress resets go straight to the
	 * cache service. Otherwise most of those actions start AudioCacheService with an intent
	 * instead.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Asks the playlist manager to load "Audio64953_playlist.json" with the given maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the
	 * receiver calls expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistManagerIntent = new Intent("com.elnetro.iraki.Audio64953.PlaylistManager.action.LOAD", null, this, 
				Audio64953_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", "Audio64953_playlist.json");
		playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistManagerIntent);
	}

	/**
	 * The first call creates the PlaylistAdapter; later calls swap the current playlist into the
	 * existing adapter. A null listView makes the whole method do nothing, including the scroll
	 * restore and the pending auto-play check.
	 */
	void updatePlaylistAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio64953));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore the list view scroll position
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				// Values are written by savePlaylistState. With none stored, both default to 0 and
				// the list opens at its top.
				int listIndex = sharedPrefs.getInt("listIndex", 0);
				int listTop = sharedPrefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// pendingSync is cleared only once the service is bound, so a call made before binding
			// leaves it set for the next call. Track 0 starts when shouldAutoPlay() holds, or when
			// shouldAutoPlayNewPlaylist() holds and the service plays another list.
			if (pendingSync && (playlist != null)) {
				if (audioService != null) {
					boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.shouldAutoPlay() ||
							((audioService.shouldAutoPlayNewPlaylist()) && !ours)) {
						playTrack(0);
					}
					pendingSync = false;
				}
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to this activity's playlist and to the service's playlist, shuffling on
	 * SHUFFLE. It then updates the indicator, stores the mode name under "PLAYLIST_MODE" and
	 * toasts the message if there is one. Menu callers pass null, so they change the mode
	 * silently.
	 */
	private void setPlaylistMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle(); // We start with a newly shuffled list
			}
		}

		Playlist audioServicePlaylist = null;

		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				// Check whether the two playlists are really the same
				boolean same = false;
				if (playlist != null) {
					// If hasSameOrder(playlist) holds, the service list keeps the order shuffled
					// above and is not shuffled again.
					if (audioServicePlaylist.hasSameOrder(playlist)) {
						same = true;
					}
				}
				if (!same) {
					audioServicePlaylist.shuffle(); // We start with a newly shuffled list
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored by enum name; getPlaylistMode reads it back with valueOf, so a stored name that
		// no longer matches a PlayOrder constant makes that read throw.
		SharedPreferences sharedPrefs = getSharedPreferences("com.elnetro.iraki.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getPlaylistMode call sees the new
				// value.
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Any mode outside the three known ones shows the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the playlist when each exists, updates the indicator,
	 * stores the name under "REPEAT_MODE" and toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences sharedPrefs = getSharedPreferences("com.elnetro.iraki.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

    /**
     * One Toast is created lazily and reused, so each new shuffle or repeat message replaces the
     * text of the same toast.
     */
    private Toast toast = null;

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service is on this activity's
	 * playlist; otherwise the play button shows, so exactly one of the two is visible. Both
	 * buttons are looked up on first use.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Dispatches on view id. Play and pause go to the service. Prev and next either go to the
	 * service or just move the local cursor. The two indicator boxes toggle shuffle and cycle
	 * repeat. A null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		int viewId;
		if (view != null) {
			viewId = view.getId();
		} else {
			return;
		}
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play moves the service onto this playlist even when it was playing another one,
				// starting at the playlist's current index, or 0 when there is no playlist, with
				// player type 0.
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playbackIntent.putExtra("com.elnetro.iraki.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				playbackIntent.putExtra("com.elnetro.iraki.extra.PLAYER_TYPE", 0);
				startService(playbackIntent);
			}
		} else {
			if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else {
				if (viewId == R.id.stop) {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				} else {
					if (viewId == R.id.prev) {
						// isPlayingPlaylist() is true only when audioService is non-null, so the
						// service calls in this branch are guarded.
						if (isPlayingPlaylist()) {
							startService(new Intent(audioService.getPreviousAction(), null,
									this, audioService.getClass()));
						} else {
							// When the service is not on this playlist, only the highlighted
							// position moves, and the adapter is refreshed to show it; nothing
							// starts playing.
							if (playlist != null) {
								playlist.moveToPrevious();
								BaseAdapter adapter = (BaseAdapter)getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(Audio64953.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (viewId == R.id.next) {
							if (isPlayingPlaylist()) {
								startService(new Intent(audioService.getNextAction(), null,
										this, audioService.getClass()));
							} else {
								if (playlist != null) {
									playlist.moveToNext(AdvanceMode.MANUAL);
									BaseAdapter adapter = (BaseAdapter)getListAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(Audio64953.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (viewId == R.id.indicator_shuffle_box) {
								if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
									setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								} else {
									setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								}
							} else {
								// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
								// with a toast at each step.
								if (viewId == R.id.indicator_repeat_box) {
									RepeatMode mode = getRepeatMode();
									switch (mode) {
									case OFF:
										setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
										break;
									case ONE_TRACK:
										setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
										break;
									case ALL_TRACKS:
										setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
										break;
									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds an ACTION_SEND text/plain intent. When audioService.hasTrack() holds, the service
	 * title is used unless it is empty or the no_track placeholder. Otherwise the playlist's item
	 * is used when getCurrentIndex() is not -1. An empty result falls back to the
	 * ActivityHelper.getAppTitle text.
	 */
	private Intent createShareIntent() {
		String listeningTo = "";

		if ((audioService != null) && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();

			if ((trackTitle != null) && (trackTitle.length() > 0) &&
					(!trackTitle.equals(getString(R.string.no_track)))) {
				listeningTo = trackTitle;
				listeningTo = getString(R.string.listening_to, listeningTo);
			} else {
				listeningTo = "";
			}
			// The location is appended even when the title was empty or the no_track text. In that
			// case the result is the bare location, which is non-empty and so skips the app-title
			// fallback below.
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.sharesLocation()) {
					if (listeningTo.length() > 0) {
						listeningTo += ' ';
					}
					listeningTo += audioItem.getLocation();
				}
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

				AudioItem audioItem = playlist.getCurrentItem();
				listeningTo = buildListeningToText(audioItem);
			}
		}
		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

		return shareIntent;
	}

	/**
	 * With the refresh item present, a spinner replaces its icon. Before the menu exists, the
	 * request is only remembered for onCreateOptionsMenu.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Clears both the spinner and any remembered request. It is called when expansion finishes or
	 * fails, and in onStop.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
        // The helper runs before the superclass, which may finish the activity.
        LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean selected = true;
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			selected = super.onContextItemSelected(menuItem);
		} else {
			int position = itemId + listOffset;


			switch (menuItem.getGroupId()) {
			// Ringtone
			case 1:
				if (ringtoneMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				// Notification sound
			case 2:
				if (notificationSoundMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				// Alarm sound
			case 3:
				if (alarmSoundMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
				// Share
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						// Shares the text for the chosen row, not the one playing. An empty result
						// falls back to the ActivityHelper.getAppTitle(this, themeIndex) text.
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String listeningTo = buildListeningToText(selectedItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				// Track info
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
				// Play on prefetch complete
			case 11:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
					// Download requests go out only for items where isRemote() holds and
					// isLiveStream() does not. The cache service is called directly when bound;
					// otherwise a DOWNLOAD intent starts it. Case 11 sets AUTOPLAY true, case 12
					// false.
					if ((listItem != null) && (listItem.isRemote()) &&
							(listItem.getSourceType().isLiveStream() == false)) {
						if (audioCacheService != null) {
							// The bound service gets the location with false and true; the intent
							// path instead sends FROM_URI with AUTOPLAY true.
							audioCacheService.download(listItem.getLocation(), false, true);
						} else {
							Intent intent = new Intent("com.elnetro.iraki.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elnetro.iraki.extra.FROM_URI", listItem.getLocation());
							intent.putExtra("com.elnetro.iraki.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
				// Download only
			case 12:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
					if ((listItem != null) && (listItem.isRemote()) &&
							(listItem.getSourceType().isLiveStream() == false)) {
						if (audioCacheService != null) {
							audioCacheService.download(listItem.getLocation(), false, false);
						} else {
							Intent intent = new Intent("com.elnetro.iraki.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elnetro.iraki.extra.FROM_URI", listItem.getLocation());
							intent.putExtra("com.elnetro.iraki.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// A cancel happens only when the cache service is bound; unlike download and delete,
			// no intent is sent when it is not.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.getLocation());
					}
				}
				break;
				// Play at selected track
			case 14:
				// Groups 14 and 15 both start playback at the chosen track through playTrack.
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
				// Pause
			case 16:
				if (audioService != null) {
					// Pause and stop apply only when the service plays this playlist and
					// playlist.isCurrentIndex() holds for the row. applyPlaylist() and
					// setStopAfterTrack(false) run before the intent is sent.
					if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(position)))) {
						audioService.applyPlaylist();
						audioService.setStopAfterTrack(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				// Stop
			case 17:
				if (audioService != null) {
					if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(position)))) {
						audioService.applyPlaylist();
						audioService.setStopAfterTrack(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Resets a track's saved progress to 0. For the row the service is playing in this
			// playlist, the service's saved position is also cleared, and the cache progress only
			// when bound. For any other row, the reset happens only through a bound cache service.
			// The list is redrawn whenever something was reset.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean listRefreshRequired = false;

					if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
							(playlist.isCurrentIndex(position)))) {
						audioService.applyPlaylist();
						audioService.setStopAfterTrack(false);
						audioService.setSavedPosition(0);
						listRefreshRequired = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getLocation(position), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getLocation(position), 0);
						listRefreshRequired = true;
					}

					if (listRefreshRequired) {
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
				// Delete
			case 19:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
					if (listItem != null) {
						if (audioCacheService != null) {
							// Delete goes to the bound cache service when there is one; otherwise
							// a DELETE intent starts the service with the track's location.
							audioCacheService.deleteItem(listItem.getLocation());
						} else {
							Intent intent = new Intent("com.elnetro.iraki.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elnetro.iraki.extra.FROM_URI", listItem.getLocation());
							startService(intent);
						}
					}
				}
				break;
			default:
				selected = super.onContextItemSelected(menuItem);
				break;
			}
		}
		return selected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			// The music controls live in a ViewStub and are inflated here. If inflate returns
			// null, the stub is hidden.
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedStub = musicControls.inflate();
			if (inflatedStub == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				// Set the color of the track title
				TextView trackTitle = (TextView)inflatedStub.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// parseColor throws IllegalArgumentException on a malformed string; it is
					// caught so the title simply keeps its layout colour.
					try {
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ibe) {}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		View indicatorView = findViewById(R.id.indicator_shuffle_box);
		if (indicatorView != null) {
			indicatorView.setOnClickListener(this);
		}
		indicatorView = findViewById(R.id.indicator_repeat_box);
		if (indicatorView != null) {
			indicatorView.setOnClickListener(this);
		}

		// Keeps a theme index already set; it is read from ActivityHelper only while still -1.
		if (themeIndex == -1) {
			themeIndex = ActivityHelper.getThemeId(this);
		}

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActivityHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "classic"));
        	ActivityHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        // Long presses on list rows now reach onCreateContextMenu.
        registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio64953_background_image);
		}
		View frostedView = findViewById(R.id.background_frosting);
		if (frostedView != null) {
			frostedView.setBackgroundColor(0x7f333333);
		}

		// True when a track info dialog was open or loading. In that case the saved playlist is
		// loaded with maxAge 0 instead of one day.
		boolean showTrackInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfoDialog = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Shows the restored title straight away, before the service reconnects and sends
				// fresh text.
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        pendingSync = false;
        // If Audio64953_PlaylistManager.isLoadingOrExpanding(this) holds, no request is made here
        // and the playlist arrives by broadcast. The expandable flag is recomputed only on a fresh
        // start, since a restore already read it from the bundle.
        if (Audio64953_PlaylistManager.isLoadingOrExpanding(this)) {
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(Audio64953.this, 
            			R.array.Audio64953_track_types,
            			R.array.Audio64953_track_files);
            	needRefreshAction = playlistExpandable;
            }

            if (Audio64953_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        } else {
			playlistExpandable = Playlist.isExpandable(Audio64953.this, 
	 				R.array.Audio64953_track_types,
					R.array.Audio64953_track_files);
			if (playlistExpandable) {
				// Load the saved expanded playlist
				needRefreshAction = true;
				long maxAge = 0;
				if (!showingTrackInfo && !showTrackInfoDialog) {
					// 1000 × 60 × 60 × 24 = 86,400,000 ms.
					maxAge = 1000 * 60 * 60 * 24; // One day
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built from the four resource arrays, with play
				// order and repeat mode taken from preferences. No broadcast follows, so the
				// adapter and both indicators are updated here.
				playlist = new PlaylistExpander(this)
				.setId("Audio64953/playlist_475979_503402_64953")
				.setTracks(Audio64953.this, 
						R.array.Audio64953_track_files, 
						R.array.Audio64953_track_titles, 
						R.array.Audio64953_track_descriptions, 
		 				R.array.Audio64953_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setClassName(this.getClass().getName()).build();
				updatePlaylistAdapter(listView);
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		WindowHelper.setup(this);

		// Stores the display rotation seen at creation in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		android.widget.AdapterView.AdapterContextMenuInfo menuAdapterInfo =
				(android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
		int selected = menuAdapterInfo.position + listOffset;
		boolean createContext = false;
		if (playlist != null) {
			if (playlist.isValidIndex(selected)) {
				createContext = true;
			}
		}
		if (createContext) {
			AudioItem item = playlist.getItem(selected);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, menuAdapterInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isTelephonyAvailable()) {
				menu.add(1, menuAdapterInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundMenuEnabled) {
				menu.add(2, menuAdapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundMenuEnabled) {
				menu.add(3, menuAdapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, menuAdapterInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = 
				new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new ClickFlagListener2(this))
				.setOnCancelListener(new CancelFlagListener2(this))
				.create();
		break;
		case 3:
		{
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setOnCancelListener(new CancelTaskListener2(this));
			dialog = loadingDialog;
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			// With the share action disabled, the item is removed rather than left without a
			// provider.
			menu.removeItem(R.id.share);
		}


		menuInflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
		super.onDestroy();

		if (loadTrackInfoTask != null) {
			loadTrackInfoTask.cancel(true);
			loadTrackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	@Override
	protected void onListItemClick (ListView list, View view, int position, long id) {
		// Converts the row to a playlist index; a negative result is ignored and nothing plays.
		int trackIndex = position + listOffset;

		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.stop:
		{
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
		}
		break;
		case R.id.refresh:
		{
			// The scroll position and player state are saved before expansion replaces the list,
			// so updatePlaylistAdapter can restore them afterwards.
			savePlaylistState();
			expandPlaylist();
			handled = true;
		}
		break;
		case R.id.share:
		{
			startActivity(createShareIntent());
			handled = true;
		}
		break;
		case R.id.shuffle_mode_on:
		{
			// Shuffle items leave handled false, so ActivityHelper.onOptionsItemSelected and the
			// superclass still see the selection.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			handled = false;
		}
		break;
		case R.id.shuffle_mode_off:
		{
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			handled = false;
		}
		break;
		case R.id.repeat_mode_off:
		{
			// Without a playlist the repeat items are not handled here and fall through to
			// ActivityHelper and the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
		}
		break;
		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
		}
		break;
		case R.id.repeat_mode_all:
		{
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
		}
		break;

		case R.id.goto_current_track:
		{
			// This item always shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		break;

		}

		if (!handled) {
			handled = ActivityHelper.onOptionsItemSelected(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
        LifecycleHelper.onPause(this);
		super.onPause();
		// The scroll position, player state and current index are saved on every pause, so
		// onCreate and updatePlaylistAdapter can restore them later.
		savePlaylistState();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// The dialog is filled only when showingTrackInfo is set and its view exists;
			// otherwise it keeps whatever the view held before.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank line.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						trackInfoTitleView.setText(trackInfoTitle);
					} else {
						trackInfoTitleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						ScrollView contentScrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (contentScrollView != null) {
							// ScrollToRunnable2 is posted to the scroll view rather than run now,
							// so it runs on a later pass of the UI thread, after this change to
							// the description.
							contentScrollView.post(new ScrollToRunnable2(this, contentScrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Each showing of dialog 3 starts a new task and stores it in loadTrackInfoTask,
				// which onDestroy cancels. Items where isLiveStream() holds go to the remote task.
				// The rest are read from assets when isAsset() holds, otherwise from the local
				// file.
				if (item.getSourceType().isLiveStream()) {
					ListenerMetadataCallback listenerCallback = new ListenerMetadataCallback(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listenerCallback);
					loadTrackInfoTask = task;
					task.execute(item.getLocation());
				} else {
					MetadataCallback2 fileCallback = new MetadataCallback2(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(fileCallback);
						loadTrackInfoTask = task;
						try {
							String fileName = item.getLocation();
							// After a rotation an expandable playlist may not be back yet; its folder
							// is this screen's.
							String subfolder = (playlist != null) ? playlist.getAudioFolder()
									: Playlist.getAudioFolder("Audio64953/playlist_475979_503402_64953");
							if ((subfolder != null) && (!"".equals(subfolder))) {
								fileName = subfolder + '/' + fileName;
							}
							AssetFileDescriptor assetFD = getAssets().openFd(fileName);
							task.execute(assetFD);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							loadTrackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable2(this, item));
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(fileCallback);
						loadTrackInfoTask = task;
						task.execute(item.getLocation());
					}
				}
			} else {
				// Without an item there is nothing to load, so UnableToGetInfoRunnable2 is posted
				// instead.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable2(this));
				}
			}

			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int id = R.id.shuffle_mode_on;
				PlayOrder mode = getPlaylistMode();
				// Only SEQUENTIAL checks shuffle-off; any other order checks shuffle-on.
				if (mode == PlayOrder.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem modeMenuItem = shuffleModeMenu.findItem(id);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem modeMenuItem = repeatModeMenu.findItem(id);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio64953_PlaylistManager.readStatus(Audio64953.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24; // One day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is kept until onResume applies it.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
        LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Sets the flag that onPause clears before returning the superclass result.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View contentScrollView = trackInfoView.findViewById(R.id.scrollview);
				if (contentScrollView != null) {
					trackInfoScrollY = contentScrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Each refreshSeekBar call looks the seek bar up again, and onStop nulls it; the receiver
	 * reads it directly.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * seekTicker is posted one second ahead by refreshSeekBar while the service plays.
	 * progressTimer runs BlinkRunnable2; the receivers start it on Paused, and the Preparing,
	 * Stopped and Playing states stop it.
	 */
	Runnable seekTicker = new ProgressUpdater2(this);

	ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnable2(this));

	/**
	 * The current-time view is looked up on first use and then cached.
	 */
	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so the text is still saved
	 * and restored.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Registers a playlist built with only the id, modes and class name as the manager's current
	 * playlist. It then sends the four resource ids with SAVE_AFTER_EXPANDING and shows the
	 * spinner; the result arrives as PLAYLIST_EXPANDED. If the builder returns null, a toast
	 * appears and the adapter is refreshed with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.elnetro.iraki.Audio64953.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio64953_PlaylistManager.class);
		Playlist expanded = new PlaylistExpander(this).setId("Audio64953/playlist_475979_503402_64953")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setClassName(this.getClass().getName()).build();
		if (expanded != null) {
			Audio64953_PlaylistManager.setCurrentPlaylist(expanded);
				
			playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio64953_track_files);
			playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio64953_track_titles);
			playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio64953_track_descriptions);
			playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio64953_track_types);
			playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", "Audio64953_playlist.json");
			playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(playlistManagerIntent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updatePlaylistAdapter(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		// The stored name wins, defaulting to OFF. The playlist, service and OFF fallbacks are
		// reached only when getSharedPreferences returns null.
		RepeatMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.elnetro.iraki.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			mode = RepeatMode.valueOf(sharedPrefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	final PlayOrder getPlaylistMode() {
		// Same lookup as getRepeatMode, but for the play order, defaulting to SEQUENTIAL.
		PlayOrder mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.elnetro.iraki.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			mode = PlayOrder.valueOf(sharedPrefs.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState() {
		// Save the list view state
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();

		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				// Player state and current index are written only when a playlist exists; the
				// scroll values are always written.
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		// True only when the service is set, a playlist exists, and the two playlists match under
		// isSamePlaylist.
		boolean playingPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return playingPlaylist;
	}

	/**
	 * Hands a new playlist to the service while keeping the playing position. Nothing happens
	 * unless the service is bound and playlist is non-null. Unless oldList.isSameAs(this.playlist)
	 * holds, the method continues only when oldList.isSamePlaylist(playlist) holds; otherwise it
	 * returns and the service keeps its old list.
	 */
	private void applyPlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				// Runs once before the isSameAs and isSamePlaylist comparisons that follow.
				Playlist.prepareComparison();
				if (!oldList.isSameAs(this.playlist)) {
					if (!oldList.isSamePlaylist(playlist)) {
						return;
					}
					int currentTrackIndex = oldList.getCurrentIndex();
					// The old index is used only if it is not -1 and its item still matches
					// audioService.getCurrentItem() under AudioItem.isSame. Otherwise the item is
					// looked up in the new list, first as an item, then by its location. The result
					// is -1 when neither lookup finds it.
					if ((currentTrackIndex == -1) ||
							!AudioItem.isSame(oldList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentTrackIndex = playlist.indexOf(currentAudioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = playlist.indexOfLocation(currentAudioItem.getLocation());
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// The index is applied only when playlist.isValidIndex() accepts it, so a -1
					// from the lookups leaves the new list's own position untouched.
					if (playlist.isValidIndex(currentTrackIndex)) {
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The service's playback state is copied onto the new list whenever the service
				// already had a list, even when the index was left unchanged.
				playlist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
		}
	}

	// Whether the cache service holds a downloaded copy of the given track
	boolean isTrackCached(String uri) {
		// False without a bound cache service or for a null or empty uri; otherwise it checks
		// whether the file at the cache path exists.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(audioCacheService.getPath(uri)).exists();
	}

	private boolean isTelephonyAvailable() {
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE marks a device
		// without a phone.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean isTelephonyAvailable = telMgr == null ||
				telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isTelephonyAvailable;
	}

	/**
	 * The bar is enabled only while the service plays this playlist. A -1 from getPosition() or
	 * getDuration() shows as 0:00. seekTicker is scheduled one second later only when isPlaying()
	 * holds. The listener is replaced on every call.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is pulled from the service only when trackTitleView is null, which
					// happens after playTrack or onStop cleared it.
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(TimeFormatter.format(dur));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		// Registers the current playlist with the manager first, then sends SAVE for the same file
		// that loadPlaylist reads.
		Intent playlistManagerIntent = new Intent("com.elnetro.iraki.Audio64953.PlaylistManager.action.SAVE", null, 
				this, Audio64953_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", "Audio64953_playlist.json");
		Audio64953_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private void playTrack(int newPosition) {
		// newPosition serves as both the playlist index and the adapter position. The service is
		// moved onto this playlist and told to play that index. If it is not yet bound, the same
		// play intent is used to bind; otherwise the seek bar is refreshed right away.
		if (playlist != null) {
			playlist.setCurrentIndex(newPosition);
		}
		AudioItem selectedItem = (AudioItem)getListAdapter().getItem(newPosition);
		if ((selectedItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setStopAfterTrack(false);
			Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playbackIntent.putExtra("com.elnetro.iraki.extra.TRACK_INDEX",
					newPosition);
			startService(playbackIntent);
			// Clearing the cached view makes the next refreshSeekBar fetch the new track's title
			// from the service.
			trackTitleView = null;
			if (!serviceConnected) {
				connectingService = true;
				bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActivityHelper.updateActionBar(getSupportActionBar(), themeIndex);
		streamType = PodcastPreferences.getStreamType(this);
		if (!serviceConnected && !connectingService) {
			connectingService = true;
			Intent iService = new Intent("com.elnetro.iraki.audio.action.START", null, this, AudioService.class);
			iService.putExtra("com.elnetro.iraki.extra.PLAYER_TYPE", 0);
			bindService(iService, playbackConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.elnetro.iraki.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.elnetro.iraki.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.elnetro.iraki.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.elnetro.iraki.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.elnetro.iraki.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.elnetro.iraki.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.elnetro.iraki.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = 
					new IntentFilter("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when it is expandable and isSavingOrExpanding(this)
		// does not hold.
		if (playlistExpandable) {
			if (!Audio64953_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		// A connected or still pending bind is undone. Both flags are reset so the next onStart
		// binds again.
		if (serviceConnected || connectingService) {
			unbindService(playbackConnection);
			serviceConnected = false;
			connectingService = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so the next start looks them up again in the current layout.
		trackTitleView = null;
		seekBar = null; 

		hideProgressIndicator();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio64953 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Keeps the player controls in step with the audio service broadcasts
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio64953 activity;

		public AudioServiceReceiver(Audio64953 currentActivity) {
			activity = currentActivity;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is on this activity's playlist.
			if (activity.isPlayingPlaylist()) {
				if ("com.elnetro.iraki.broadcast.STATE_CHANGED".equals(action)) {
					String playbackState = intent.getStringExtra("com.elnetro.iraki.extra.STATE");
					switch (PlaybackState.valueOf(playbackState)) {
					// Preparing shows the pause button, stops the blink timer and resets the
					// progress display to 0:00 before playback starts.
					case Preparing:
						if (activity.audioService != null) {
							String trackTitle = activity.audioService.getNowPlayingText();
							activity.setTrackTitle(trackTitle);
						}
						activity.updatePlayPauseButtons(true);
						if ((activity.progressTimer != null) && (activity.currentTimeView != null)) {
							activity.progressTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if ((activity.progressTimer != null) && (activity.currentTimeView != null)) {
							activity.progressTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopped clears the title, unless it already shows the no_track text.
						if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.refreshSeekBar();
						activity.updatePlayPauseButtons(true);
						if ((activity.progressTimer != null) && (activity.currentTimeView != null)) {
							activity.progressTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.progressTimer != null) {
							activity.progressTimer.start();
						}
						break;
					default:
						break;
					}
					// The list is redrawn after every state change so row markers follow playback.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.elnetro.iraki.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int position = 0;
						// A broadcast without the extra moves the bar to 0.
						position = intent.getIntExtra("com.elnetro.iraki.extra.SEEK_POSITION", position);
						activity.seekBar.setProgress(position);
						activity.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.elnetro.iraki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.elnetro.iraki.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Non-empty text arriving while the
					// service is stopped is blanked, unless the current title is the no_track
					// text, in which case the new text is shown.
					if ((trackTitle != null) && (trackTitle.length() != 0)) {
						if ((activity.audioService != null) && 
								(activity.audioService.getState() == PlaybackState.Stopped)) {
							if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
								trackTitle = "";
							}
						}
					} else {
						trackTitle = activity.getString(R.string.no_track);
					}
					activity.setTrackTitle(trackTitle);
				} else if ("com.elnetro.iraki.broadcast.ERROR".equals(action)) {
					String statusMessage = intent.getStringExtra("com.elnetro.iraki.extra.ERROR_MESSAGE");
					// A non-null error message replaces the title; a null one leaves the title
					// unchanged.
					if (statusMessage != null) {					
						activity.setTrackTitle(statusMessage);
					}
				}
			}
		}
	}

	// Picks up playlists loaded or expanded by the playlist manager
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio64953 activity;

		public PlaylistManagerReceiver(Audio64953 currentActivity) {
			activity = currentActivity;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, so it compares the service's list
				// with the old playlist. It is true when the service has no list or was playing
				// that old playlist.
				boolean playingSelected = activity.audioService != null &&
						((activity.audioService.getPlaylist() == null) ||
						(activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

				RepeatMode currentRepeatMode = activity.getRepeatMode();
				PlayOrder currentPlayOrder = activity.getPlaylistMode();
				Playlist loadedPlaylist = Audio64953_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The stored repeat and play order are applied to the loaded list, so the
					// preferences override whatever was saved in the file.
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(currentRepeatMode);
					activity.playlist.setPlayOrder(currentPlayOrder);

					activity.applyPlaylist(activity.playlist);
					activity.updatePlaylistAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					// The loaded playlist is saved straight back through the manager.
					activity.savePlaylist();
					if (playingSelected) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.applyPlaylist();
					}
					activity.refreshSeekBar();
					// A paused service on this playlist restarts the blink timer, as the Paused
					// broadcast would.
					if ((activity.audioService != null) &&
							(activity.isPlayingPlaylist()) &&
							(activity.audioService.getState() == PlaybackState.Paused)) {
						if (activity.progressTimer != null) {
							activity.progressTimer.start();
						}
					}
				}
			} else if ("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is expanded from resources instead.
				activity.expandPlaylist();
			} else if ("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSelected = activity.audioService != null &&
						((activity.audioService.getPlaylist() == null) ||
						(activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

				RepeatMode currentRepeatMode = activity.getRepeatMode();
				PlayOrder currentPlayOrder = activity.getPlaylistMode();
				Playlist newPlaylist = Audio64953_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(currentRepeatMode);
					activity.playlist.setPlayOrder(currentPlayOrder);

					activity.applyPlaylist(activity.playlist);
					activity.updatePlaylistAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (playingSelected) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.applyPlaylist();
					}
				}
				// The spinner is hidden even when the manager has no playlist to hand over.
				activity.hideProgressIndicator();
			} else if ("com.elnetro.iraki.Audio64953.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.elnetro.iraki.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					// Only ERROR_EXPANDING is acted on, by hiding the spinner; other statuses and
					// a missing status extra are ignored.
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio64953 activity;

		public SetRingtoneReceiver(Audio64953 currentActivity) {
			activity = currentActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
