/*
 * An Android list screen that shows one fixed track playlist and controls its playback through a
 * bound AudioService. onCreate builds the control strip, then either builds the playlist from
 * resource arrays or, for an expandable playlist, asks Audio65141_PlaylistManager to load it. The
 * three receivers registered in onStart feed load results and player state back into the
 * package-visible fields they share with this class. Playback choices go to the service as start
 * intents, and shuffle and repeat are stored in shared preferences and mirrored onto both the
 * screen's and the service's playlist. onStart binds and registers, and onStop reverses those
 * steps.
 */
package com.elnetro.iraki;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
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

public class Audio65141 extends SherlockListActivity implements View.OnClickListener {

  /**
   * The identity given to PlaylistExpander, and the key for finding the asset folder when no
   * playlist is loaded yet.
   */
  private static final String PLAYLIST_ID = "Audio65141/playlist_475979_503402_65141";

  /**
   * Context menu group ids. onContextItemSelected switches on the group, while the item id carries
   * the list position.
   */
  private static final int CONTEXT_MENU_PLAY_SELECTION = 14;
  private static final int CONTEXT_MENU_ENQUEUE_SELECTION = 15;
  private static final int CONTEXT_MENU_PAUSE_AFTER_TRACK = 16;
  private static final int CONTEXT_MENU_STOP_AFTER_TRACK = 17;
  private static final int CONTEXT_MENU_STOP_AFTER_CURRENT = 18;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_SET_RINGTONE = 1;
  private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_CACHE_TRACK = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
  private static final int CONTEXT_MENU_SHARE_MENU_ITEM_ID = 4;

  /**
   * Ids for showDialog; onCreateDialog also handles id 0 through DialogFactory.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Parsed with Color.parseColor in onCreate and used as the track title's text color.
   */
  private static final String END_COLOR = "#bebebe";

  private static ThemeHelper themeProvider = new ThemeHelper();
  /**
   * -1 means not yet resolved; onCreate fills it once from ActivityHelper.getThemeId, and it is
   * later used for the action bar and the share fallback title.
   */
  int themeId = -1;

  /**
   * True when the playlist comes from the playlist manager rather than being built in place. It is
   * saved across recreation and checked in onRestart and onStop.
   */
  private boolean playlistExpandable;
  private boolean configurationChanging;

  /**
   * List scroll state carried from onRestoreInstanceState or onSaveInstanceState to onResume,
   * where it is applied once and cleared.
   */
  private Parcelable listState;

  private View trackInfoView;
  /**
   * The track-info fields survive recreation through onSaveInstanceState and fill the info dialog
   * in onPrepareDialog; trackInfoItem being non-null means a lookup is pending.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  LoadTrackInfoTask trackInfoTask;
  boolean showingTrackInfo;
  /**
   * These hooks let the helper objects that get this activity drop the pending lookup. Once the
   * cache service is dropped, later cache actions fall back to starting it with intents.
   */
  void clearTrackInfoTask() { trackInfoTask = null; }
  void finishTrackInfoRequest() { trackInfoItem = null; }
  void prepareTrackInfo() { trackInfoScrollY = 0; }
  void onCacheServiceDisconnected() { audioCacheService = null; }

  CacheStore pendingPlaylistTask;

  TextView currentTimeView;
  private TextView totalTimeView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;

  /**
   * A blink timer driven by BlinkRunnable; the audio service receiver starts it on pause and stops
   * it on play, prepare and stop.
   */
  ProgressTimer progressIndicator = new ProgressTimer(new BlinkRunnable(this));

  /**
   * updateSeekBar posts it to the seek bar one second ahead while the service is playing.
   */
  Runnable positionUpdater = new ProgressUpdater(this);

  Playlist playlist;
  private MenuItem refreshMenuItem;
  private ImageView backgroundImage;

  /**
   * bindRequested stops onStart from binding a second time while a bind is still pending. onStop
   * unbinds a connected or still pending bind and clears both flags.
   */
  boolean serviceConnected = false;
  private boolean bindRequested = false;

  /**
   * Null until the player connection supplies it and cleared in onDestroy, which is why nearly
   * every use checks it first.
   */
  AudioService audioService;

  /**
   * Overwritten in every onStart from PodcastPreferences.
   */
  private StreamType streamType = StreamType.STREAM;
  /**
   * Each receiver is created and registered in onStart only while its field is null, then
   * unregistered and nulled in onStop, so it is never registered twice.
   */
  private Audio65141$AudioServiceReceiver audioServiceReceiver;

