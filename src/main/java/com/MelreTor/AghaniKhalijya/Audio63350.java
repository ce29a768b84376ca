/*
 * Runs the track-list screen. It shows the playlist in a list, binds to the audio service and the
 * audio cache service while started, and turns row clicks, context-menu choices, control buttons
 * and options-menu items into service calls or service intents. The playlist is either built at
 * once from resource arrays or, when expandable, loaded and expanded by the playlist manager,
 * whose results come back through receivers registered in onStart and removed in onStop. Repeat
 * and shuffle modes live in shared preferences and are pushed onto both the activity's playlist
 * and the service's. Track info is fetched by a background task behind a progress dialog and shown
 * in a second dialog whose fields survive recreation through the saved instance state.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
 * The main activity for the Audio63350 podcast.
 */
public class Audio63350 extends SherlockListActivity implements View.OnClickListener
{
  // The group IDs of the context menu categories.
  private static final int EDIT_RINGTONE_CATEGORY = 1;
  private static final int EDIT_NOTIFICATION_CATEGORY = 2;
  private static final int EDIT_ALARM_CATEGORY = 3;
  private static final int SHARE_CATEGORY = 4;
  private static final int TRACK_INFO_CATEGORY = 6;
  private static final int CACHE_AND_PLAY_CATEGORY = 11;
  private static final int CACHE_CATEGORY = 12;
  private static final int COPY_TO_INTERNAL_CATEGORY = 13;
  private static final int PLAY_CATEGORY = 14;
  private static final int RESUME_CATEGORY = 15;
  private static final int PAUSE_CATEGORY = 16;
  private static final int STOP_CATEGORY = 17;
  private static final int RESET_PLAYBACK_POSITION_CATEGORY = 18;
  private static final int DELETE_CACHED_COPY_CATEGORY = 19;

  // The dialog IDs.
  private static final int ABOUT_DIALOG = 0;
  /**
   * IDs passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it
   * before it is shown.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;

  /**
   * Static, so shared by every instance; assigned only here and read only through refreshStatus.
   */
  private static boolean autoStart = true;

  // This is used for checking the background preference.
  private static HomeUpChecker themeHelper = new HomeUpChecker();

  // The player type read from the podcast preferences.
  private PlayerType streamType = PlayerType.STREAM;

  // *********************************************
  // Variables to support UI elements.
  // *********************************************

  // The MenuItem that goes into the action bar when a refresh is in progress.
  private MenuItem refreshMenuItem;

  // The tasks that are fetching data.
  private CacheSyncTask fetchTask;

  // The TextView that shows the track title.
  private TextView trackTitleView;

  // The task that is getting the pending track info.
  MetadataTask pendingDownload;
  /**
   * The track whose info the progress dialog is fetching; it is saved as a parcelable so a
   * recreated activity still knows which track was pending.
   */
  AudioItem pendingTrackItem;

  // Set to true if the refresh spinner should be shown as soon as the
  // refresh action is ready.
  private boolean refreshInProgress;

  // Set to true if the refresh option should appear on the options menu.
  private boolean needRefreshAction;
  /**
   * When true, the next refreshList may start track 0; onCreate sets it false and refreshList
   * clears it after its check.
   */
  boolean needsPlaylistSync;

  // Set to true if the podcast is able to expand its playlist.
  private boolean playlistExpandable;

  // Set to true if the track info is being displayed.
  boolean showingTrackInfo;

  // Strings for the TextViews in the track info dialog.
  String trackInfoTitle;
  /**
   * Kept in the saved instance state so the info dialog can be refilled after recreation; a null
   * or empty field hides its rows in onPrepareDialog.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Inflated in onCreateDialog; onPrepareDialog fills its children and onSaveInstanceState reads
   * its scroll offset.
   */
  private View trackInfoView;

  // The current offset into the UI list.  We store it because we need it often
  // to convert from UI list indices to data indices.
  private int listOffset;

  // The scroll position for the track info dialog.
  int trackInfoScrollY;

  // The text that shows what's currently playing.
  String statusText;

  /**
   * Set by onRestoreInstanceState and applied once in onResume, which nulls it afterwards.
   */
  private Parcelable savedListState;

  // The TextViews that show the current and total times for the music.
  TextView timeCurrentView;
  private TextView timeTotalView;

  // The seek bar for the currently selected track.
  SeekBar seekBar;

  // The background image.
  private ImageView backgroundImage;

  // The buttons for the play/pause controls.
  private ImageButton playButton;
  private ImageButton pauseButton;

  // These are the objects that represent the media audio service and its
  // connection.

  AudioService audioService;
  /**
   * Bound in onStart when neither bound nor requested, and unbound in onStop while serviceBound is
   * true; each connection object is given this activity.
   */
  private ServiceConnection audioServiceConnection = 
      new PlayerServiceConnection(this);

  /**
   * Bound in onStart only while isStartupHandled is false and unbound in onStop only while it is
   * true.
   */
  AudioCacheService audioCacheService;
  private ServiceConnection cacheServiceConnection = 
      new CacheServiceConnection4(this);

