package com.MelreTor.AghaniKhalijya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

/**
 * Class for audio-list UI
 */
public class Audio63296 extends SherlockListActivity implements View.OnClickListener {
  /* The class constants */

  private static boolean debugEnabled = true;

  /* Constants for dialogs */
  /**
   * Dialog ID for the about dialog box
   */
  private static final int  ABOUT_DIALOG             = 0;
  /**
   * Dialog ID for the track info dialog box
   */
  private static final int  TRACK_INFO_DIALOG        = 2;
  /**
   * Dialog ID for the progress indicator dialog that pops up when
   * getting audio-file metadata
   */
  private static final int  GETTING_TRACK_INFO_DILOG = 3;
  /** The theme styler */
  private static HomeUpChecker styler = new HomeUpChecker();
  /* Fields */
  /**
   * The app theme
   */
  int themeId = -1;
  /**
   * The player type
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The playlist
   */
  Playlist           playlist;
  /**
   * The loader task
   */
  private MetadataTask loaderTask;
  /**
   * True when the track resources allow the playlist to be expanded by the playlist manager. It is
   * restored from "PlaylistIsExpandable" and decides whether onRestart reloads and onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * The information view
   */
  private View infoView;
  /**
   * The scrolling position in the information view
   */
  int          infoScrollY;
  /**
   * The information view title
   */
  String       infoTitle;
  /**
   * The information view album name
   */
  String       infoAlbum;
  /**
   * The information view artist
   */
  String       infoArtist;
  /**
   * The information view year
   */
  String       infoYear;
  /**
   * The information view Shoutcast metadata
   */
  String       infoShoutcast;
  /**
   * The information view description
   */
  String       infoDescription;
  /**
   * The audio item being used to get metadata
   */
  AudioItem    infoItem;
  /**
   * The fetch task
   */
  MetadataTask    fetchTask;
  /**
   * The playlist manager
   */
  Audio63296_PlaylistManager playlistManager;
  /**
   * <code>true</code> if there's a sync pending,
   * <code>false</code> otherwise
   */
  boolean      pendingSync;

  /**
   * Set in onRetainNonConfigurationInstance and cleared again in every onPause.
   */
  private boolean          retainingConfig;
  /**
   * Registered in onStart and unregistered and nulled in onStop; null means no receiver is
   * registered.
   */
  private Audio63296$PlaylistManagerReceiver playlistReceiver;

  /**
   * List view state taken from the saved bundle. onResume applies it once and then clears it, so
   * it is not applied again on a later resume.
   */
  private Parcelable listState;
  /**
   * The refresh action item. It is null until the options menu exists, and also when no refresh is
   * needed; showProgress then only records the request.
   */
  private MenuItem   refreshItem;
  /**
   * True while a progress indicator was requested but could not be shown yet. onCreateOptionsMenu
   * shows it once the refresh item exists. Saved as "StartProgressWhenActionReady".
   */
  private boolean    progressShown;
  /**
   * Set when the playlist is expandable. It decides whether onCreateOptionsMenu keeps or removes
   * the refresh item.
   */
  private boolean    needRefresh;
  /**
   * Only when this is true does onPrepareDialog fill the track info views. It is saved and
   * restored as "ShowingTrackInfo".
   */
  boolean      showingTrackInfo;
  /**
   * Added to list positions to turn them into playlist indexes in item clicks and context menu
   * selections.
   */
  private int listOffset;
  /**
   * The audio service
   */
  AudioService audioService;
  /**
   * Registered in onStart and unregistered and nulled in onStop, like the other receivers.
   */
  private Audio63296$AudioServiceReceiver audioServiceReceiver;
  /**
   * <code>true</code> if bound to the audio caching service
   */
  boolean cacheServiceBound;
  /**
   * The audio caching service
   */
  AudioCacheService cacheService;
  /**
   * The cache service receiver, registered in onStart and unregistered and nulled in onStop.
   */
  private Audio63296$AudioCacheServiceReceiver cacheServiceReceiver;
  /**
   * The ringtone setup receiver
   */
  private Audio63296$SetRingtoneReceiver  ringtoneReceiver;
  /* UI elements */
  private TextView            trackTitleView;
  /**
   * The play button
   */
  private ImageButton         playButton;
  /**
   * The pause button
   */
  private ImageButton         pauseButton;
  /**
   * Looked up lazily by setTotalTime on first use.
   */
  private TextView            totalTimeView;
  /** The progress bar */
  SeekBar               seekBar;
  /** Text that shows how much has elapsed in a track */
  TextView              currentTimeView;
  /** The background image */
  private ImageView  backgroundImage;
  /** The status text */
  String      statusText;
  /**
   * Reused by showToast, so successive messages update one toast instead of stacking several.
   */
  private Toast               toast = null;

  /* Service binding state */
  boolean           serviceBound = false;
  /**
   * Set when bindService is called, so onStart does not bind again while the connection is
   * pending. Cleared together with serviceBound in onStop.
   */
  private boolean        bindRequested = false;
  /* Service connection */
  private ServiceConnection        serviceConnection = new AudioServiceConnection63296(this);
  private ServiceConnection        playerConnection = new CacheServiceConnection63296(this);

  /* Menu item enable flags */
  private boolean        ringtoneEnabled = true;
  /**
   * Like ringtoneEnabled, these flags gate both adding the context menu entries and acting on a
   * chosen entry.
   */
  private boolean        notificationEnabled = true;
  private boolean        alarmEnabled = true;
  private boolean        shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share action instead of filling in its share
   * intent.
   */
  private boolean        shareMenuEnabled = true;

  boolean           loading = false;

  /* Handlers */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display recorded at the end of onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * The audio service receiver starts this on Preparing, Playing and Stopped, and stops it on
   * Paused.
   */
  ProgressTicker progressTimer = new ProgressTicker(new BlinkRunnable63296(this));
  /**
   * refreshSeekBar posts this on the seek bar with a 1000 ms delay while the service is playing.
   */
  Runnable seekRunnable = new ProgressUpdateRunnable63296(this);