  /**
   * Created once and reused by showToast, so quick mode changes replace the text of one toast
   * instead of queueing several.
   */
  private Toast toast = null;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private CacheCleanupTask loadTask;
  /**
   * Set when the spinner is asked for before the refresh menu item exists; onCreateOptionsMenu
   * then shows it. It is saved across recreation.
   */
  private boolean refreshProgressPending;
  /**
   * Whether the options menu keeps the refresh action; onCreate sets it only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  private Audio65141$SetRingtoneReceiver setRingtoneReceiver;
  private Audio65141$PlaylistManagerReceiver playlistManagerReceiver;
  boolean playerReady;
  boolean showTimeOnNextBlink = false;
  String statusText;
  SeekBar seekBar;
  /**
   * onCreate sets it to false; while true, updateListAdapter may start track 0 once and then
   * clears it.
   */
  boolean pendingInitialSelection;

  private static boolean autoStartEnabled = true;
  
  /**
   * Posts follow-up dialogs from onPrepareDialog when a track-info lookup cannot start.
   */
  private final Handler handler = new Handler();
  
  private int displayRotation = -1;

  /**
   * Added to every list position before it is used as a playlist index. It is never assigned and
   * stays 0, so list and playlist positions match.
   */
  private int indexOffset;

  /**
   * Null while the cache service is not connected; the cache menu actions then start the service
   * with intents instead of calling it.
   */
  AudioCacheService audioCacheService;

  private ServiceConnection playerConnection = new AudioServiceConnection(this);

  private ServiceConnection cacheConnection = new SecondaryServiceConnection(this);

  /**
   * Builds the "listening to" text for one item. Example: title "Song", language "ar", no subject,
   * medium "mp3" gives "Song (ar, mp3)", then " " and the location when the item shares it. With
   * no title, the location alone is used, or "" when there is none. A null item also yields "".
   * A non-empty result is passed through R.string.listening_to; "" stays "" for the caller's
   * fallback.
   */
  private String buildListeningToText(AudioItem item) {
    String listeningTo = "";
    if (item != null) {
      listeningTo = item.getTitle();
      if (listeningTo != null && listeningTo.length() > 0) {
        String lang = item.getLanguage();
        String subject = item.getSubject();
        String medium = item.getMedium();
        boolean hasLang = lang != null && lang.length() > 0;
        boolean hasSubject = subject != null && subject.length() > 0;
        boolean hasMedium = medium != null && medium.length() > 0;
        // The parenthesis lists only the parts present, in the order language, subject, medium.
        // Example: subject "talk" and medium "mp3" with no language give "Song (talk, mp3)".
        if (hasLang || hasSubject || hasMedium) {
          listeningTo = listeningTo + " (";
          if (hasLang) {
            listeningTo = listeningTo + lang;
            if (hasSubject) {
              listeningTo = listeningTo + ", " + subject;
            }
            if (hasMedium) {
              listeningTo = listeningTo + ", " + medium;
            }
          } else if (hasSubject) {
            listeningTo = listeningTo + subject;
            if (hasMedium) {
              listeningTo = listeningTo + ", " + medium;
            }
          } else if (hasMedium) {
            listeningTo = listeningTo + medium;
          }
          listeningTo = listeningTo + ")";
        }
        if (item.sharesLocation()) {
          if (listeningTo.length() > 0) {
            listeningTo += " ";
          }
          listeningTo += item.getLocation();
        }
      } else {
        String location = item.getLocation();
        if (location != null && location.length() > 0) {
          listeningTo = item.getLocation();
        } else {
          listeningTo = "";
        }
      }
    }
    return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
  }

  /**
   * Checks storage, then the playlist, then the item, and reports each failure with a toast. Only
   * mounted storage, a valid index, a non-live item and, for ringtones, a phone-capable device
   * start SetRingtoneService with the item, its folder and the sound type.
   */
  private void setTrackAsSound(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(position)) {
          selectedItem = playlist.getItem(position);
        }
        if (selectedItem != null) {
          // Live streams are refused for all three sound types.
          if (selectedItem.getSourceType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            // Only ringtones need phone service; notification and alarm sounds are allowed on
            // devices without it.
            if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();            
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.elnetro.iraki.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.elnetro.iraki.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
              intent.putExtra("com.elnetro.iraki.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();          
      }
    } else {
      // external storage is not available
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();      
    }
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist, no older than maxAgeMillis. The
   * answer arrives at the playlist manager receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent serviceIntent = new Intent("com.elnetro.iraki.Audio65141.PlaylistManager.action.LOAD", null, this, Audio65141_PlaylistManager.class);
    serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", "Audio65141_playlist.json");
    serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(serviceIntent);
  }