  /**
   * Looks the seek bar up again on each call and enables it only when this screen's playlist is
   * the one the service holds. Once the service is prepared, its duration and position are copied
   * into the bar and both time texts, with -1 from the service shown as 0:00. Example: position
   * 65000 and duration 180000 give progress 65000 of a 180000 maximum, with both texts from
   * TimeFormatter. While playing it schedules seekRunnable for one second later. A new listener is
   * attached on every call.
   */
  final void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingPlaylist()))
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());

          // We may need to set the track title, because the audio may already
          // be playing.
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentSeekPosition = audioService.getPosition();
          if (currentSeekPosition != -1)
          {
            seekBar.setProgress(currentSeekPosition);
            setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            // Schedules the next progress update one second (1000 ms) ahead.
            seekBar.postDelayed(seekRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        
        // Listen for changes from the user.

        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Disabled rather than hidden when the service is unbound or is playing another playlist.
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Shows exactly one of the two buttons: pause when playing and this screen's playlist is the
   * service's, play otherwise. Each button is looked up once and then cached in its field.
   */
  void updatePlayPauseButtons(boolean isPlaying)
  {
    // A playing state is ignored when the service is playing a different playlist, so this screen
    // then offers play.
    boolean showPause = isPlaying && isPlayingPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Used to post the track info callbacks.
  private final Handler handler = new Handler();

  // Used to make the current time blink.
  ProgressTicker seekUpdater = new ProgressTicker(new BlinkRunnable3(this));

  // Updates the current seek position while the audio plays.
  Runnable seekRunnable = new ProgressUpdateRunnable4(this);

  // The Audio63350 playlist.
  Playlist playlist;
  MetadataTask playlistLoader;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so registrations and unregistrations stay paired.
   */
  private Audio63350$AudioServiceReceiver audioServiceReceiver;
  private Audio63350$PlaylistManagerReceiver playlistManagerReceiver;
  private Audio63350$SetRingtoneReceiver setRingtoneReceiver;
  private Audio63350$AudioCacheServiceReceiver cacheServiceReceiver;

  /**
   * Created once by showToast and reused with new text for each later message.
   */
  private Toast toast = null;

  // A flag that indicates whether the audio service is bound.
  boolean serviceBound = false;

  // A flag that indicates whether a bind request has been made but not granted.
  private boolean bindRequested = false;

  // Set to true while the activity is being retained for a configuration
  // change.
  private boolean retainingConfig;

  /**
   * onStart binds the cache service only while this is false, and onStop unbinds it only while it
   * is true and then clears it.
   */
  boolean isStartupHandled;

  /**
   * Flags that gate the context-menu entries and the share item in the options menu; all start
   * true.
   */
  boolean isBusy = false;  
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * -1 means not yet read; onCreate fills it from ActionBarHelper only while it is still -1.
   */
  int actionBarTheme = -1;

  /**
   * The refresh item exists only after onCreateOptionsMenu runs, so when it is missing the request
   * is remembered in refreshInProgress and replayed there.
   */
  private void showRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      // Cleared once the spinner is really attached, so the menu does not replay it.
      refreshInProgress = false;
    }
    else
    {
      refreshInProgress = true;
    }
  }

  /**
   * Also clears the pending flag, so a later menu creation does not bring the spinner back.
   */
  final void hideRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    refreshInProgress = false;
  }

  // Stops the blinking of the current time.
  void stopBlinking()
  {
    // After stopping, the time is forced visible so it is not left hidden by the blink.
    if ((seekUpdater != null) && (timeCurrentView != null))
    {
      seekUpdater.stopBlinking();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  // Starts the blinking of the current time.
  void startBlinking()
  {
    if (seekUpdater != null)
    {
      seekUpdater.startBlinking();
    }
  }

  /**
   * Used on a Stopped broadcast; the seek bar is looked up if onStop dropped it, and the time text
   * resets to 0:00 even without a bar.
   */
  void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Both icons are redrawn from the stored preferences, not from the playlist.
   */
  void updateIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  void playFirstTrack()
  {
    playTrack(0);
  }

  // Returns true if the audio cache holds a copy of the given track.
  boolean isTrackCached(String uri)
  {
    // False without a bound cache service or with a null or empty URI; otherwise true only if a
    // file exists at the path the cache service gives for that URI.
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(audioCacheService.getPath(uri)).exists();
  }

  // Hands the new playlist to the audio service, keeping the track that the
  // service is currently playing selected.
  void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a bound service or a new playlist. If the service holds no playlist,
    // the new one is handed over unchanged. If it holds the activity's own playlist object, only
    // the playback state is copied. Otherwise the service's playlist must be the same playlist by
    // isSamePlaylist, or the method returns without handing anything over. The playing track's
    // index is then carried into the new playlist before it is handed over, and the service
    // refreshes.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepareSync();
        // Callers set this.playlist to the new playlist first, so this test spots a service
        // already holding that very object.
        if (!servicePlaylist.isSameInstance(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service's own index is reused only while the new playlist's item at it matches
          // what is playing.
          // Otherwise the playing item is searched for in the new playlist, first as an item and
          // then by URI; -1 means no match.
          int playlistItemIndex = servicePlaylist.getCurrentIndex();
          if ((!newPlaylist.isValidIndex(playlistItemIndex)) ||
              (!AudioItem.isSameItem(newPlaylist.getItem(playlistItemIndex),
                  audioService.getCurrentItem())))
          {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              // Example: the service was at index 3, but the new playlist has the playing track at
              // 5; item 3 fails isSameItem, indexOf finds 5, and 5 becomes current. If both
              // searches give -1, the new playlist keeps its own index.
              playlistItemIndex = newPlaylist.indexOf(audioItem);
              if (playlistItemIndex == -1)
              {
                playlistItemIndex = newPlaylist.indexOfUri(audioItem.getUri());
              }
            }
            else
            {
              playlistItemIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(playlistItemIndex))
          {
            newPlaylist.setCurrentIndex(playlistItemIndex);
          }
        }
        // Copied whenever the service had a playlist, matched or not, so the rows reflect whether
        // the service is playing, paused or stopped.
        newPlaylist.setPlaybackState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  /**
   * Saves the list scroll position and the playlist state every time the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause()
  {
    ActivityTracker.onPause(this);
    super.onPause();

    // Save the current position of the list.
    savePlaybackPosition();
    // onRetainNonConfigurationInstance runs after onStop, so clearing here resets the flag at the
    // start of each teardown before it can be set again.
    retainingConfig = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Restores the list scroll state kept across recreation, then drops it so later resumes do not
    // jump back.
    if (savedListState != null)
    {
      getListView().onRestoreInstanceState(savedListState);
      savedListState = null;
    }
  
    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Remember that the activity is being recreated for a configuration
    // change.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  protected void onDestroy()
  {
    ActivityTracker.onDestroy(this);
    super.onDestroy();
 
    AudioService audioServiceCopy = audioService;

    // Cancels any track-info fetch still running and forgets it and its track, since the activity
    // is going away.
    if (pendingDownload != null)
    {
      pendingDownload.cancel(true);
      pendingDownload = null;
    }

    pendingTrackItem = null;

    audioService = null;
    // Drops both drawables and the view reference so the background image is not held by this
    // activity after destruction.
    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /**
   * Builds the screen: inflates the music controls, wires the button clicks, sets up the action
   * bar and background, and restores the saved track-info and refresh state. It then either asks
   * the playlist manager to load an expandable playlist, builds a fixed playlist from resources,
   * or, when the manager is already busy, only restores the refresh flags and spinner. Binding and
   * receivers are left to onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);
    
    // The controls come from a ViewStub; setInflatedId(NO_ID) keeps the inflated layout from being
    // given a new ID.
    ViewStub musicControlsStub = (ViewStub)
        findViewById(R.id.music_controls);
    if (musicControlsStub != null) 
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);    
      View musicControlsView = musicControlsStub.inflate();
      if (musicControlsView == null)
      {
        musicControlsStub.setVisibility(View.GONE);
      }
      else
      {
        TextView trackTitleView = 
            (TextView)musicControlsView.findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
          // An unparsable color raises IllegalArgumentException, which is ignored; the title then
          // keeps the color from its layout.
          try
          {
            trackTitleView.setTextColor(ColorParser.parse("#dedede"));
          }
          catch (IllegalArgumentException e)
          {
          }
        }
      }
    }
    
    // Listen for clicks on controls.

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    View previous = (ImageButton)findViewById(R.id.prev);
    if (previous != null)
    {
      previous.setOnClickListener(this);
    }

    View next = (ImageButton)findViewById(R.id.next);
    if (next != null)
    {
      next.setOnClickListener(this);
    }

    View shuffleButton = findViewById(R.id.indicator_shuffle_box);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    View repeatButton = findViewById(R.id.indicator_repeat_box);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    
    // Read only while still -1, so the first value is kept for this instance.
    if (actionBarTheme == -1)
    {
      actionBarTheme = ActionBarHelper.getThemeStyle((Context)this);
    }

    // Set up the action bar.

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      ActionBarHelper.setupActionBar(actionBar,
          false, themeHelper.shouldUseHomeAsUp(this, "classic"));
      ActionBarHelper.applyTheme(this, actionBar, 
          actionBarTheme);
    }

    // Create context menu for the track list.
    ListView trackList = getListView();
    // Long presses on rows open the menu built in onCreateContextMenu.
    registerForContextMenu(trackList);
    
    backgroundImage = (ImageView)findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      ImageLoader.load(backgroundImage, 
          getResources(), R.drawable.audio63350_background_image);
    }
    View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null)
    {
      backgroundFrosting.setBackgroundColor(0x7f333333);
    }

    boolean hasTrackInfo;

    // The keys read here match those written in onSaveInstanceState; a fresh start skips all of
    // them.
    if (savedInstanceState != null)
    {
      // Restore the state of the activity.

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending fetch and an info dialog already on screen both count as track info, which
      // changes the maximum age passed to loadPlaylist below.
      hasTrackInfo = (pendingTrackItem != null) || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // setTrackTitle also stores the text back into statusText and fills the view if it can be
      // found.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      // Restored so onCreateOptionsMenu can show the spinner again once the refresh item exists.
      refreshInProgress =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean(
          "PlaylistIsExpandable");
    }
    else
    {
      hasTrackInfo = false;
    }

    // Cleared on every creation, restored or not.
    needsPlaylistSync = false;

    // Unless the playlist manager is already working, either load the saved
    // playlist or build one from the resources.

    if (!Audio63350_PlaylistManager.isLoadingOrExpanding(this))
    {
      // The result arrives later through PlaylistManagerReceiver, which onStart registers, so the
      // list stays empty until then.
      playlistExpandable = Playlist.isExpandable(this, 
        R.array.Audio63350_track_types,
        R.array.Audio63350_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;
        // The maximum age is 86400000 ms (24 hours) on a plain start and 0 when track info was
        // pending or shown before recreation.
        loadPlaylist(
          ((!showingTrackInfo) &&
          (!hasTrackInfo)) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built right away from the four resource arrays with the
        // stored modes, and the list is filled from it.
        playlist = new PlaylistBuilder(this)
          .setId("Audio63350/playlist_470092_499528_63350")
          .setTrackResources(this,
            R.array.Audio63350_track_files,
            R.array.Audio63350_track_titles,
            R.array.Audio63350_track_descriptions,
            R.array.Audio63350_track_types)
          .setExpandMode(ExpandMode.AUTOMATIC)
          .setPlaylistMode(getPlaylistMode())
          .setRepeatMode(getRepeatMode())
          .setOwner(getClass().getName())
          .build();        
        
        refreshList(trackList);
      }
    }
    else
    {
      // We only need to do this the first time the onCreate() method is
      // called, so we check to see if savedInstanceState is null.

      if (savedInstanceState == null)
      {
        // Only on a fresh start; after recreation both flags were already restored from the
        // bundle.
        playlistExpandable = Playlist.isExpandable(this, 
            R.array.Audio63350_track_types,
            R.array.Audio63350_track_files);
        needRefreshAction = playlistExpandable;
      }

      // The spinner comes back only for an expansion, not for a load.
      if (Audio63350_PlaylistManager.isExpanding(this))
      {
        showRefreshSpinner();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.onCreate(this);
    LifecycleTracker.track(this);
    
    // Save the orientation of the display.
    
    Display display = 
      ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  private int displayRotation = -1;

  /**
   * On return from the background, an expandable playlist is refreshed according to the manager's
   * last status: EXPANDED starts a new expansion, SAVED reloads a saved file no older than 24
   * hours, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      ActivityTracker.onRestart();
      PlaylistStatus playlistStatus = Audio63350_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Kept until onResume applies it to the list.
    savedListState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onStart()
  {
    // Binds the audio service unless it is bound or a bind is pending, binds the cache service,
    // registers the four receivers, and finally syncs the seek bar with the service. Everything
    // set up here is undone in onStop.
    super.onStart();
    ActivityTracker.onStart(this);

    ActionBarHelper.applyActionBarTheme(getSupportActionBar(),
        actionBarTheme);
    
    streamType = PodcastPreferences.getPlayerType(this);

    // Connect to the audio service, if necessary.
    // We check to make sure we don't already have a bind request pending.
    if ((!serviceBound) && (!bindRequested))
    {
      // Set before binding so a second onStart or playTrack does not bind again before the
      // connection reports; onStop clears it together with serviceBound.
      bindRequested = true;
      Intent audioIntent =
          new Intent("com.MelreTor.AghaniKhalijya.audio.action.START",
              null, this, AudioService.class);

      audioIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
          0);

      // BIND_AUTO_CREATE creates the service if it is not already running.
      bindService(audioIntent, audioServiceConnection,
          Context.BIND_AUTO_CREATE);
    }

    if (!isStartupHandled)
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
          Context.BIND_AUTO_CREATE);

    // Subscribe to the audio service broadcasts.
    
    if (audioServiceReceiver == null)
    {
      // Only these five actions reach AudioServiceReceiver, matching the ones it tests for.
      IntentFilter removeFilter =
          new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
      removeFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
      removeFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
      removeFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
      removeFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
      removeFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver =
          new Audio63350$AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, removeFilter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      // Start listening for ringtone service messages.

      IntentFilter filter =
          new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
      
      filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver =
          new Audio63350$SetRingtoneReceiver(this);

      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      // These five actions are exactly the ones PlaylistManagerReceiver tests for.
      IntentFilter filter =
        new IntentFilter("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver =
        new Audio63350$PlaylistManagerReceiver(this);

      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    if (cacheServiceReceiver == null)
    {
      // Rows are drawn again when the cache loads, gets or loses a track.
      IntentFilter filter =
        new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
      // Loaded, downloaded and deleted all make the receiver redraw the rows.
      filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // This receiver has no constructor taking the activity, so its field is set before
      // registration; onReceive reads it.
      cacheServiceReceiver = new Audio63350$AudioCacheServiceReceiver();
      cacheServiceReceiver.activity = this;
      registerReceiver(cacheServiceReceiver, filter);
    }

    // Update the seek bar and text fields.
    updateSeekBar();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the fetch task, unbinds both services, unregisters every receiver, drops
   * cached views and hides the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
      
    // Save the current playlist.
    if ((playlistExpandable) && (!Audio63350_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }

    if (fetchTask != null)
    {
      fetchTask.cancel(true);
      fetchTask = null;
    }

    if (serviceBound)
    {
      // Clearing bindRequested together with serviceBound lets the next onStart bind again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (isStartupHandled)
    {
      unbindService(cacheServiceConnection);
      isStartupHandled = false;
    }

    // Unsubscribe from the broadcasts.

    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (cacheServiceReceiver != null)
    {
      unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // Dropping these views makes setTrackTitle and updateSeekBar look them up again after a
    // restart.
    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();

    ActivityTracker.onStop(this);
  }
  
  @Override
  protected void onUserLeaveHint()
  {
    AudioService currentService = audioService;
  }

  /**
   * Writes the keys that onCreate reads back; the list state is also kept in savedListState.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    savedListState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", savedListState);

    // Written only while a fetch is pending, so a null on restore means none was.
    if (pendingTrackItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo",
          pendingTrackItem);
    }

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View trackInfoScroller =
            trackInfoView.findViewById(R.id.scrollview);
        if (trackInfoScroller != null)
        {
          // Written only while the info dialog is shown and its scroll view is found; otherwise
          // the key is absent and onCreate restores 0.
          trackInfoScrollY = trackInfoScroller.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // The pending-spinner flag is saved under this key and restored into refreshInProgress.
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    savedInstanceState.putBoolean("NeedRefreshAction",
        needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    
    savedInstanceState.putString("StatusText",
        statusText);
  }

  /**
   * Inflates this screen's menu, then the shared default menu. The share provider gets a new share
   * intent each time the menu is built, which reflects the track at that moment. The refresh item
   * is kept only when needRefreshAction is set, and a spinner requested earlier is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getSupportMenuInflater();
    
    menuInflater.inflate((R.menu.audio_list_options_menu), menu);

    if (shareMenuEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        ShareActionProvider shareActionProvider =
            (ShareActionProvider)shareMenuItem.getActionProvider();

        if (shareActionProvider != null)
        {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          shareActionProvider.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    menuInflater.inflate((R.menu.default_options_menu), menu);

    if (needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress)
      {
        // Replays a spinner requested before the menu existed; showRefreshSpinner clears the
        // pending flag now that the item is set.
        showRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;
      // With no refresh action the field is nulled, so showRefreshSpinner only records requests.
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  private void showToast(String message)
  {
    // Null or empty messages show nothing.
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Items handled here set result to true; the shuffle items leave it false and are then also
   * offered to ActionBarHelper and the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
      case R.id.stop:
        if (audioService != null)
        {
          // Stopping is requested by starting the service with its own stop action.
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
        result = true;
        break;

      case R.id.refresh:
        // The scroll position is saved first so refreshList can restore it after the expansion
        // rebuilds the list.
        savePlaybackPosition();

        // Expand the playlist.
        expandPlaylist();
        result = true;
        break;

      case R.id.share:
        // Display the sharing panel.
        startActivity(createShareIntent());
        result = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(PlaylistMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(PlaylistMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;

      case R.id.goto_current_track:
        if (playlist != null)
        {
          AudioService currentService = audioService;
        }
        Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
        result = true;
        break;

      default:
        break;
    }

    // Short-circuit order: ActionBarHelper and then the superclass are asked only when nothing
    // above handled the item.
    if (result || ActionBarHelper.handleOptionsItem(this, item) ||
        super.onOptionsItemSelected(item)) 
    {
      return true;
    } 
    return false;
  }

  /**
   * With a prepared service, the text is listening_to with the now-playing text, followed by the
   * URI when the current item is remote. Without one, the playlist's current item is described by
   * describeItem. If either path leaves the text empty, listening_to with the app title is used.
   * Example: now-playing text T and remote URI U give the listening_to text for T, a space, then
   * U.
   */
  private Intent createShareIntent()
  {
    String trackListenInfo = "";
    if ((audioService != null) && (audioService.isPrepared()))
    {
      String audioName = audioService.getNowPlayingText();
      // The placeholder no_track text is treated as nothing playing.
      if ((audioName != null) && (audioName.length() > 0) &&
          (!(audioName.equals(getString(R.string.no_track)))))
      {
        trackListenInfo =
          getString(
            R.string.listening_to, audioName);
      }

      AudioItem audioItem = audioService.getCurrentItem();

      if ((audioItem != null) && (audioItem.isRemote()))
      {
        if (trackListenInfo.length() > 0)
        {
          trackListenInfo += " ";
        }
        trackListenInfo += audioItem.getUri();
      }
    }
    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
    {
      trackListenInfo = describeItem(playlist.getCurrentItem());
    }

    if (trackListenInfo.length() == 0)
    {
      trackListenInfo =
          getString(R.string.listening_to,
              ActionBarHelper.getAppTitle(this, actionBarTheme));
    }

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT,
        trackListenInfo);
    return shareIntent;
  }

  // Builds the "listening to" text for the given track.
  private String describeItem(AudioItem audioItem)
  {
    // Builds "Title (artist, album, year)" from whichever details are non-empty, adds the URI for
    // remote items, and with no title uses the bare URI or an empty string. Example: title T,
    // artist A and year Y with no album give "T (A, Y)". The result is always wrapped in
    // listening_to.
    String description;
    if (audioItem != null)
    {
      description = audioItem.getTitle();
      if ((description != null) && (description.length() > 0))
      {
        String artist = audioItem.getArtist();
        String album = audioItem.getAlbum();
        String year = audioItem.getYear();
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear)
        {
          String details = description + " (";
          if (hasArtist)
          {
            details += artist;
            if (hasAlbum)
            {
              details += ", " + album;
            }
            if (hasYear)
            {
              details += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details += album;
            if (hasYear)
            {
              details += ", " + year;
            }
          }
          else if (hasYear)
          {
            details += year;
          }
          description = details + ")";
        }

        // The URI is appended only on the titled path; the untitled path already uses it as the
        // whole text.
        if (audioItem.isRemote())
        {
          if (description.length() > 0)
          {
            description += " ";
          }
          description += audioItem.getUri();
        }
      }
      else
      {
        String uri = audioItem.getUri();
        if ((uri != null) && (uri.length() > 0))
        {
          description = audioItem.getUri();
        }
        else
        {
          description = "";
        }
      }
    }
    else
    {
      description = "";
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Checks the submenu items that match the stored modes each time the menu is about to show; an
   * unknown repeat mode falls back to the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        PlaylistMode playlistMode = getPlaylistMode();

        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        int shuffleItemId = (playlistMode ==
            PlaylistMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off :
                  R.id.shuffle_mode_on;
        MenuItem selectedShuffleItem = shuffleSubMenu.findItem(shuffleItemId);
        if (selectedShuffleItem != null)
        {
          selectedShuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        RepeatMode repeatMode = getRepeatMode();

        int repeatItemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;

          default:
            repeatItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem selectedRepeatItem = repeatSubMenu.findItem(repeatItemId);
        if (selectedRepeatItem != null)
        {
          selectedRepeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Every mode except SHUFFLE shows the off icon.
   */
  private void updateShuffleIndicator(PlaylistMode playlistMode)
  {
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (playlistMode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;

        case SHUFFLE:
          shuffleIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
          break;

        default:
          shuffleIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's, shuffling on SHUFFLE, then
   * redraws the indicator, stores the mode name and shows the optional toast.
   */
  private void setShuffleMode(PlaylistMode playlistMode, String toastMessage)
  {
    // Kept only for the order comparison below; null when there is no activity playlist, in which
    // case the service's playlist is always shuffled.
    Playlist rawPlaylist = null;
    if (playlist != null)
    {
      rawPlaylist = playlist;
      playlist.setPlaylistMode(playlistMode);
      if (playlistMode == PlaylistMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist playerServicePlaylist = null;
    if (audioService != null)
    {
      playerServicePlaylist = audioService.getPlaylist();
    }
    if (playerServicePlaylist != null)
    {
      playerServicePlaylist.setPlaylistMode(playlistMode);
      if (playlistMode == PlaylistMode.SHUFFLE)
      {
        // When the service holds the activity's playlist object it already has the new order, so
        // it is not shuffled a second time.
        if ((rawPlaylist == null) ||
            (!(playerServicePlaylist.hasSameOrder(rawPlaylist))))
        {
          playerServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(playlistMode);

    SharedPreferences preferences =
        getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
        Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null)
      {
        // Stored as the enum name, which getPlaylistMode parses back with valueOf.
        preferencesEditor.putString("PLAYLIST_MODE",
            playlistMode.name());

        // commit writes the preference synchronously before returning.
        preferencesEditor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }
  }

  private void updateRepeatIndicator(RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
          break;

        default:
          repeatIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
      }
    }
  }

  /**
   * Unlike shuffle, the mode is set on the service itself rather than on its playlist, then on the
   * activity's playlist, and is stored under REPEAT_MODE.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null)
    {
      playlist.setRepeatMode(repeatMode);
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences =
        getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
        Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null)
      {
        preferencesEditor.putString("REPEAT_MODE",
            repeatMode.name());

        preferencesEditor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }
  }

  // Asks the playlist manager to load the saved playlist if it is not older
  // than the given age.
  private void loadPlaylist(long maxAgeMillis)
  {
    // PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the manager's current playlist
    // and PLAYLIST_NOT_LOADED by calling expandPlaylist.
    Intent loadIntent = new Intent(
        "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.action.LOAD",
        null, this, Audio63350_PlaylistManager.class);
    loadIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
        "Audio63350_playlist.json");
    loadIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * The playlist travels through the manager's static current playlist rather than the intent, so
   * it is set before the service is started.
   */
  final void savePlaylist()
  {
    Intent saveIntent = new Intent(
        "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.action.SAVE",
        null, this, Audio63350_PlaylistManager.class);
    saveIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
        "Audio63350_playlist.json");
    Audio63350_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Builds an empty playlist that carries only the id, modes and owner, publishes it as the
   * manager's current playlist, and starts an expansion from the four resource arrays with a save
   * afterwards. The intent is built on the application context. The spinner stays up until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  final void expandPlaylist()
  {
    Intent expandIntent = new Intent(
        "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio63350_PlaylistManager.class);
    Playlist playlist = new PlaylistBuilder(this)
     .setId("Audio63350/playlist_470092_499528_63350")
     .setExpandMode(ExpandMode.AUTOMATIC)
     .setPlaylistMode(getPlaylistMode())
     .setRepeatMode(getRepeatMode())
     .setOwner(getClass().getName())
     .build();
      
    if (playlist != null)
    {
      Audio63350_PlaylistManager.setCurrentPlaylist(playlist);
      expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio63350_track_files);
      expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio63350_track_titles);
      expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio63350_track_descriptions);
      expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio63350_track_types);
      expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
        "Audio63350_playlist.json");
      expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
      startService(expandIntent);
      showRefreshSpinner();
    }
    else
    {
      Toast.makeText(this,
          R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      refreshList(getListView());
    }
  }

  /**
   * Reads REPEAT_MODE and defaults to OFF's name when absent. The fallback chain runs only when
   * the preferences object is null, since valueOf either returns a constant or throws
   * IllegalArgumentException for a stored name that is no constant.
   */
  final RepeatMode getRepeatMode()
  {
    RepeatMode repeatMode = null;
    SharedPreferences preferences =
        getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
            Context.MODE_PRIVATE);
    if (preferences != null)
    {
      repeatMode = RepeatMode.valueOf(preferences.getString(
          "REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.getRepeatMode();
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as its default.
   */
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode playlistMode = null;
    SharedPreferences preferences =
      getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
          Context.MODE_PRIVATE);
    if (preferences != null)
    {
      playlistMode = PlaylistMode.valueOf(preferences.getString(
        "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    if (playlistMode == null)
    {
      if (playlist != null)
      {
        playlistMode = playlist.getPlaylistMode();
      }
      else if (audioService != null)
      {
        playlistMode = audioService.getPlaylistMode();
      }
      else
      {
        playlistMode = PlaylistMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * Stores the first visible row and its pixel offset from the list top in this activity's own
   * preferences, which refreshList reads back, plus the playlist's state and current index.
   * Example: row 7 scrolled 40 px above the top stores 7 and -40.
   */
  private void savePlaybackPosition()
  {
    int index = getListView().getFirstVisiblePosition();
    View view = getListView().getChildAt(0);
    // An empty list has no child 0, so the offset falls back to 0.
    int top = (view == null ? 0 : view.getTop());
    SharedPreferences preferences =
      getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null)
      {
        preferencesEditor.putInt("listIndex", index);
        preferencesEditor.putInt("listTop",
          top);
        if (playlist != null)
        {
          preferencesEditor.putString("playerState",
            playlist.getPlaybackState().name());
          preferencesEditor.putInt("currentTrack",
            playlist.getCurrentIndex());
        }
        preferencesEditor.commit();
      }
    }
  }
  
  /**
   * True only when the service is bound and its playlist isSamePlaylist with this screen's; the
   * receivers use it to ignore broadcasts about other playlists.
   */
  final boolean isPlayingPlaylist()
  {
    return (audioService != null) &&
        (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean hasCellularPhone()
  {
    TelephonyManager telephonyManager = 
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // A missing TelephonyManager is treated as having a phone, so only a device that reports
    // PHONE_TYPE_NONE counts as having none.
    return (telephonyManager == null) || 
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // Returns the display name of the given ringtone type.
  private String getSoundTypeName(int ringtoneType)
  {
    String typeName;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      default:
        // Only the three RingtoneManager types are accepted; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream, and a phone exists when a ringtone is wanted. Each failure
   * shows its own toast. Otherwise SetRingtoneService is started with the item, the playlist
   * folder and the type.
   */
  private void setAsRingtone(int index, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        if (playlist.isValidIndex(index))
        {
          audioItem = playlist.getItem(index);
        }
        else
        {
          audioItem = null;
        }

        if (audioItem != null)
        {
          if (audioItem.getType().isLiveStream())
          {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
          else if (!hasCellularPhone() &&
              (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM",
                audioItem);
            ringtoneIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER",
                playlist.getFolder());
            ringtoneIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(ringtoneIntent);
          }
        }
        else
        {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // Row positions become playlist indices by adding listOffset; a negative result is ignored.
    int audioTrackIndex = listOffset + position;
    if (audioTrackIndex >= 0)
    {
      playTrack(audioTrackIndex);
    }
    super.onListItemClick(l, v, position, id);
  }

  /**
   * Adds entries for the long-pressed row: track info, ringtone only on a phone, notification,
   * alarm, share, and, for an existing item, download or delete of a cached copy plus rewind.
   * Nothing is added when the row maps to no valid index. Each entry's item ID is the row
   * position.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
    ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo)menuInfo;
    // onContextItemSelected adds the same offset to the item ID, so both must use listOffset the
    // same way.
    int index = info.position + listOffset;

    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem audioItem = playlist.getItem(index);
      
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.getTitle());
        menu.add(TRACK_INFO_CATEGORY, info.position, 0,
          R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && (hasCellularPhone()))
      {
        menu.add(EDIT_RINGTONE_CATEGORY, info.position,
          0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled)
      {
        menu.add(EDIT_NOTIFICATION_CATEGORY, info.position, 0,
                R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled)
      {
        menu.add(EDIT_ALARM_CATEGORY, info.position, 0,
                R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled)
      {
        menu.add(SHARE_CATEGORY, info.position, 0,
          R.string.audio_context_menu_share);
      }

      if (audioItem != null)
      {
        // A remote file is offered for download until it is cached, then for removal from the
        // cache; any track can be rewound.
        if (audioItem.isDownloadable())
        {
          // A downloadable track already in the cache is offered for deletion instead of another
          // download.
          if (isTrackCached(audioItem.getUri()))
            menu.add(DELETE_CACHED_COPY_CATEGORY, info.position, 0,
              R.string.audio_context_menu_delete_cached);
          else
            menu.add(CACHE_CATEGORY, info.position, 0,
              R.string.audio_context_menu_download);
        }
        menu.add(RESET_PLAYBACK_POSITION_CATEGORY, info.position, 0,
          R.string.audio_context_menu_rewind);
      }
    }
  }

  /**
   * The item ID is the row position, and adding listOffset turns it into a playlist index. Known
   * groups report true even when their guard skips the action, and unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean result;
    int index = item.getItemId();
    if (index != -1)
    {
      index += listOffset;

      switch (item.getGroupId())
      {
        case EDIT_RINGTONE_CATEGORY:
          if (ringtoneEnabled)
          {
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          }
          break;

        case EDIT_NOTIFICATION_CATEGORY:
          if (notificationEnabled)
          {
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;

        case EDIT_ALARM_CATEGORY:
          if (alarmEnabled)
          {
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          }
          break;

        case SHARE_CATEGORY:
          if (shareEnabled)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null)
              {
                String shareableItem = describeItem(audioItem);
                String defaultShareableItem = shareableItem;
                if (defaultShareableItem.length() == 0)
                {
                  defaultShareableItem = getString(R.string.listening_to,
                      ActionBarHelper.getAppTitle(this, actionBarTheme));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                    defaultShareableItem);
              }
              else
              {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;

        case TRACK_INFO_CATEGORY:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              audioItem.getType().isLiveStream();
              // onPrepareDialog for the progress dialog reads this field and starts the fetch.
              pendingTrackItem = audioItem;
              showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
            }
          }
          break;

        case CACHE_AND_PLAY_CATEGORY:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            // Stream tracks are not cached.
            if ((audioItem != null) && audioItem.isDownloadable() &&
                !audioItem.getType().isLiveStream())
            {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent carrying the
              // URI and the autoplay flag starts the service. The cache-and-play case passes true
              // both ways, and plain caching passes false.
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.getUri(), false,
                    true);
              }
              else
              {
                Intent downloadCacheIntent =
                    new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadCacheIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI",
                    audioItem.getUri());
                downloadCacheIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY",
                    true);
                startService(downloadCacheIntent);
              }
            }
          }
          break;
    
        case CACHE_CATEGORY:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            // Stream tracks are not cached.
            if ((audioItem != null) && audioItem.isDownloadable() &&
                !audioItem.getType().isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.getUri(), 
                    false, false);
              }
              else
              {
                Intent downloadCacheExternalIntent =
                    new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadCacheExternalIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI",
                    audioItem.getUri());
                downloadCacheExternalIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY",
                    false);
                startService(downloadCacheExternalIntent);
              }
            }
          }
          break;

        case COPY_TO_INTERNAL_CATEGORY:
          if (playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }
          break;

        case PLAY_CATEGORY:
          playTrack(index);
          break;

        case RESUME_CATEGORY:
          playTrack(index);
          break;

        case PAUSE_CATEGORY:
          // Pause and stop act only when the row is the current track of the playlist the service
          // is playing.
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist())
                      && (playlist.isCurrentIndex(index)))
          {
            audioService.refresh();
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
          }
          break;     

        case STOP_CATEGORY:
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist())
                      && (playlist.isCurrentIndex(index)))
          {
            audioService.refresh();
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
          }
          break;
          
        // Needs a bound audio service and a playlist. When the row is the track playing, the
        // service seeks to 0. A bound cache service also zeroes the stored progress for the row's
        // URI, and any change redraws the rows.
        case RESET_PLAYBACK_POSITION_CATEGORY:
          if (audioService != null && playlist != null)
          {
            boolean playlistChanged;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (playlist.isCurrentIndex(index)))
            {
              audioService.refresh();
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
              playlistChanged = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(index), 0);
              playlistChanged = true;
            }
            else
            {
              playlistChanged = false;
            }

            if (playlistChanged)
            {
              BaseAdapter audioAdapter =
                  (BaseAdapter)getListAdapter();
              if (audioAdapter != null)
              {
                audioAdapter.notifyDataSetChanged();
              }
            }
          }
          break;        

        case DELETE_CACHED_COPY_CATEGORY:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteItem(audioItem.getUri());
              }
              else
              {
                Intent deleteCacheIntent =
                    new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                deleteCacheIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI",
                    audioItem.getUri());
                startService(deleteCacheIntent);
              }
            }
          }
          break;
        
        default:
          return super.onContextItemSelected(item);
      }
      result = true;
    }
    else
    {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * The platform keeps each created dialog and calls onPrepareDialog before every showing. The
   * info layout is kept in trackInfoView for that step, and cancelling the progress dialog goes to
   * CancelTaskListener.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case ABOUT_DIALOG:
        dialog = AboutDialogFactory.createAboutDialog(this);
        break;

      case TRACK_INFO_DIALOG:
        LayoutInflater dialogInflater =
          LayoutInflater.from(this);

        trackInfoView =
          dialogInflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(
          android.R.string.ok, new ClickDismissListener(this));
        builder.setOnCancelListener(new CancelDismissListener(this));
        dialog = builder.create();
        break;

      case GETTING_TRACK_INFO_PROGRESS_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new CancelTaskListener(this));
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Fills the rows only while showingTrackInfo is set; each optional field's heading, line and
    // text are shown together when the field is non-empty and hidden together otherwise.
    if (id == TRACK_INFO_DIALOG)
    {
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView titleText =
              (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            {
              titleText.setText(trackInfoTitle);
            }
            else
            {
              // An empty title still shows a placeholder, unlike the other fields.
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeading =
            trackInfoView.findViewById(R.id.artist_heading);
          View artistLine =
            trackInfoView.findViewById(R.id.artist_line);
          TextView artistText =
            (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading =
            trackInfoView.findViewById(R.id.album_heading);
          View albumLine =
            trackInfoView.findViewById(R.id.album_line);
          TextView albumText =
            (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null)
            {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading =
            trackInfoView.findViewById(R.id.year_heading);
          View yearLine =
            trackInfoView.findViewById(R.id.year_line);
          TextView yearText =
            (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null)
            {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading =
            trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine =
            trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText =
            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading =
              trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine =
              trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText =
              (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Restore the scroll position of the dialog.

              ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              // Posted so the scroll runs after the new text has been laid out; the offset is
              // restored only when a description is shown.
              if (scrollView != null)
              {
                scrollView.post(new ScrollToRunnable(this, scrollView));
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_PROGRESS_DIALOG)
    {
      // The progress dialog starts the fetch when it is prepared. Live streams use the remote
      // metadata task, assets are opened from the playlist folder inside the app's assets, and
      // other items are read as files. The running task is kept in pendingDownload so onDestroy
      // can cancel it.
      AudioItem audioItem = pendingTrackItem;
      
      if (audioItem != null)
      {
        if (audioItem.getType().isLiveStream())
        {
          pendingTrackItem = audioItem;
          StreamMetadataListener streamMetadataListener =
              new StreamMetadataListener(this, audioItem);

          RemoteTrackInfoTask trackInfo =
            new RemoteTrackInfoTask(streamMetadataListener);

          pendingDownload = trackInfo;
          trackInfo.execute(new String[] { audioItem.getUri() });
        }
        else
        {
          pendingTrackItem = audioItem;
          TrackInfoListener trackInfoListener =
              new TrackInfoListener(this, audioItem);

          if (audioItem.isAsset())
          {
            AssetLoadTask assetTask =
                new AssetLoadTask(trackInfoListener);
            pendingDownload = assetTask;
            try
            {
              String trackFileName = audioItem.getUri();
              String trackSubDirectory =
                  (playlist != null) ? playlist.getFolder() : null;
              // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
              // leaves the URI as it is.
              if ((trackSubDirectory != null) &&
                  (!("".equals(trackSubDirectory))))
              {
                trackFileName =
                    trackSubDirectory + "/" +
                      trackFileName;
              }
              assetTask.execute(getAssets().openFd(trackFileName));
            }
            catch (IOException ioe)
            {
              // When the asset cannot be opened, the fetch state is cleared and
              // ShowTrackInfoRunnable is posted to the handler instead.
              ioe.printStackTrace();
              pendingDownload = null;
              pendingTrackItem = null;
              if (handler != null)
              {
                handler.post(new ShowTrackInfoRunnable(this, audioItem));
              }
            }
          }
          else
          {
            FileLoadTask fileTask =
                new FileLoadTask(trackInfoListener);
            pendingDownload = fileTask;
            fileTask.execute(new String[] { audioItem.getUri() });
          }
        }
      }
      else
      {
        // With no pending track, TrackInfoErrorRunnable3 is posted instead.
        if (handler != null)
        {
          handler.post(new TrackInfoErrorRunnable3(this));
        }
      }
    }
  }

  /**
   * The text is kept in statusText even when the view is missing, so it reaches the saved state
   * and the no_track comparisons made by the receivers.
   */
  final void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;
    if (trackTitleView == null)
    {
      trackTitleView =
          (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setTotalTimeText(String timeText)
  {
    if (timeTotalView == null)
    {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null)
    {
      timeTotalView.setText(timeText);
    }
  }

  void setCurrentTimeText(String timeText)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(timeText);
    }
  }

  /**
   * Marks the row current in the playlist, then, if the adapter has an item there and the service
   * is bound, hands the playlist to the service and starts it with the play action and the track
   * index. Without a bound service only the current index changes. If the bind flag is still
   * false, the same intent is used to bind; otherwise the seek bar is refreshed.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    // The item is read from the list adapter, so the index must be valid there as well as in the
    // playlist.
    AudioItem item = (AudioItem)getListAdapter().getItem(index);

    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setAutoPlay(false);
      Intent startAudioServiceIntent =
        new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());

      startAudioServiceIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
          index);

      startService(startAudioServiceIntent);
      // Forces the next setTrackTitle or updateSeekBar to look the title view up again.
      trackTitleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(startAudioServiceIntent, audioServiceConnection,
            Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * scroll position saved by savePlaybackPosition. When needsPlaylistSync is set, it may start
   * track 0 and then clears the flag whether or not playback started.
   */
  final void refreshList(ListView trackList)
  {
    if (trackList != null)
    {
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, playlist,
            R.layout.audio_list_row_audio63350));
      }
      else
      {
        PlaylistAdapter adapter =
            (PlaylistAdapter)getListAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the saved scroll position of the list.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null)
      {
        int index =
            preferences.getInt("listIndex", 0);
        int top =
            preferences.getInt("listTop", 0);
        // With nothing saved, both default to 0, putting the first row at the top.
        getListView().setSelectionFromTop(index, top);
      }

      // See if playback should start with the first track of the new
      // playlist.

      if (needsPlaylistSync && (playlist != null) && (audioService != null))
      {
        boolean playlistIsAlreadyLoaded =
          playlist.isSamePlaylist(audioService.getPlaylist());

        // Example: a service stopped on another playlist plays track 0, while one stopped on this
        // playlist is left alone; an idle service always starts.
        if (audioService.isIdle() ||
            ((audioService.isStopped()) && (!playlistIsAlreadyLoaded)))
        {
          playTrack(0);
        }

        needsPlaylistSync = false;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Maps each control to a service action. Play hands over the playlist and asks for its current
   * index, or 0 with no playlist. Previous and next go to the service only while it plays this
   * screen's playlist; otherwise they move the playlist's own position and redraw the rows. The
   * shuffle box toggles between the two modes, and the repeat box cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF with a toast for each.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      // Create different intents for different buttons.
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
              Audio63350.this, audioService.getClass());
          playIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
            0);
          startService(playIntent);
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          BaseAdapter audioAdapter =
              (BaseAdapter)getListAdapter();
          if (audioAdapter != null)
          {
            audioAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(AdvanceReason.MANUAL);
          BaseAdapter audioAdapter =
              (BaseAdapter)getListAdapter();
          if (audioAdapter != null)
          {
            audioAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle_box)
      {
        PlaylistMode playlistMode = getPlaylistMode();
        // Any mode other than SEQUENTIAL counts as on, so the next click returns to SEQUENTIAL.
        if (playlistMode == PlaylistMode.SEQUENTIAL)
        {
          setShuffleMode(PlaylistMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(PlaylistMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat_box)
      {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(
              RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(
              RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(
              RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override 
  public void onBackPressed() 
  {
    // ActivityTracker is told before the superclass handles the back press.
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();  
  }

  /* Package-private statics for the helpers of this screen */

  /**
   * Read where the helpers refresh the player state; it only tells whether auto start is on.
   */
  static boolean refreshStatus()
  {
    return autoStart;
  }

  /**
   * Clears the pending sync once it has been applied.
   */
  static void refreshAfterSync(Audio63350 activity)
  {
    activity.needsPlaylistSync = false;
  }

  /**
   * Forgets the cache service once it is gone.
   */
  static void onCacheDisconnected(Audio63350 activity)
  {
    activity.audioCacheService = null;
  }

  /**
   * The item whose info was fetched is done with.
   */
  static void clearTrackInfo(Audio63350 activity)
  {
    activity.pendingTrackItem = null;
  }

  /**
   * New track info is shown from its top.
   */
  static void populateTrackInfo(Audio63350 activity)
  {
    activity.trackInfoScrollY = 0;
  }

  /**
   * The info fetch is over.
   */
  static void showTrackInfoViews(Audio63350 activity)
  {
    // Only the task reference is cleared; the pending track is cleared separately by
    // clearTrackInfo.
    activity.pendingDownload = null;
  }
}