  /** Called when the activity is destroyed */
  @Override
  protected void onDestroy() {
    ActivityTracker.onDestroy(this);
    super.onDestroy();
    
    AudioService service = audioService;
    // Cancel any metadata fetch still running and drop the reference before the activity goes
    // away.
    if (fetchTask != null) {
      fetchTask.cancel(true);
      fetchTask = null;
    }
    
    // Release references to the fetched item and the service so they are not held by a destroyed
    // activity.
    infoItem = null;
    audioService = null;
    // Detach both the image and the background drawables before dropping the view reference.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /**
   * Build the track info label
   *
   * @param item the {@link AudioItem} for the track
   * @return the info label
   */
  private String buildTrackLabel(AudioItem item) {
    // Example: title "A", no album, artist "B" and year "1999" give "A (B, 1999)"; a web item then
    // gets a space and its URI. A null item gives an empty label, and every result goes through
    // listening_to.
    String trackLabel = "";
    
    if (item != null) {
      trackLabel = item.getTitle();
      if (trackLabel != null && trackLabel.length() > 0) {
        String album = item.getAlbum();
        String artist = item.getArtist();
        String year = item.getYear();
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        
        // Only the parts that are present are joined with ", ", so an empty field never leaves a
        // stray comma.
        if (hasAlbum || hasArtist || hasYear) {
          trackLabel += " (";
          if (hasAlbum) {
            trackLabel += album;
            if (hasArtist)
              trackLabel += ", " + artist;
            if (hasYear)
              trackLabel += ", " + year;
          } else if (hasArtist) {
            trackLabel += artist;
            if (hasYear)
              trackLabel += ", " + year;
          } else if (hasYear) {
            trackLabel += year;
          }
          trackLabel += ")";
        }
        // Web items always carry their URI so the shared text points at the source.
        if (item.isRemote()) {
          if (trackLabel.length() > 0)
            trackLabel += " ";
          trackLabel += item.getUri();
        }
      } else {
        // Without a title, fall back to the URI, or to an empty label when there is no URI either.
        String uri = item.getUri();
        if (uri != null && uri.length() > 0)
          trackLabel = item.getUri();
        else
          trackLabel = "";
      }
    }
    
    // Even an empty label is wrapped by the listening_to format string.
    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * Set the selected track as a ringtone or other system sound
   *
   * @param position the position of the track to set as a ringtone
   * @param type     the type of ringtone to set
   *
   * @see RingtoneManager#TYPE_RINGTONE
   * @see RingtoneManager#TYPE_NOTIFICATION
   * @see RingtoneManager#TYPE_ALARM
   */
  private void setAsRingtone(int position, int type) {
    // External storage must be mounted before anything else is checked. Every error names the
    // ringtone type, so a type outside the three RingtoneManager values throws from
    // ringtoneTypeLabel.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        
        // An out-of-range position leaves item null and ends in the could-not-get-item toast.
        if (playlist.isValidIndex(position))
          item = playlist.getItem(position);
        
        if (item != null) {
          // Live streams cannot be set as any kind of system sound.
          if (item.getType().isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
                Toast.LENGTH_LONG
            ).show();
          } else {
            // Without telephony, only the phone ringtone is refused; notification and alarm sounds
            // still go ahead.
            if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(
                  this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG
              ).show();
            } else {
              // Start the setup service to set selected track as a ringtone
              Intent setupIntent = new Intent(this, SetRingtoneService.class);
              
              // The service gets the item, the playlist's audio folder and the ringtone type as
              // extras. The receiver registered in onStart listens for its RINGTONE_SET and ERROR
              // actions.
              setupIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", item);
              setupIntent.putExtra(
                  "com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER",
                  playlist.getFolder()
              );
              setupIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", type);
              
              startService(setupIntent);
            }
          }
        } else {
          Toast.makeText(
              this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG
          ).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
          Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * Load the playlist from file
   *
   * @param maxAgeMillisecs the maximum age of the saved playlist
   *                        in milliseconds
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    // The playlist receiver handles the manager's broadcasts. A PLAYLIST_NOT_LOADED reply there
    // starts a full expansion instead.
    Intent loadIntent = new Intent(
        "com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.action.LOAD",
        null, this, Audio63296_PlaylistManager.class);
    
    // savePlaylist and expandPlaylist use the same file name, and all three must agree.
    loadIntent.putExtra(
        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
        "Audio63296_playlist.json"
    );
    // onCreate passes 86400000 ms (24 h) here, or 0 while track info was showing or being fetched.
    // onRestart passes 86400000 ms.
    loadIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    // Start the manager to load the playlist
    startService(loadIntent);
  }

  /**
   * Refresh the audio list
   *
   * @param list the list view
   */
  void refreshList(ListView list) {
    // Does nothing without a list view. The adapter is created on the first call and afterwards
    // only receives the new playlist.
    if (list != null) {
      // Set the playlist in the adapter
      if (getListAdapter() == null)
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63296));
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      // Reads the position savePosition stored in the per-activity preferences. Both values
      // default to 0, the top of the list.
      SharedPreferences   settings = getPreferences(MODE_PRIVATE);
      
      if (settings != null) {
        // Jump to the last item the user was viewing
        int listIndex = settings.getInt("listIndex", 0);
        int listTop = settings.getInt("listTop", 0);

        // The saved scroll position is applied on every refresh, not only the first one.
        getListView().setSelectionFromTop(listIndex, listTop);
      }
      
      // If there's a pending sync
      if (pendingSync && playlist != null && audioService != null) {
        boolean isCurrentPlaylist;
        
        isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Start the first track only when the service is idle, or stopped on a different playlist.
        // Anything already playing, or paused, is left alone.
        if (audioService.isIdle() ||
            (audioService.isStopped()
                && !isCurrentPlaylist)) {
          // Jump to it now
          playTrack(0);
        }
        
        // Cleared whether or not playback started, so a pending sync runs at most once.
        pendingSync = false;
      }
    }
  }

  /**
   * Updates the shuffle indicator
   *
   * @param mode the playlist mode
   *
   * @see PlaylistMode
   */
  void updateShuffleIndicator(PlaylistMode mode) {
    // mode must not be null, since a switch on a null enum throws NullPointerException.
    ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
    
    if (indicator != null) {
      // Different icon for each mode
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_indicator_shuffle_off)
          );
          break;
  
        case SHUFFLE:
          indicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_indicator_shuffle_on)
          );
          break;
  
        // Any mode other than SHUFFLE shows the off icon.
        default:
          indicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_indicator_shuffle_off)
          );
          break;
      }
    }
  }

  /**
   * Sets the playlist mode
   *
   * @param mode     the playlist mode
   * @param toastMsg the toast message to use to tell the user
   *
   * @see PlaylistMode
   */
  private void setPlaylistMode(PlaylistMode mode, String toastMsg) {
    // Set the playlist mode
    if (playlist != null) {
      // The activity's playlist is reshuffled every time shuffle is chosen, even if shuffle was
      // already on.
      playlist.setPlaylistMode(mode);

      if (mode == PlaylistMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist;

    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(mode);

      // The service's playlist is reshuffled only when its order differs from the activity's
      // playlist. When both already share an order, it is left as it is.
      if (mode == PlaylistMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    // Persisted in the "AudioActivity" preferences file, which getPlaylistMode reads back. This
    // file is separate from the per-activity preferences used by savePosition.
    SharedPreferences settings = getSharedPreferences(
        "com.MelreTor.AghaniKhalijya.AudioActivity",
        MODE_PRIVATE
    );

    if (settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();

      if (settingsEditor != null) {
        settingsEditor.putString("PLAYLIST_MODE", mode.name());
        // commit() writes synchronously and blocks the calling thread until it finishes.
        settingsEditor.commit();
      }
    }

    // If requested, tell the user what happened
    if (toastMsg != null && toastMsg.length() > 0)
      showToast(toastMsg);
  }

  /**
   * Updates the repeat indicator
   *
   * @param mode the playlist repeat mode
   *
   * @see RepeatMode
   */
  void updateRepeatIndicator(RepeatMode mode) {
    // mode must not be null, since a switch on a null enum throws NullPointerException.
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicator != null) {
      // Different icon for each mode
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_indicator_repeat_off)
          );
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_indicator_repeat_one)
          );
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_indicator_repeat_all)
          );
          break;

        default:
          indicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_indicator_repeat_off)
          );
          break;
      }
    }
  }

  /**
   * Sets the playlist repeat mode
   *
   * @param mode     the playlist repeat mode
   * @param toastMsg the toast message to use to tell the user
   *
   * @see RepeatMode
   */
  private void setRepeatMode(RepeatMode mode, String toastMsg) {
    // Set the repeat mode
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.setRepeatMode(mode);

    // The service, the playlist and the indicator are updated even when no toast text is given.
    updateRepeatIndicator(mode);

    // Persisted under "REPEAT_MODE" in the same file that getRepeatMode reads.
    SharedPreferences settings = getSharedPreferences(
        "com.MelreTor.AghaniKhalijya.AudioActivity",
        MODE_PRIVATE
    );

    if (settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();

      if (settingsEditor != null) {
        settingsEditor.putString("REPEAT_MODE", mode.name());
        settingsEditor.commit();
      }
    }

    // If requested, tell the user what happened
    if (toastMsg != null && toastMsg.length() > 0)
      showToast(toastMsg);
  }

  /**
   * Show a toast message
   *
   * @param toastMsg the toast message
   * @see setPlaylistMode
   */
  private void showToast(String toastMsg) {
    // Null or empty messages show nothing and do not create the toast.
    if (toastMsg != null && toastMsg.length() > 0) {
      // Reuse a single toast
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(toastMsg);
        toast.show();
      }
    }
  }

  /**
   * Update the play/pause buttons to the selected state
   *
   * @param playing <code>true</code> if the player is playing,
   *                <code>false</code> if it's stopped
   */
  void updatePlayButtons(boolean playing) {
    // true to show pause button, false to show play
    boolean showPauseButton = playing && isPlayingPlaylist();
    // Pause shows only while playing and while the service holds this activity's playlist;
    // otherwise play shows. Exactly one of the two buttons is visible, and both views are cached
    // on first lookup.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPauseButton)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPauseButton)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Check if a cached copy of a track exists
   *
   * @param uri the track's URI
   *
   * @return <code>true</code> if the cache file exists,
   *         <code>false</code> otherwise
   */
  boolean isTrackCached(String uri) {
    // False without the cache service or with a null or empty URI. Otherwise true only if the
    // cache file already exists on disk.
    return cacheService != null
        && uri != null
        && uri.length() > 0
        && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * Play the audio item in the specified position
   *
   * @param position the index of the selected item
   */
  private void playTrack(int position) {
    // The playlist index is updated even when no service is bound to start playback.
    if (playlist != null) // Tell playlist which item to play
      playlist.setCurrentIndex(position);
    // Requires the list adapter to exist already; refreshList creates it.
    AudioItem item = (AudioItem) getListAdapter().getItem(position);
    if (item != null) {
      if (audioService != null) {
        // The playlist goes to the service before the play intent that carries the track index.
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setAutoPlay(false);
        
        // Start the audio service
        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        
        audioIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", position);
        startService(audioIntent);
        // Cleared so the next refreshSeekBar sets the title again from the service.
        trackTitleView = null;
        // Bind to the service
        if (!serviceBound) {
          bindRequested = true;
          bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else
          refreshSeekBar();
      }
    }
  }

  /**
   * Hand a playlist to the audio service, keeping the service's current
   * track and playback state where the playlists match
   *
   * @param newPlaylist the playlist to hand over
   */
  void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();

      // A service with no playlist simply takes the new one, with no index or state carried over.
      if (serviceList != null) {
        Playlist.prepareSync();
        // When the service holds this activity's own playlist instance, no track is searched for
        // and only the playback state is copied.
        if (!serviceList.isSameInstance(playlist)) {
          // A different playlist is left alone
          if (!serviceList.isSamePlaylist(newPlaylist))
            return;

          // Find the service's current track in the new playlist, by
          // index first, then by item, then by URI
          int currentItemIndex = serviceList.getCurrentIndex();

          // -1 means there is no current index. The search also runs when the new playlist's item
          // at that index is not the one the service is playing.
          if (!newPlaylist.isValidIndex(currentItemIndex)
              || !AudioItem.isSameItem(
                  newPlaylist.getItem(currentItemIndex),
                  audioService.getCurrentItem()
              )) {
            AudioItem selectedItem = audioService.getCurrentItem();

            if (selectedItem != null) {
              // Match by item first, then by URI; -1 when neither finds the track.
              currentItemIndex = newPlaylist.indexOf(selectedItem);

              if (currentItemIndex == -1)
                currentItemIndex = newPlaylist.indexOfUri(selectedItem.getUri());
            } else
              currentItemIndex = -1;
          }

          // Invalid indexes, including -1, leave the new playlist's current track unchanged.
          if (newPlaylist.isValidIndex(currentItemIndex))
            newPlaylist.setCurrentIndex(currentItemIndex);
        }

        // The new playlist takes the service's playback state before it is handed over.
        newPlaylist.setPlaybackState(audioService.getState());
      }

      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  /**
   * Sets the text for the total time for a track
   *
   * @param timeText the text corresponding to the total time
   *                 of the track
   */
  private void setTotalTime(String timeText) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(timeText);
  }

  /**
   * Retrieve the string for a ringtone type
   *
   * @param type the ringtone type
   *
   * @return the ringtone type string
   *
   * @see RingtoneManager#TYPE_RINGTONE
   * @see RingtoneManager#TYPE_NOTIFICATION
   * @see RingtoneManager#TYPE_ALARM
   */
  private String ringtoneTypeLabel(int type) {
    String typeLabel = "";
    
    // Only the three RingtoneManager types are accepted; any other value throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeLabel = getString(R.string.ringtone);
        break;
      
      case RingtoneManager.TYPE_NOTIFICATION:
        typeLabel = getString(R.string.notification_sound);
        break;
      
      case RingtoneManager.TYPE_ALARM:
        typeLabel = getString(R.string.alarm_sound);
        break;
      
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return typeLabel;
  }

  /**
   * Sets the text for how much time has elapsed in the current track
   *
   * @param timeText the text corresponding to the elapsed time
   */
  void setCurrentTime(String timeText) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    
    if (currentTimeView != null)
      currentTimeView.setText(timeText);
  }

  /**
   * Set the track title text
   *
   * @param titleText the track title text
   */
  final void setTrackTitle(String titleText) {
    // statusText is kept even when the view is missing, so it can be saved and restored under
    // "StatusText".
    statusText = titleText;
    
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(titleText);
  }

  /**
   * Expand the playlist
   */
  final void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio63296_PlaylistManager.class);
    // Uses the same key as the playlist built from resources in onCreate, and the current stored
    // modes.
    Playlist playlist = new PlaylistBuilder(this)
        .setId("Audio63296/playlist_470092_499528_63296")
        .setExpandMode(ExpandMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setOwner(getClass().getName())
        .build();

    if (playlist != null) {
    	// The manager receives the playlist through a static setter before the intent is sent. The
    	// resource arrays follow as extras.
    	Audio63296_PlaylistManager.setCurrentPlaylist(playlist);
	    // Usual playlist provided by the app
	    expandIntent.putExtra(
	        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
	        R.array.Audio63296_track_files
	    );
	    expandIntent.putExtra(
	        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
	        R.array.Audio63296_track_titles
	    );
	    expandIntent.putExtra(
	        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	        R.array.Audio63296_track_descriptions
	    );
	    expandIntent.putExtra(
	        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	        R.array.Audio63296_track_types
	    );
	    expandIntent.putExtra(
	        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
	        "Audio63296_playlist.json"
	    );
	    // Tell the manager to save the playlist once the expansion completes
	    expandIntent.putExtra(
	        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	        true
	    );
	    // Start expanding the playlist
	    startService(expandIntent);
	    // Show the progress indicator
	    showProgress();
    } else {
    	// When the builder returns null, the current list is shown again unchanged and no progress
    	// is started.
    	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    	refreshList(getListView());
    }
  }

  /**
   * Get the repeat mode
   *
   * @return the repeat mode
   */
  final RepeatMode getRepeatMode() {
    // Stored preferences default to OFF, so repeatMode stays null only when getSharedPreferences
    // returns null. Only then are the playlist and the service consulted.
    RepeatMode repeatMode = null;
    SharedPreferences settings = getSharedPreferences(
        "com.MelreTor.AghaniKhalijya.AudioActivity",
        MODE_PRIVATE
    );

    // A stored name that is not a RepeatMode constant makes valueOf throw
    // IllegalArgumentException.
    if (settings != null)
      repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.getRepeatMode();
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Get the playlist mode
   *
   * @return the playlist mode
   *
   * @see PlaylistMode
   */
  final PlaylistMode getPlaylistMode() {
    // Stored preferences default to SEQUENTIAL, so the playlist and the service are consulted only
    // when getSharedPreferences returns null.
    PlaylistMode playlistMode = null;
    SharedPreferences settings = getSharedPreferences(
        "com.MelreTor.AghaniKhalijya.AudioActivity",
        MODE_PRIVATE
    );

    // A stored name that is not a PlaylistMode constant makes valueOf throw
    // IllegalArgumentException.
    if (settings != null)
      playlistMode =
          PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));

    if (playlistMode == null) {
      if (playlist != null)
        playlistMode = playlist.getPlaylistMode();
      else if (audioService != null)
        playlistMode = audioService.getPlaylistMode();
      else
        playlistMode = PlaylistMode.SEQUENTIAL;
    }

    return playlistMode;
  }

  /**
   * Save the list view item position in the shared preferences
   * so we can restore it on restart
   */
  private void savePosition() {
    // Save list view position
    int position = getListView().getFirstVisiblePosition();
    // Offset of the first visible row's top edge, or 0 when the list has no children. A row
    // scrolled 12 px out of view gives -12, which setSelectionFromTop restores.
    View firstVisibleView = getListView().getChildAt(0);
    int offset = firstVisibleView == null ? 0 : firstVisibleView.getTop();

    // Save into the shared preferences
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();

      if (settingsEditor != null) {
        settingsEditor.putInt("listIndex", position);
        settingsEditor.putInt("listTop", offset);

        // Player state and current track are stored only when a playlist exists.
        if (playlist != null) {
          settingsEditor.putString(
              "playerState",
              playlist.getPlaybackState().name()
          );
          settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        
        settingsEditor.commit();
      }
    }
  }

  /**
   * Determine if the audio service is playing the playlist
   *
   * @return <code>true</code> if the audio service is playing the playlist,
   *         <code>false</code> otherwise
   */
  final boolean isPlayingPlaylist() {
    // Compared with isSamePlaylist rather than isSameInstance. False whenever either side is
    // missing.
    return (
        audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
    );
  }

  /**
   * Check if the telephony service is available
   *
   * @return <code>true</code> if the telephony service is available,
   * <code>false</code> if not
   */
  private boolean isTelephonyAvailable() {
    TelephonyManager telephonyService =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  
    // A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE reports that there is
    // no telephony.
    return (
        telephonyService == null
            || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
    );
  }

  /**
   * Build an intent to use to share the current track title
   *
   * @return the intent for sharing
   */
  private Intent buildShareIntent() {
    String currentTrackTitle = "";
    String trackTitle;
    
    // Prefer the service's now-playing text, ignoring the no_track placeholder. A web item's URI
    // is appended either way.
    if (audioService != null && audioService.isPrepared()) {
      trackTitle = audioService.getNowPlayingText();
      if (trackTitle != null
          && trackTitle.length() > 0
          && !trackTitle.equals(getString(R.string.no_track))
          ) {
        currentTrackTitle = getString(R.string.listening_to, trackTitle);
      }
      
      // If the item is something loaded from the web, share that as well
      AudioItem webItem = audioService.getCurrentItem();
      
      if (webItem != null && webItem.isRemote()) {
        if (currentTrackTitle.length() > 0)
          currentTrackTitle += " ";
        
        currentTrackTitle += webItem.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      // With no track in the service, use the activity playlist's current track, if it has one.
      currentTrackTitle = buildTrackLabel(playlist.getCurrentItem());
    }
    
    // Last resort when neither source gave any text: the app title.
    if (currentTrackTitle.length() == 0) {
      currentTrackTitle = getString(
          R.string.listening_to,
          ActionBarHelper.getAppTitle(this, themeId)
      );
    }
    
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
    
    return shareIntent;
  }

  /**
   * Show a progress indicator in the action bar
   */
  private void showProgress() {
    // Without the refresh item yet, only the request is remembered. onCreateOptionsMenu calls back
    // here once the item exists.
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressShown = false;
    } else
      progressShown = true;
  }

  /**
   * Hide the progress indicator in the action bar
   */
  final void hideProgress() {
    if (refreshItem != null)
      refreshItem.setActionView(null);
    // Also drops any request that was still waiting for the refresh item.
    progressShown = false;
  }

  /**
   * Refresh the progress bar
   */
  final void refreshSeekBar() {
    int currentTime;
    String timeString;
    
    // Looked up on every call, because onStop clears the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service is playing this activity's playlist.
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is set from the service only when the title view is not cached, for example
          // after playTrack or onStop cleared it.
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          currentTime = audioService.getPosition();
          // -1 means there is no position, so the bar goes to 0 and the label reads "0:00".
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            timeString = TimeFormatter.format(currentTime);
            setCurrentTime(timeString);
          } else {
          	seekBar.setProgress(0);
          	setCurrentTime("0:00");
          }
        
          int totalTime = audioService.getDuration();
        
          // -1 means the duration is unknown, so the total reads "0:00".
          if (totalTime != -1) {
            timeString = TimeFormatter.format(totalTime);
            setTotalTime(timeString);
          } else {
          	setTotalTime("0:00");
          }
        
          // While playing, seekRunnable is posted after 1000 ms.
          if (audioService.isPlaying())
            seekBar.postDelayed(seekRunnable, 1000);
        } else
          seekBar.setProgress(0);
      
        // A new listener is set on every refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SecondarySeekBarListener(this));
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Save the playlist
   */
  final void savePlaylist() {
    Intent saveIntent = new Intent(
        "com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.action.SAVE",
        null, this, Audio63296_PlaylistManager.class);
    
    saveIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63296_playlist.json");
    // The manager takes the playlist from a static setter, so it must be set before the SAVE
    // intent is sent.
    Audio63296_PlaylistManager.setCurrentPlaylist(playlist);

    // Now start saving the playlist
    startService(saveIntent);
  }

  /**
   * Called when something happens in an activity that we launched
   *
   * @param requestCode the code to identify the request
   * @param resultCode  the result code
   * @param data        data from the activity
   */
  @Override
  protected void onActivityResult(
      int requestCode,
      int resultCode,
      Intent data
  ) {
    super.onActivityResult(requestCode, resultCode, data);

    // Currently nothing to do
  }

  /**
   * Handle the back button
   */
  @Override
  public void onBackPressed() {
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Handle click events
   *
   * @param view the view that was clicked
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int itemId = view.getId();
      
      // Play hands the playlist to the service first, then starts at the current index, or at 0
      // when there is no playlist.
      if (itemId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          
          Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          
          audioIntent.putExtra(
              "com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0
          );
          // PLAYER_TYPE 0 matches the value onStart sends when binding.
          audioIntent.putExtra(
              "com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
              0
          );
          startService(audioIntent);
        }
      } else if (itemId == R.id.pause) {
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          
          startService(audioIntent);
        }
      } else if (itemId == R.id.stop) {
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(audioIntent);
        }
      } else if (itemId == R.id.prev) {
        // Prev and next drive the service only when it plays this playlist. Otherwise they only
        // move the selection and redraw the list.
        if (isPlayingPlaylist()) {
          Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          
          startService(audioIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
          
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (itemId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          
          startService(audioIntent);
        } else {
          if (playlist != null) {
            playlist.advance(AdvanceReason.MANUAL);
            
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
          
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (itemId == R.id.indicator_shuffle_box) {
        // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
          setPlaylistMode(
              PlaylistMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on)
          );
        else
          setPlaylistMode(
              PlaylistMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off)
          );
      } else if (itemId == R.id.indicator_repeat_box) {
        RepeatMode repeatMode = getRepeatMode();
        
        // Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(
                RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song)
            );
            break;
        
          case ONE_TRACK:
            setRepeatMode(
                RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs)
            );
            break;
        
          case ALL_TRACKS:
            setRepeatMode(
                RepeatMode.OFF,
                getString(R.string.repeat_is_off)
            );
            break;
        
          default:
            break;
        }
      }
    }
  }

  /**
   * Called when one of the context menu items is selected
   *
   * @param item the selected item
   *
   * @return <code>true</code> if the selection was handled,
   *         <code>false</code> if not
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean result;
    int itemId = item.getItemId();
    
    // Menu item IDs hold list positions (see onCreateContextMenu); -1 goes to the superclass.
    if (itemId != -1) {
      // Get the selected position
      int position = item.getItemId() + listOffset;
      
      // Groups: 1–3 set system sounds, 4 shares, 6 fetches track info, 11–12 download, 13 cancels
      // a download, 14–15 play, 16–18 pause, stop or rewind the current track, 19 deletes the
      // cached copy.
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled)
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        
        case 2:
          if (notificationEnabled)
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
          
        case 3:
          if (alarmEnabled)
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
          
        case 4:
          if (shareEnabled) {
            Intent shareIntent = null;
            
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              
              if (selectedItem != null) {
                String trackTitle = buildTrackLabel(selectedItem);

                // Fallback text is the app title when the label comes out empty.
                if (trackTitle.length() == 0) {
                  trackTitle = getString(
                      R.string.listening_to,
                      ActionBarHelper.getAppTitle(this, themeId)
                  );
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
              } else {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
              }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;
          
        case 6:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            
            if (selectedItem != null) {
              selectedItem.getType().isLiveStream();
              // onPrepareDialog starts the fetch for infoItem, so it must be set before the dialog
              // is shown.
              infoItem = selectedItem;
              showDialog(GETTING_TRACK_INFO_DILOG);
            }
          }
          break;
          
        case 11:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);

            // Only downloadable items that are not live streams are fetched.
            if (selectedItem != null
                && selectedItem.isDownloadable()
                && !selectedItem.getType().isLiveStream()) {
              // The bound cache service is used directly; without it, a DOWNLOAD intent starts the
              // service. Group 11 passes true both as the third download argument and as AUTOPLAY,
              // while group 12 passes false to both.
              if (cacheService != null)
                cacheService.download(selectedItem.getUri(), false, true);
              else {
                Intent startIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                startIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selectedItem.getUri());
                startIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
                startService(startIntent);
              }
            }
          }
          break;
          
        case 12:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
              
            if (selectedItem != null
                && selectedItem.isDownloadable()
                && !selectedItem.getType().isLiveStream()) {
              if (cacheService != null)
                cacheService.download(selectedItem.getUri(), false, false);
              else {
                Intent startIntent = new Intent(
                    "com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
                );
                
                startIntent.putExtra(
                    "com.MelreTor.AghaniKhalijya.extra.FROM_URI",
                    selectedItem.getUri()
                );
                startIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                startService(startIntent);
              }
            }
          }
          break;
          
        case 13:
          // Cancelling needs the bound cache service; without it, nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem selectedItem = playlist.getItem(position);
              
            if (selectedItem != null)
              cacheService.cancelDownload(selectedItem.getUri());
          }
          break;
          
        case 14:
          // Play now
          playTrack(position);
          break;
          
        case 15:
          playTrack(position);
          break;
          
        case 16:
          if (audioService != null && playlist != null) {
            boolean isPlayingThisTrack = false;
            
            // Pause, stop and rewind act only when this row is the current track of the playlist
            // the service is playing.
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position))
              isPlayingThisTrack = true;
            
            if (isPlayingThisTrack) {
              // Need to tell it to pause
              audioService.refresh();
              audioService.setAutoPlay(false);
              // Translate into an intent and send to the service
              Intent pauseIntent = new Intent(
                  audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass()
              );
              startService(pauseIntent);
            }
          }
          break;
          
        case 17:
          if (audioService != null && playlist != null) {
            boolean isPlayingThisTrack = false;
            
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position))
              isPlayingThisTrack = true;
            
            if (isPlayingThisTrack) {
              // Need to tell it to stop
              audioService.refresh();
              audioService.setAutoPlay(false);
              
              Intent stopIntent = new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()
              );
              
              startService(stopIntent);
            }
          }
          break;
          
        case 18:
          if (audioService != null && playlist != null) {
            boolean isPlayingThisTrack = false;
            boolean needRefresh = false;
            
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position))
              isPlayingThisTrack = true;
            
            // Rewinding seeks the service to 0 and clears the cached resume position. For other
            // rows, only the resume position is cleared, which needs the cache service.
            if (isPlayingThisTrack) {
              audioService.refresh();
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              
              if (cacheService != null)
                cacheService.setProgress(playlist.getUri(position), 0);
              
              needRefresh = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              needRefresh = true;
            }
            
            // Notify the list of what changed
            if (needRefresh) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
          
        case 19:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            
            if (selectedItem != null) {
              // The bound cache service deletes directly; otherwise a DELETE intent starts the
              // service with the URI.
              if (cacheService != null)
                cacheService.deleteItem(selectedItem.getUri());
              else {
                Intent startIntent = new Intent(
                    "com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
                );
                
                startIntent.putExtra(
                    "com.MelreTor.AghaniKhalijya.extra.FROM_URI",
                    selectedItem.getUri()
                );
                startService(startIntent);
              }
            }
          }
          break;
          
        default:
          // Unknown groups go to the superclass, and its result is returned as is.
          return super.onContextItemSelected(item);
      }

      result = true;
    } else
      result = super.onContextItemSelected(item);

    return result;
  }

  /**
   * Called when the activity is created
   *
   * @param savedInstanceState the app state data
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The content view must be set before any findViewById below.
    setContentView(R.layout.audio_list);

    // Inflate the player controls
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    
    if (viewStub != null) {
        viewStub.setLayoutResource(R.layout.music_controls);
        // -1 equals View.NO_ID, so the inflated controls keep the ID from their own layout.
        viewStub.setInflatedId(-1);
        
        View music = viewStub.inflate();
        
        if (music == null) {
        	viewStub.setVisibility(View.GONE);
        } else {
          TextView trackTitle = (TextView)
              music.findViewById(R.id.track_title);
          
          if (trackTitle != null) {
            // A colour that fails to parse leaves the default text colour.
            try {
              trackTitle.setTextColor(ColorParser.parse("#dedede"));
            } catch (IllegalArgumentException e) {
              // Do nothing
            }
          }
      }
    }
    
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    
    View shuffleBox = findViewById(R.id.indicator_shuffle_box);
    
    if (shuffleBox != null)
      shuffleBox.setOnClickListener(this);
    
    View repeatBox = findViewById(R.id.indicator_repeat_box);
    
    if (repeatBox != null)
      repeatBox.setOnClickListener(this);
    
    // -1 means no theme has been chosen yet; a retained value is kept.
    if (themeId == -1)
      themeId = ActionBarHelper.getThemeStyle(this);
    
    ActionBar actionBar = getSupportActionBar();
    
    if (actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, false, styler.shouldUseHomeAsUp(this, "classic"));
      ActionBarHelper.applyTheme(this, actionBar, themeId);
    }
    
    ListView list = getListView();
    
    // Set context menu click listener
    registerForContextMenu(list);
    
    backgroundImage = (ImageView)
        findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.load(
          backgroundImage,
          getResources(),
          R.drawable.audio63296_background_image
      );
    }
    
    View background = findViewById(R.id.background_frosting);
    
    // 0x7f333333 is grey 0x333333 with alpha 0x7f, that is 127 of 255, about half opaque.
    if (background != null)
      background.setBackgroundColor(0x7f333333);
    
    // true if track info was being shown or fetched
    boolean trackInfoRequested;
    
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // Track info counts as requested if an item was being fetched or the dialog was showing.
      trackInfoRequested = infoItem != null ? true : showingTrackInfo;
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title view from the saved status text.
      if (statusText != null)
        setTrackTitle(statusText);
      progressShown = savedInstanceState.getBoolean(
          "StartProgressWhenActionReady"
      );
      // Restored so a recreated activity keeps the refresh item and a pending progress request.
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean(
          "PlaylistIsExpandable"
      );
    } else {
      trackInfoRequested = false;
    }

    pendingSync = false;

    // When the manager is already running, no load starts here; only the expandable flag and the
    // progress indicator are handled.
    if (!Audio63296_PlaylistManager.isLoadingOrExpanding(this)) {
      // Load playlist if not already loaded
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio63296_track_types,
          R.array.Audio63296_track_files
      );
      
      if (playlistExpandable) {
        // Assume we'll need to refresh
        needRefresh = true;
        
        // Accept a saved playlist up to a day old, or any age while
        // track info is shown
        loadPlaylist(
            !showingTrackInfo && !trackInfoRequested ?
                86400000L :
                0L
        );
      } else {
        // Load from resources
        playlist = new PlaylistBuilder(this)
            .setId("Audio63296/playlist_470092_499528_63296")
            .setTrackResources(
                this,
                R.array.Audio63296_track_files,
                R.array.Audio63296_track_titles,
                R.array.Audio63296_track_descriptions,
                R.array.Audio63296_track_types
            )
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();

        // A playlist built from resources is ready at once, so the list is filled immediately.
        refreshList(list);
      }
    } else {
      // After recreation, these flags were already restored from savedInstanceState and are kept.
      if (savedInstanceState == null) {
        // Check if the playlist loaded from resources can be expanded
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio63296_track_types,
            R.array.Audio63296_track_files
        );
        if (playlistExpandable) {
          // Assume we'll need to refresh
          needRefresh = true;
        }
      }
      
      // An expansion still in progress shows the indicator again.
      if (Audio63296_PlaylistManager.isExpanding(this))
        showProgress();
    }

    // Make volume control apply only to music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    ActivityTracker.onCreate(this);
    LifecycleTracker.track(this);
    
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    // Recorded as one of the Surface.ROTATION_* values.
    if (display != null)
      displayRotation = display.getRotation();
  }

  /**
   * Called when a context menu is to be created
   *
   * @param menu     the context menu
   * @param view     the view for the menu
   * @param menuInfo menu information
   */
  @Override
  public void onCreateContextMenu(
      ContextMenu menu,
      View view,
      ContextMenu.ContextMenuInfo menuInfo
  ) {
    super.onCreateContextMenu(menu, view, menuInfo);
    // The list view registered in onCreate supplies AdapterContextMenuInfo; other menu info would
    // fail this cast.
    AdapterView.AdapterContextMenuInfo list =
        (AdapterView.AdapterContextMenuInfo) menuInfo;
    
    // Item IDs store the raw list position, and onContextItemSelected adds listOffset again.
    int selectedItem = list.position + listOffset;
    
    // No entries are added unless the position maps to a valid playlist index.
    if (playlist != null && playlist.isValidIndex(selectedItem)) {
      AudioItem item = playlist.getItem(selectedItem);
      
      if (item != null) {
        // Show the current track name
        menu.setHeaderTitle(item.getTitle());
        // Track info is offered only when an item exists at that index.
        menu.add(
            6,
            list.position,
            0,
            R.string.audio_context_menu_track_info
        );
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneEnabled) {
        // The ringtone entry is hidden on devices without telephony.
        if (isTelephonyAvailable()) {
          menu.add(
              1,
              list.position,
              0,
              R.string.audio_context_menu_ringtone
          );
        }
      }
      if (notificationEnabled) {
        menu.add(
            2,
            list.position,
            0,
            R.string.audio_context_menu_notification_sound
        );
      }
      if (alarmEnabled) {
        menu.add(
            3,
            list.position,
            0,
            R.string.audio_context_menu_alarm_sound
        );
      }
      if (shareEnabled) {
        menu.add(
            4,
            list.position,
            0,
            R.string.audio_context_menu_share
        );
      }
      if (item != null) {
        // A remote file is offered for download until it is cached, then for removal from the
        // cache (groups 12 and 19); any track can be rewound (group 18).
        if (item.isDownloadable()) {
          if (isTrackCached(item.getUri()))
            menu.add(19, list.position, 0, R.string.audio_context_menu_delete_cached);
          else
            menu.add(12, list.position, 0, R.string.audio_context_menu_download);
        }
        menu.add(18, list.position, 0, R.string.audio_context_menu_rewind);
      }
    }
  }

  /**
   * Create a dialog
   *
   * @param id the dialog ID
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // The framework creates each dialog once per ID; onPrepareDialog refreshes it every time it is
    // shown.
    Dialog dialog;
    
    switch (id) {
      case ABOUT_DIALOG:
        dialog = AboutDialogFactory.createAboutDialog(this);
        break;
        
      case TRACK_INFO_DIALOG:
        // Inflate custom layout
        LayoutInflater inflater = LayoutInflater.from(this);
        
        // infoView is kept so onPrepareDialog and onSaveInstanceState can reach its subviews.
        infoView = inflater.inflate(
            R.layout.audio_track_info,
            null
        );
        // Create the dialog
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(infoView)
            .setPositiveButton(
                android.R.string.ok,
                new SecondaryDialogClickListener(this)
            )
            .setOnCancelListener(
                new SecondaryDialogCancelListener(this)
            )
            .create();
        break;
        
      case GETTING_TRACK_INFO_DILOG:
        // Create the dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        
        dialog = progressDialog;
        progressDialog.setMessage(
            getString(R.string.getting_track_info)
        );
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog is handed to SecondaryCancelTaskListener.
        progressDialog.setOnCancelListener(
            new SecondaryCancelTaskListener(this)
        );
        break;
        
      default:
        // IDs not handled here go to the superclass.
        dialog = super.onCreateDialog(id);
        break;
    }
    
    return dialog;
  }

  /**
   * Create the options menu
   *
   * @param menu the menu
   *
   * @return <code>true</code>
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // The share intent is built when the menu is created, from the track known at that moment.
    if (shareMenuEnabled) {
      // Populate the share intent
      MenuItem shareItem = menu.findItem(R.id.share);
      
      if (shareItem != null) {
        ShareActionProvider shareAction =
            (ShareActionProvider) shareItem.getActionProvider();
        
        if (shareAction != null) {
          shareAction.setShareHistoryFileName("share_history.xml");
          shareAction.setShareIntent(buildShareIntent());
        }
      }
    } else
      menu.removeItem(R.id.share);

    inflater.inflate(R.menu.default_options_menu, menu);
    
    // The refresh item is kept only when needed. A progress request made before the menu existed
    // is replayed here.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      
      if (progressShown)
        showProgress();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Handle item clicks
   *
   * @param item the item that was selected
   *
   * @return <code>true</code> if the click was handled,
   *         <code>false</code> if not
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Handle all of the possible menu actions.
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
          startService(stopIntent);
        }
        result = true;
        break;
        
      case R.id.refresh:
        // Save position so
        // we can put it back after refreshing
        savePosition();
        expandPlaylist();
        result = true;
        break;
        
      case R.id.share:
        startActivity(buildShareIntent());
        result = true;
        break;
        
      // Shuffle items return false, so they still reach ActionBarHelper and then the superclass.
      case R.id.shuffle_mode_on:
        setPlaylistMode(PlaylistMode.SHUFFLE, null);
        result = false;
        break;
        
      case R.id.shuffle_mode_off:
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        result = false;
        break;
        
      // Repeat items are handled only when a playlist exists; otherwise they fall through.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          result = true;
        } else
          result = false;
        break;
        
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          result = true;
        } else
          result = false;
        break;
        
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          result = true;
        } else
          result = false;
        break;
        
      case R.id.goto_current_track:
        if (playlist != null) {
          AudioService service = audioService;
        }
        
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        
        result = true;
        break;
        
      default:
        result = false;
        break;
    }
    
    // Items handled here or by ActionBarHelper return true without calling the superclass.
    if (result || ActionBarHelper.handleOptionsItem(this, item))
      result = true;
    else
      // Deferring to the base class is important for
      // allowing the framework to work
      result = super.onOptionsItemSelected(item);
    
    return result;
  }

  /**
   * Called when a list item is clicked
   *
   * @param list     the ListView with the item
   * @param view     the View selected
   * @param position the position clicked
   * @param id       the item id that was clicked
   */
  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    int trackIndex = position + listOffset;
    
    // Negative track indexes are ignored and only passed to the superclass.
    if (trackIndex >= 0)
      playTrack(trackIndex);
    
    super.onListItemClick(list, view, position, id);
  }

  /**
   * Called when the activity is paused
   */
  @Override
  protected void onPause() {
    ActivityTracker.onPause(this);
    super.onPause();
    
    // The position is saved on every pause so refreshList can restore it later.
    savePosition();
    retainingConfig = false;
  }

  /**
   * Called when a dialog is about to be shown
   *
   * @param id     the dialog ID
   * @param dialog the dialog
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    // Runs each time a dialog is shown. The track info fields are filled from the info* fields,
    // and an empty field hides its heading, line and text together.
    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo) {
        // Show metadata if set
        if (infoView != null) {
          // Show title
          TextView subView =
              (TextView) infoView.findViewById(R.id.title_text);
          
          if (subView != null) {
            // A missing title shows track_has_no_title instead of hiding the row.
            if (infoTitle != null && infoTitle.length() > 0)
              subView.setText(infoTitle);
            else
              subView.setText(
                  getString(R.string.track_has_no_title)
              );
          }
          
          // Show artist info
          View artistHeadingView = infoView.findViewById(R.id.artist_heading);
          View artistLineView = infoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView)
              infoView.findViewById(R.id.artist_text);
          
          if (infoArtist != null && infoArtist.length() > 0) {
            if (artistHeadingView != null)
              artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
              artistLineView.setVisibility(View.VISIBLE);
            if (artistView != null) {
              artistView.setText(infoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null)
              artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
              artistLineView.setVisibility(View.GONE);
            if (artistView != null)
              artistView.setVisibility(View.GONE);
          }
          
          // Show album name
          View albumHeadingView = infoView.findViewById(R.id.album_heading);
          View albumLineView = infoView.findViewById(R.id.album_line);
          TextView albumView = (TextView)
              infoView.findViewById(R.id.album_text);
          
          if (infoAlbum != null && infoAlbum.length() > 0) {
            if (albumHeadingView != null)
              albumHeadingView.setVisibility(View.VISIBLE);
            if (albumLineView != null)
              albumLineView.setVisibility(View.VISIBLE);
            if (albumView != null) {
              albumView.setText(infoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null)
              albumHeadingView.setVisibility(View.GONE);
            if (albumLineView != null)
              albumLineView.setVisibility(View.GONE);
            if (albumView != null)
              albumView.setVisibility(View.GONE);
          }
          
          // Show year
          View yearHeadingView = infoView.findViewById(R.id.year_heading);
          View yearLineView = infoView.findViewById(R.id.year_line);
          TextView yearView = (TextView)
              infoView.findViewById(R.id.year_text);
          
          if (infoYear != null && infoYear.length() > 0) {
            if (yearHeadingView != null)
              yearHeadingView.setVisibility(View.VISIBLE);
            if (yearLineView != null)
              yearLineView.setVisibility(View.VISIBLE);
            if (yearView != null) {
              yearView.setText(infoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null)
              yearHeadingView.setVisibility(View.GONE);
            if (yearLineView != null)
              yearLineView.setVisibility(View.GONE);
            if (yearView != null)
              yearView.setVisibility(View.GONE);
          }
          
          // Show Shoutcast metadata
          View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView)
              infoView.findViewById(R.id.shoutcast_text);
          
          if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null)
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            if (shoutcastLineView != null)
              shoutcastLineView.setVisibility(View.VISIBLE);
            if (shoutcastView != null) {
              shoutcastView.setText(infoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null)
              shoutcastHeadingView.setVisibility(View.GONE);
            if (shoutcastLineView != null)
              shoutcastLineView.setVisibility(View.GONE);
            if (shoutcastView != null)
              shoutcastView.setVisibility(View.GONE);
          }
          
          // Show description
          View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
          View descriptionLineView = infoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView)
              infoView.findViewById(R.id.description_text);
          
          if (infoDescription != null && infoDescription.length() > 0) {
            if (descriptionHeadingView != null)
              descriptionHeadingView.setVisibility(View.VISIBLE);
            if (descriptionLineView != null)
              descriptionLineView.setVisibility(View.VISIBLE);
            if (descriptionView != null) {
              descriptionView.setText(infoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              ScrollView scrollView = (ScrollView)
                  infoView.findViewById(R.id.scrollview);
              
              if (scrollView != null) {
                // Posted to the view's queue, so it runs after the current pass rather than
                // immediately.
                scrollView.post(
                    new SecondaryScrollRunnable(this, scrollView)
                );
              }
            }
          } else {
            if (descriptionHeadingView != null)
              descriptionHeadingView.setVisibility(View.GONE);
            if (descriptionLineView != null)
              descriptionLineView.setVisibility(View.GONE);
            if (descriptionView != null)
              descriptionView.setVisibility(View.GONE);
          }
        }
      }
      // Otherwise metadata isn't set yet
    } else if (id == GETTING_TRACK_INFO_DILOG) {
      // Start getting the info
      final AudioItem item = infoItem;
      
      // Without an item, an error runnable is posted instead of starting a fetch.
      if (item != null) {
        // Remote tracks
        if (item.getType().isLiveStream()) {
          // Live streams fetch metadata remotely from their URI; other items read an asset file or
          // a stream.
          infoItem = item;
          
          RemoteTrackInfoTask remoteFetchTask =
              new RemoteTrackInfoTask(new MetadataCallback(this, item));
          
          fetchTask = remoteFetchTask;
          // Start getting the remote metadata
          remoteFetchTask.execute(item.getUri());
        } else {
          infoItem = item;
          
          SecondaryInfoCallback callback = new SecondaryInfoCallback(this, item);
          
          // If it's an asset
          if (item.isAsset()) {
            // fetchTask holds whichever task is running, so onDestroy can cancel it.
            AssetLoadTask assetLoadTask = new AssetLoadTask(callback);
            
            fetchTask = assetLoadTask;
            
            try {
              // Open the file for reading
              String trackName = item.getUri();
              // Without a playlist there is no folder. A null or empty audio folder means the URI
              // is the asset name itself; folder "audio" and URI "a.mp3" give "audio/a.mp3".
              String audioFolder = playlist != null ? playlist.getFolder() : null;
              String assetName;
              
              if (audioFolder != null && !"".equals(audioFolder)) {
                // If we have an audio folder specified
                assetName = audioFolder + "/" + trackName;
              } else
                assetName = trackName;
              
              AssetFileDescriptor assetDescriptor =
                  getAssets().openFd(assetName);
              
              assetLoadTask.execute(assetDescriptor);
            } catch (IOException e) {
              // If the asset cannot be opened, the task and item are cleared and the fallback runs
              // through the handler.
              e.printStackTrace();

              fetchTask = null;
              infoItem = null;

              final SecondaryInfoFallback runnable =
                  new SecondaryInfoFallback(this, item);
              
              if (handler != null)
                handler.post(runnable);
            }
          } else {
            // Items that are neither live streams nor assets fetch metadata from their URI as a
            // stream.
            FileLoadTask streamFetchTask = new FileLoadTask(callback);
            
            fetchTask = streamFetchTask;
            streamFetchTask.execute(item.getUri());
          }
        }
      } else {
        if (handler != null) {
          handler.post(new SecondaryInfoErrorRunnable(this));
        }
      }
    }
  }

  /**
   * Called before the options menu is displayed
   *
   * @param menu the options menu
   *
   * @return <code>true</code> to show the menu
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the item for the current shuffle mode
    MenuItem shuffleMenuItem =
        menu.findItem(R.id.shuffle_mode);
    
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      
      if (shuffleMenu != null) {
        PlaylistMode shuffleMode = getPlaylistMode();
        MenuItem shuffleModeMenuItem;

        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        if (shuffleMode == PlaylistMode.SEQUENTIAL) {
          shuffleModeMenuItem = shuffleMenu.findItem(
              R.id.shuffle_mode_off
          );
        } else {
          shuffleModeMenuItem = shuffleMenu.findItem(
              R.id.shuffle_mode_on
          );
        }
        
        if (shuffleModeMenuItem != null)
          shuffleModeMenuItem.setChecked(true);
      }
    }

    // The same variable is reused for the repeat submenu.
    shuffleMenuItem = menu.findItem(R.id.repeat_mode);
    if (shuffleMenuItem != null) {
      SubMenu repeatMenu = shuffleMenuItem.getSubMenu();
      
      if (repeatMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int menuId;
        
        switch (repeatMode) {
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
            
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
            
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
            
          // Unknown repeat modes check the off item.
          default:
            menuId = R.id.repeat_mode_off;
            break;
        }
        
        shuffleMenuItem = repeatMenu.findItem(menuId);
        
        if (shuffleMenuItem != null)
          shuffleMenuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Called when the activity is restarted
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Only expandable playlists are reloaded. An EXPANDED status expands again; a SAVED one loads
    // a file up to 86400000 ms (24 h) old.
    if (playlistExpandable) {
      ActivityTracker.onRestart();
      
      PlaylistStatus status = Audio63296_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  /**
   * Restore the activity state when it is created
   *
   * @param savedInstanceState the activity's state data
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    
    // Applied in onResume, which runs after this method.
    listState = savedInstanceState.getParcelable("listState");
  }

  /**
   * Resume a paused activity
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    
    ActivityTracker.onResume(this);
  }

  /**
   * Called when configuration changes
   *
   * @return the custom object whose state we should keep
   *         for the next activity instance
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    // Stays true until the next onPause clears it.
    retainingConfig = true;  
    
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Save the instance state before un-creating the activity
   *
   * @param outState the instance state data
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // Also kept in listState, which onResume applies and clears.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    if (infoItem != null)
      outState.putParcelable("GettingTrackInfo", infoItem);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // The scroll offset is read and written only while the info dialog is showing.
    if (showingTrackInfo && infoView != null) {
      View scrollView = infoView.findViewById(R.id.scrollview);
      
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressShown);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Handle starting the activity
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    ActivityTracker.onStart(this);
    // Applied on every start, using the theme chosen in onCreate.
    ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service unless bound or binding already
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      // PLAYER_TYPE 0 matches the value the play button sends.
      Intent startIntent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), playerConnection, Context.BIND_AUTO_CREATE);
    
    // Receivers are registered here and unregistered in onStop, so broadcasts reach the activity
    // only while it is started.
    if (audioServiceReceiver == null) {
      IntentFilter farIntentFilter = new IntentFilter(
          "com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED"
      );
    
      farIntentFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
      farIntentFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
      farIntentFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
      farIntentFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
      farIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Audio63296$AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, farIntentFilter);
    }
    
    if (ringtoneReceiver == null) {
      // Listen for when the user sets a ringtone
      IntentFilter ringtoneFilter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
      
      ringtoneFilter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new Audio63296$SetRingtoneReceiver(this);
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
    
    if (cacheServiceReceiver == null) {
      // Rows are drawn again when the cache loads, gets or loses a track
      IntentFilter cacheFilter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");

      cacheFilter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new Audio63296$AudioCacheServiceReceiver();
      cacheServiceReceiver.activity = this;
      registerReceiver(cacheServiceReceiver, cacheFilter);
    }
    
    if (playlistReceiver == null) {
      // Receive events from the playlist manager
      IntentFilter playlistFilter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      playlistFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63296.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new Audio63296$PlaylistManagerReceiver(this);
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, playlistFilter);
    }
    
    // With no service bound yet, this only disables the seek bar.
    refreshSeekBar();
  }

  /**
   * Handle stopping the activity
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save an expandable playlist unless the manager is already saving it.
    if (playlistExpandable && !Audio63296_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // Cancel the loader task, if any, when leaving the started state.
    if (loaderTask != null) {
      loaderTask.cancel(true);
      loaderTask = null;
    }

    // Unbind only when bound. Both flags are reset so the next onStart binds again.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(playerConnection);
      cacheServiceBound = false;
    }
      
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (cacheServiceReceiver != null) {
      unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }
    
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Cached views are cleared; setTrackTitle and refreshSeekBar look them up again.
    trackTitleView = null;
    seekBar = null;
    
    // Also clears any progress request still waiting for the menu.
    hideProgress();
    
    ActivityTracker.onStop(this);
  }

  /**
   * Handle when the user leaves the application
   */
  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }

  /* Package-private statics for the helpers of this screen */

  /**
   * Read where the helpers refresh the player state; it only tells whether debugging is on.
   */
  static boolean isDebugEnabled() {
    return debugEnabled;
  }

  /**
   * A paused service makes the elapsed time blink.
   */
  static void startBlinking(Audio63296 audio) {
    if (audio.progressTimer != null)
      audio.progressTimer.startBlinking();
  }

  /**
   * The pending sync starts the first track.
   */
  static void playFirstTrack(Audio63296 audio) {
    audio.playTrack(0);
  }

  /**
   * Clears the pending sync once it has been applied.
   */
  static void clearPendingSync(Audio63296 audio) {
    audio.pendingSync = false;
  }

  /**
   * Shows the current shuffle and repeat modes.
   */
  static void updateIndicators(Audio63296 audio) {
    audio.updateShuffleIndicator(audio.getPlaylistMode());
    audio.updateRepeatIndicator(audio.getRepeatMode());
  }

  /**
   * Forgets the cache service once it is gone.
   */
  static void clearCacheService(Audio63296 audio) {
    audio.cacheService = null;
  }

  /**
   * The item whose info was fetched is done with.
   */
  static void clearInfoItem(Audio63296 audio) {
    audio.infoItem = null;
  }

  /**
   * New track info is shown from its top.
   */
  static void resetTrackInfoScroll(Audio63296 audio) {
    audio.infoScrollY = 0;
  }

  /**
   * The info fetch is over.
   */
  static void clearInfoTask(Audio63296 audio) {
    audio.fetchTask = null;
  }
}