  /**
   * Creates the adapter on first use and otherwise only swaps its playlist. It then restores the
   * scroll position stored by saveListPosition and may start the first track once.
   */
  void updateListAdapter(ListView listView) {
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio65141));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Defaults of 0 and 0 put the list at its top on a first run.
        int index = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }
      if (pendingInitialSelection && playlist != null && audioService != null) {
        boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
        // Plays track 0 when the service always autoplays, or autoplays only new playlists and
        // this one differs from the service's. The flag is cleared either way, so this runs at
        // most once.
        if (audioService.shouldAutoPlay() || (audioService.shouldAutoPlayNewPlaylist() && !playlistsEqual)) {
          playTrack(0);
        }
        pendingInitialSelection = false;
      }
    }
  }

  void updateShuffleIndicator(PlayOrder order) {
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (order) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      case SHUFFLE:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
      }
    }
  }

  /**
   * Changes the order on the screen's playlist, then on the service's, updates the indicator and
   * stores the choice; the message is toasted when non-empty.
   */
  private void setPlaylistMode(PlayOrder mode, String message) {
    if (playlist != null) {
      playlist.setPlayOrder(mode);
      if (mode == PlayOrder.SHUFFLE) {
        // Shuffling happens only when switching to SHUFFLE; switching back to SEQUENTIAL only sets
        // the mode on the playlist.
        playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist = null;  
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.setPlayOrder(mode);
      if (mode == PlayOrder.SHUFFLE) {
        boolean playlistsEqual;
        if (playlist == null) {
          playlistsEqual = false;
        } else {
          // The service's playlist is shuffled separately only when hasSameOrder reports that it
          // differs from the screen's freshly shuffled playlist, and always when the screen has no
          // playlist.
          playlistsEqual = servicePlaylist.hasSameOrder(playlist);
        }
        if (!playlistsEqual) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // Stored under PLAYLIST_MODE, which getPlaylistMode reads before anything else, so the choice
    // outlives the playlist object; commit writes it synchronously.
    SharedPreferences prefs = getSharedPreferences("com.elnetro.iraki.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }    
  }

  void updateRepeatIndicator(RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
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
   * Applies the mode to the service, then to the screen's playlist, updates the indicator and
   * stores it under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.elnetro.iraki.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing and the service holds this playlist; otherwise play shows. For
    // example, another screen's track playing leaves play visible here.
    boolean showPause = playing && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only with a connected cache service and a non-empty location whose cache path exists as a
   * file.
   */
  boolean isTrackCached(String location) {
    return audioCacheService != null && location != null && location.length() > 0
        && new File(audioCacheService.getPath(location)).exists();
  }

  /**
   * Marks the track as current, hands the playlist to the service and starts the service with the
   * track index. If not yet bound, it binds with the same intent.
   */
  void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    
    // Requires the list adapter to be set, since the item is taken from the adapter rather than
    // the playlist.
    AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.applyPlaylist();
      // Clears any stop-after-track request left from earlier so the new track plays on.
      audioService.setStopAfterTrack(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.elnetro.iraki.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);

      // A null view makes updateSeekBar call setTrackTitle with the service's now-playing text
      // again.
      trackTitleView = null; // force update

      // When not bound, bindRequested is raised so that onStart skips its own bind and onStop
      // unbinds this one.
      if (serviceConnected) { // already bound
        updateSeekBar();
      } else {
        bindRequested = true;
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);        
      }
    }
  }

  /**
   * Hands newPlaylist to the service while keeping what the service already knows. A service
   * playlist that is the same playlist but not the same as the screen's passes its current index;
   * a service playlist unrelated to newPlaylist makes the method return untouched. The service's
   * state is copied whenever it has a playlist.
   */
  final void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareComparison();
        if (!servicePlaylist.isSameAs(playlist)) {
          // the service holds a different playlist: leave it alone
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          // The index is recovered when it is -1 or no longer points at the service's current
          // item. Example: index 3 holds another item and the current item is found at 5 in
          // newPlaylist by item or by location, so the index becomes 5; not found gives -1 and the
          // index is left as it was.
          if (currentTrackIndex == -1
              || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrackIndex = newPlaylist.indexOf(currentItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOfLocation(currentItem.getLocation());
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        newPlaylist.setPlayerState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.applyPlaylist();
    }
  }

  private void setTotalTime(String totalTimeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeText);
    }
  }

  /**
   * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any other
   * value; every caller here passes one of the three.
   */
  private String getSoundTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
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
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the title survives recreation and the
   * receivers can compare it with the no-track text.
   */
  final void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Builds the playlist shell and places it in the manager's static slot. It then asks the manager
   * to fill it from the four resource arrays and save it, and shows the spinner that the EXPANDED
   * or ERROR broadcast hides.
   */
  final void expandPlaylist() {
    Intent serviceIntent = new Intent("com.elnetro.iraki.Audio65141.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio65141_PlaylistManager.class);

    // There is no setTracks call here, unlike the non-expandable path in onCreate; the track
    // arrays travel in the intent instead.
    Playlist currentPlaylist = new PlaylistExpander(this)
        .setId(PLAYLIST_ID)
        .setExpandMode(ExpandMode.AUTOMATIC)
        .setPlayOrder(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setClassName(getClass().getName())
        .build();

    if (currentPlaylist != null) {
      Audio65141_PlaylistManager.setLoadedPlaylist(currentPlaylist);

      serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65141_track_files);
      serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio65141_track_titles);
      serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio65141_track_descriptions);
      serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio65141_track_types);
      serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", "Audio65141_playlist.json");
      serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(serviceIntent);
      
      showRefreshProgress();
    } else {
      // A null build keeps the current playlist and only refreshes the list.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateListAdapter(getListView());
    }

  }

  /**
   * Preferences win: an absent key gives OFF, so the fallbacks to the playlist or service run only
   * when getSharedPreferences returns null. An unknown stored name throws from valueOf.
   */
  final RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.elnetro.iraki.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String repeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(repeatModeString);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.getRepeatMode();
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF; // the default when nothing else works
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode under PLAYLIST_MODE: an absent key gives SEQUENTIAL, and an
   * unknown stored name throws.
   */
  final PlayOrder getPlaylistMode() {
    PlayOrder playOrder = null;
    SharedPreferences prefs = getSharedPreferences("com.elnetro.iraki.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String mode = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
      playOrder = PlayOrder.valueOf(mode);
    }
    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.getPlayOrder();
      } else if (audioService != null) {
        playOrder = audioService.getPlayOrder();
      } else {
        playOrder = PlayOrder.SEQUENTIAL; // the default when nothing else works
      }
    }
    return playOrder;
  }

  /**
   * Stores the first visible row and its pixel offset, which updateListAdapter passes to
   * setSelectionFromTop. Example: row 7 scrolled 12 px up stores index 7 and top -12.
   */
  private void saveListPosition() {
    int index = getListView().getFirstVisiblePosition();
    View view = getListView().getChildAt(0);
    int top = view == null ? 0 : view.getTop();
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        // The playlist's player state and current index are saved with the scroll position only
        // when a playlist exists.
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * False while the service is unbound or the screen has no playlist, which lets callers skip a
   * separate null check on audioService.
   */
  final boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone service, so only a device that reports
    // PHONE_TYPE_NONE loses the ringtone option.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Builds the text from the service's now-playing text plus a shared location, else from the
   * playlist's current item, else from the app title. For example, nothing playing and no current
   * track share the listening-to text with the app title.
   */
  private Intent buildShareIntent() {
    String listeningTo = "";
    if (audioService != null && audioService.hasTrack()) {
      String nowPlaying = audioService.getNowPlayingText();
      // The no-track placeholder is not shared as a track name.
      if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
        listeningTo = getString(R.string.listening_to, nowPlaying);
      }
      AudioItem currentItem = audioService.getCurrentItem();
      if (currentItem != null && currentItem.sharesLocation()) {
        if (listeningTo.length() > 0) {
          listeningTo += " ";
        }
        listeningTo += currentItem.getLocation();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      AudioItem currentItem = playlist.getCurrentItem();
      listeningTo = buildListeningToText(currentItem);
    }
    if (listeningTo.length() == 0) {
      listeningTo = getString(R.string.listening_to, ActivityHelper.getAppTitle(Audio65141.this, themeId));
    }

    Intent intent = new Intent(Intent.ACTION_SEND);            
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
    return intent;
  }

  /**
   * The refresh item exists only after onCreateOptionsMenu; until then the request is remembered
   * and replayed there.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshProgressPending = false;
    } else {
      refreshProgressPending = true;
    }
  }

  final void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshProgressPending = false;
  }

  /**
   * Looks the seek bar up afresh and fills it only when the service holds this playlist. Max and
   * progress come from getDuration and getPosition as they are, and -1 from either shows 0:00. A
   * new listener is attached on each call.
   */
  final void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int sizeInSeconds = audioService.getDuration();
          if (sizeInSeconds != -1) {
            setTotalTime(TimeFormatter.format(sizeInSeconds));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Posted only while playing, so a paused track's time does not advance.
            seekBar.postDelayed(positionUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The playlist goes into the manager's static slot before the SAVE request, because the intent
   * carries only the file name.
   */
  final void savePlaylist() {
    Intent serviceIntent = new Intent("com.elnetro.iraki.Audio65141.PlaylistManager.action.SAVE", null, this, Audio65141_PlaylistManager.class);
    serviceIntent.putExtra("com.elnetro.iraki.PlaylistManager.extra.FILENAME", "Audio65141_playlist.json");
    Audio65141_PlaylistManager.setLoadedPlaylist(playlist);
    startService(serviceIntent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // LifecycleHelper runs before the superclass handles the back press.
    LifecycleHelper.onBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play always pushes this screen's playlist to the service first, so it takes over from
          // any other playlist; the index falls back to 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.applyPlaylist();
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          serviceIntent.putExtra("com.elnetro.iraki.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.elnetro.iraki.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        // With the service on another playlist, prev and next only move the local selection and
        // redraw the list, without playing.
        if (isPlayingPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else {
          if (playlist != null) {
            playlist.moveToPrevious();
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }            
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();          
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else {
          if (playlist != null) {
            playlist.moveToNext(AdvanceMode.MANUAL);
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }            
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();          
          }
        }
      } else if (id == R.id.indicator_shuffle_box) {
        PlayOrder playOrder = getPlaylistMode();
        // Any value other than SEQUENTIAL switches to SEQUENTIAL.
        if (playOrder == PlayOrder.SEQUENTIAL) {
          setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat_box) {
        RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
        switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;            
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;            
        }
      }
    }
  }

  /**
   * The group id picks the action and the item id holds the raw list position set in
   * onCreateContextMenu; indexOffset is added here, once. An item id of -1 goes straight to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    int itemId = item.getItemId();
    boolean result;
    if (itemId != -1) {
      int position = indexOffset + itemId;
      switch (item.getGroupId()) {
      case CONTEXT_MENU_SET_RINGTONE:
        if (ringtoneEnabled) {
          setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CONTEXT_MENU_SET_ALARM_SOUND:
        if (alarmEnabled) {
          setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
        }
        break;
      case CONTEXT_MENU_SHARE_MENU_ITEM_ID:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            // Share uses the selected row's text from buildListeningToText and falls back to the
            // app title when that text is empty.
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              String listeningTo = buildListeningToText(selectedItem);
              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, ActivityHelper.getAppTitle(Audio65141.this, themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);            
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            // The item is stored before the dialog shows, because onPrepareDialog reads
            // trackInfoItem to start the lookup.
            trackInfoItem = selectedItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          // Only remote, non-live items can be downloaded. A connected cache service is called
          // directly; otherwise it is started with a DOWNLOAD intent whose AUTOPLAY extra matches
          // the last download argument: true for DOWNLOAD, false for CACHE_TRACK.
          if (selectedItem != null && selectedItem.isRemote() && !selectedItem.getSourceType().isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.getLocation(), false, true);
            } else { // start service
              Intent cacheServiceIntent = new Intent("com.elnetro.iraki.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra("com.elnetro.iraki.extra.FROM_URI", selectedItem.getLocation());
              cacheServiceIntent.putExtra("com.elnetro.iraki.extra.AUTOPLAY", true);
              startService(cacheServiceIntent);
            }
          }
        }
        break;
      case CONTEXT_MENU_CACHE_TRACK:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isRemote() && !selectedItem.getSourceType().isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.getLocation(), false, false);
            } else { // start service
              Intent cacheServiceIntent = new Intent("com.elnetro.iraki.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra("com.elnetro.iraki.extra.FROM_URI", selectedItem.getLocation());
              cacheServiceIntent.putExtra("com.elnetro.iraki.extra.AUTOPLAY", false);
              startService(cacheServiceIntent);
            }
          }
        }
        break;
      case CONTEXT_MENU_CANCEL_DOWNLOAD:
        // Cancelling needs a connected cache service; without one nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.getLocation());
          }
        }
        break;
      // Play and enqueue both play the chosen track at once.
      case CONTEXT_MENU_PLAY_SELECTION:
        playTrack(position);
        break;        
      case CONTEXT_MENU_ENQUEUE_SELECTION:
        playTrack(position);
        break;        
      case CONTEXT_MENU_PAUSE_AFTER_TRACK:
        if (audioService != null && playlist != null) {
          boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
          // Acts only on the current track of the playlist the service is playing; any other row
          // is ignored.
          if (playlistsEqual && playlist.isCurrentIndex(position)) {
            audioService.applyPlaylist();
            audioService.setStopAfterTrack(false);
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);                
          } 
        }          
        break;        
      case CONTEXT_MENU_STOP_AFTER_TRACK:
        if (audioService != null && playlist != null) {
          boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistsEqual && playlist.isCurrentIndex(position)) {
            audioService.applyPlaylist();
            audioService.setStopAfterTrack(false);
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          } 
        }          
        break;        
      case CONTEXT_MENU_STOP_AFTER_CURRENT:
        if (audioService != null && playlist != null) {
          boolean redraw;
          boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
          // For the current track, the saved position and the cached progress go back to 0. For
          // other rows only the cache progress is reset, and the list is redrawn only when
          // something changed.
          if (playlistsEqual && playlist.isCurrentIndex(position)) {
            audioService.applyPlaylist();
            audioService.setStopAfterTrack(false);
            audioService.setSavedPosition(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getLocation(position), 0);
            }
            redraw = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getLocation(position), 0);
            redraw = true;
          } else {
            redraw = false;
          }
          if (redraw) {
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }          
        break;        
      case CONTEXT_MENU_DELETE_FROM_CACHE:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              // A connected cache service deletes directly; otherwise the service is started with
              // a DELETE intent for the location.
              audioCacheService.deleteItem(selectedItem.getLocation());
            } else { // start service
              Intent cacheServiceIntent = new Intent("com.elnetro.iraki.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra("com.elnetro.iraki.extra.FROM_URI", selectedItem.getLocation());
              startService(cacheServiceIntent);
            }
          }
        }
        break;
      default:
        // Unknown groups return the superclass result at once.
        return super.onContextItemSelected(item);
      }
      result = true;
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * The control strip is inflated into the stub before the buttons are looked up, since they live
   * in that layout. While the manager is still loading or expanding the playlist, no request is
   * made here and the playlist arrives by broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);

    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated strip's own id from its layout.
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);        
      } else {
        TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
        if (trackTitle != null) {
          // parseColor throws IllegalArgumentException for an unparsable color string; the title
          // then keeps its layout color.
          try {
            trackTitle.setTextColor(Color.parseColor(END_COLOR));
          } catch (IllegalArgumentException e) {
          }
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

    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    View shuffleBox = findViewById(R.id.indicator_shuffle_box);
    if (shuffleBox != null) {
      shuffleBox.setOnClickListener(this);
    }

    View repeatBox = findViewById(R.id.indicator_repeat_box);
    if (repeatBox != null) {
      repeatBox.setOnClickListener(this);
    }

    if (themeId == -1) {
      themeId = ActivityHelper.getThemeId(Audio65141.this);
    }
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ActivityHelper.setupActionBar(ab, false, themeProvider.getStyle(Audio65141.this, "classic"));
      ActivityHelper.applyTheme(Audio65141.this, ab, themeId);
    }

    ListView listView = getListView();
    // The list's long press opens the menu built in onCreateContextMenu.
    registerForContextMenu(listView);

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio65141_background_image);
    }
    View background = findViewById(R.id.background_frosting);
    if (background != null) {
      background.setBackgroundColor(0x7f333333);
    }

    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a lookup was pending or the info dialog was open, which changes the age passed
      // to loadPlaylist below.
      restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // A spinner request made before recreation is kept so onCreateOptionsMenu can show it again.
      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingInitialSelection = false;

    boolean loadingOrExpanding = Audio65141_PlaylistManager.isLoadingOrExpanding(this);
    if (!loadingOrExpanding) {

      // Assignment inside the condition: the expandable flag is stored and tested in one step.
      if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio65141_track_types, R.array.Audio65141_track_files)) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0); // one day max-age when not returning from track info
      } else {
        // A non-expandable playlist is built at once from the four resource arrays and shown
        // without the manager.
        playlist = new PlaylistExpander(this)
        .setId(PLAYLIST_ID)
        .setTracks(this, R.array.Audio65141_track_files, R.array.Audio65141_track_titles, 
            R.array.Audio65141_track_descriptions, R.array.Audio65141_track_types)
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setClassName(getClass().getName())
            .build();
        updateListAdapter(listView);
      }

    } else {
      // On recreation both flags came from the saved bundle; only a fresh start works them out
      // here.
      if (savedInstanceState == null) { // starting from scratch
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio65141_track_types, R.array.Audio65141_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Only an expansion in progress shows the spinner; a load in progress does not.
      if (Audio65141_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LifecycleHelper.onCreate(Audio65141.this, (LinearLayout) findViewById(R.id.contentLayout));
    WindowHelper.setup(this);

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();      
    }

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Items store info.position without the offset, because onContextItemSelected adds indexOffset
    // itself.
    int position = info.position + indexOffset;
    // Positions outside the playlist get no entries at all, only the superclass menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        // Track info is offered only for a non-null item; a null item still gets the sound and
        // share entries under a generic header.
        menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // only show phone stuff on phone-enabled devices
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(CONTEXT_MENU_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_MENU_SHARE_MENU_ITEM_ID, info.position, 0, R.string.audio_context_menu_share);
      }
    }    
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case 0:
      dialog = DialogFactory.create(Audio65141.this);
      break;
    // This dialog only shows progress; onPrepareDialog, which runs every time it is shown, starts
    // the lookup.
    case DIALOG_GETTING_TRACK_INFO: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new CancelTaskListener(this));
      break;
    }
    case DIALOG_TRACK_INFO: {

      LayoutInflater li = LayoutInflater.from(Audio65141.this);
      // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
      // read its scroll position.
      trackInfoView = li.inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(Audio65141.this)
      .setTitle(R.string.track_info_dialog_title)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new ClickFlagListener(this))
      .setOnCancelListener(new CancelFlagListener(this))
      .create();
      break;
    }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null) {
          String shareHistoryFileName = "share_history.xml";
          shareActionProvider.setShareHistoryFileName(shareHistoryFileName);
          // The share intent is built when the menu is created, so it describes the track playing
          // at that moment.
          shareActionProvider.setShareIntent(buildShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);
    // The refresh item is kept only when needRefreshAction is set, and a pending spinner request
    // is replayed now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        showRefreshProgress();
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

    // cancel(true) asks the running lookup to stop; clearing the task and item leaves nothing
    // pending for this activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    this.audioService = null;

    // Both image and background drawables are detached before the view reference is dropped.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // indexOffset is 0 here, so the index equals the list position and the negative check never
    // fails for a real row.
    int trackIndex = position + indexOffset;
    if (trackIndex >= 0) {
      playTrack(trackIndex);
    }
    super.onListItemClick(l, v, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = true;
    switch (item.getItemId()) {
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      break;
    case R.id.share:
      Intent intent = buildShareIntent();
      startActivity(intent);
      break;
    case R.id.shuffle_mode_on:
      // The shuffle items report themselves unprocessed even after acting, so ActivityHelper and
      // the superclass still see them.
      processed = false;
      setPlaylistMode(PlayOrder.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      processed = false;
      setPlaylistMode(PlayOrder.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      // The repeat items act only when a playlist exists; otherwise they fall through to the
      // helpers.
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
      } else {
        processed = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      } else {
        processed = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      } else {
        processed = false;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    default:
      processed = false;
      break;
    }
    // Short-circuit: the helper and the superclass run only for items not handled above.
    return processed
        || ActivityHelper.onOptionsItemSelected(this, item)
        || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    LifecycleHelper.onPause(this);
    super.onPause();
    // List position and playback index are saved on every pause, so updateListAdapter can restore
    // them later.
    saveListPosition();
    configurationChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Each of the five sections follows one pattern: heading, rule and text show with the value
      // when it is non-empty and hide otherwise. An empty title shows the no-title text instead.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);          
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastInfoText != null) {
            shoutcastInfoText.setText(trackInfoShoutcast);
            shoutcastInfoText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastInfoText != null) {
            shoutcastInfoText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted rather than run at once, so ScrollToRunnable runs after the dialog's views
              // are laid out.
              scrollView.post(new ScrollToRunnable(this, scrollView));
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      AudioItem item = trackInfoItem;
      if (item != null) {
        // Live streams go to RemoteTrackInfoTask, assets are opened by file descriptor, and other
        // items go to LocalTrackInfoTask. The chosen task is kept so onDestroy can cancel it.
        if (item.getSourceType().isLiveStream()) {
          RemoteTrackInfoCallback remoteCallback = new RemoteTrackInfoCallback(this, item);
          RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteCallback);
          trackInfoTask = remoteTask;
          remoteTask.execute(item.getLocation());
        } else {
          MetadataCallback localCallback = new MetadataCallback(this, item);
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(localCallback);
            trackInfoTask = assetTask;
            try {          
              String fileName = item.getLocation();
              // After a rotation an expandable playlist may not be back yet; its folder is this
              // screen's.
              String audioFolder = playlist != null ? playlist.getAudioFolder() : Playlist.getAudioFolder(PLAYLIST_ID);
              if (audioFolder != null && !"".equals(audioFolder)) {
                // Example: folder "audio" and location "a.mp3" open "audio/a.mp3"; a null or empty
                // folder opens the location as given.
                fileName = audioFolder + "/" + fileName;
              } 
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new ShowTrackInfoRunnable(this, item));
              }
            }                      
          } else {
            LocalTrackInfoTask localTask = new LocalTrackInfoTask(localCallback);
            trackInfoTask = localTask;
            localTask.execute(item.getLocation());
          }
        }
      } else { // item is null, dialog is open
        if (handler != null) {
          handler.post(new UnableToGetInfoRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        // Checks the submenu entries that match the stored modes each time the menu opens; any
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
        PlayOrder mode = getPlaylistMode();
        int id = mode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = shuffleModeMenu.findItem(id);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        int id;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
        MenuItem modeItem = repeatModeMenu.findItem(id);
        if (modeItem != null) {
          modeItem.setChecked(true);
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
      // Only an expandable playlist reloads: an EXPANDED status starts a new expansion and a SAVED
      // one a load accepting up to a day; other statuses do nothing.
      PlaylistStatus status = Audio65141_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
      } 
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The saved scroll state is applied once, then cleared so a later resume does not jump back.
    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    LifecycleHelper.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    configurationChanging = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Also kept in the field, so a resume without recreation restores the same scroll state.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // Saved only while the info dialog shows; otherwise the key is absent and onCreate reads
        // 0.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

  @Override
  protected void onStart() {
    super.onStart();
    LifecycleHelper.onStart(this);
    ActivityHelper.updateActionBar(getSupportActionBar(), themeId);

    // Re-read on each start so a preference change made elsewhere is picked up.
    streamType = PodcastPreferences.getStreamType(this);

    // Binding uses the START action with player type 0; the connection object later supplies
    // audioService.
    if (!serviceConnected && !bindRequested) {
      bindRequested = true;
      Intent serviceIntent = new Intent("com.elnetro.iraki.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.elnetro.iraki.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.elnetro.iraki.broadcast.STATE_CHANGED");      
      intentFilter.addAction("com.elnetro.iraki.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.elnetro.iraki.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.elnetro.iraki.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.elnetro.iraki.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new Audio65141$AudioServiceReceiver(Audio65141.this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.elnetro.iraki.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.elnetro.iraki.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new Audio65141$SetRingtoneReceiver(Audio65141.this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.elnetro.iraki.Audio65141.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Audio65141$PlaylistManagerReceiver(Audio65141.this);
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshed on every start; the seek bar stays disabled until the service holds this playlist.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable && !Audio65141_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    // A bind that is still pending is also unbound; both flags are cleared so the next onStart
    // binds again.
    if (serviceConnected || bindRequested) {
      unbindService(playerConnection);
      serviceConnected = false;
      bindRequested = false;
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

    // The cached views are dropped, so the next start looks them up again and the receivers
    // re-find the seek bar.
    trackTitleView = null;
    seekBar = null;

    // Any spinner is taken down and its pending request cleared, so it is not shown again on
    // return.
    hideRefreshProgress();

    LifecycleHelper.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
  }
}
