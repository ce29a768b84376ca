/*
 * Runs a list-based audio player screen for one fixed playlist and drives an audio service, a
 * cache service and a playlist manager service from it. onCreate builds the views and either asks
 * the playlist manager to load a saved playlist or builds one from array resources. onStart binds
 * both services and registers four broadcast receivers, which onStop unregisters and unbinds;
 * those receivers write their results back into this activity's package-visible fields. Commands
 * reach the audio service by direct calls on the bound instance or by startService intents
 * carrying its play, pause, stop, next and previous actions. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service playlist.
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

public class Audio63364 extends SherlockListActivity implements View.OnClickListener
{
  /**
   * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int ABOUT_DIALOG = 0;
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int PENDING_TRACK_INFO_DIALOG = 3;
  
  /**
   * Context menu group ids: the group picks the action in onContextItemSelected, while the item id
   * carries the list position.
   */
  private static final int RINGTONE_MENU_GROUP = 1;
  private static final int NOTIFICATION_MENU_GROUP = 2;
  private static final int ALARM_MENU_GROUP = 3;
  private static final int SHARE_MENU_GROUP = 4;
  private static final int TRACK_INFO_MENU_GROUP = 6;
  private static final int DOWNLOAD_MENU_GROUP = 11;
  private static final int DOWNLOAD_WITHOUT_PLAY_MENU_GROUP = 12;
  private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
  private static final int PLAY_FROM_MENU_GROUP = 14;
  private static final int HIGHLIGHT_FROM_MENU_GROUP = 15;
  private static final int PAUSE_FROM_MENU_GROUP = 16;
  private static final int STOP_FROM_MENU_GROUP = 17;
  private static final int REFRESH_MENU_GROUP = 18;
  private static final int DELETE_FROM_CACHE_MENU_GROUP = 19;
  
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info dialog
   * and status text survive recreation.
   */
  private static final String SHOWING_TRACK_INFO_SAVED_STATE_KEY = "ShowingTrackInfo";
  private static final String PENDING_TRACK_INFO_ITEM_SAVED_STATE_KEY = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE_SAVED_STATE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_SAVED_STATE_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_SAVED_STATE_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_SAVED_STATE_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_SAVED_STATE_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_SAVED_STATE_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLLY_SAVED_STATE_KEY = "TrackInfoScrollY";
  private static final String STATUS_TEXT_SAVED_STATE_KEY = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY_SAVED_STATE_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_SAVED_STATE_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  
  /**
   * The playlist shown in the list; the playlist manager receiver replaces it, and it is null
   * until a load or build finishes.
   */
  Playlist playlist;
  /**
   * These flags gate both adding the matching context menu items and acting on them when chosen;
   * each starts true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  
  /**
   * Static, so one resolver is shared by every instance of this screen.
   */
  private static HomeUpChecker themeResolver = new HomeUpChecker();
  /**
   * -1 means the theme is not yet resolved; onCreate resolves it once.
   */
  int themeId = -1;
  
  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * Created with the activity on the main thread, so posted tasks run on the UI thread after the
   * current call returns.
   */
  private final Handler handler = new Handler();
  
  private ImageView backgroundImage;
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  private static boolean startupEnabled = true;
  
  /**
   * -1 until onCreate reads the default display's rotation.
   */
  private int displayRotation = -1;
  
  /**
   * The connection passed to bindService in onStart and playTrack and to unbindService in onStop.
   */
  private ServiceConnection serviceConnection = new AudioServiceConnection6(this); 
  AudioService audioService;
  /**
   * bindRequested stops onStart from binding a second time while a bind is still pending; onStop
   * resets both flags after unbinding.
   */
  boolean isServiceBound = false;
  private boolean bindRequested = false;
  /**
   * A null receiver means it is not registered: onStart registers only null ones and onStop
   * unregisters and nulls them, so each is registered at most once per start.
   */
  private Audio63364$AudioServiceReceiver audioServiceReceiver;
  private Audio63364$SetRingtoneReceiver setRingtoneReceiver;
  private Audio63364$PlaylistManagerReceiver playlistManagerReceiver;
  private Audio63364$AudioCacheServiceReceiver cacheServiceReceiver;
  
  // Audio cache service support
  private ServiceConnection audioCacheConnection = new CacheServiceConnection6(this);
  /**
   * Null while the cache service is not bound; download and delete then fall back to startService
   * intents.
   */
  AudioCacheService audioCacheService;
  boolean isCacheServiceBound;
  
  /**
   * List scroll state saved in onSaveInstanceState, restored in onRestoreInstanceState and applied
   * once in onResume.
   */
  private Parcelable listState;
  
  /**
   * Null until the options menu is created, or when the refresh item was removed from it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before the menu existed; onCreateOptionsMenu applies it.
   */
  private boolean showRefreshProgress;
  
  /**
   * True when the track resources need expanding; onRestart and onStop only act on the saved
   * playlist when it is set.
   */
  private boolean playlistIsExpandable;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needRefreshAction;
  
  /**
   * Track info dialog content, saved in the bundle so the dialog can be filled again after
   * recreation.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; it is saved across recreation, and onCreate treats its
   * presence as a fetch in progress.
   */
  AudioItem pendingTrackInfoItem;
  
  /**
   * When set, updateListAdapter may start the first track once; onCreate clears it.
   */
  boolean needsPlaylistSync;
  
  boolean pendingRestore = false;
  
  private boolean isRetainingInstance;
  
  private CacheRefreshTask63364 loadTask;
    
  /**
   * The running metadata task, cancelled in onDestroy.
   */
  MetadataTask trackInfoTask;
  
  /**
   * The last text given to setTrackTitle, kept even when the title view is missing.
   */
  String statusText;
  
  MetadataTask trackInfoRequest;
  
  /**
   * Added to each list position before it is used as a playlist index.
   */
  private int listOffset;
    
  /**
   * One Toast is reused so a new mode message replaces the shown one instead of queueing behind
   * it.
   */
  private Toast toast = null;  
    
  /**
   * Three sources in order: the prepared service's now-playing text, then the local playlist's
   * current item, then the app title.
   */
  private Intent createShareIntent()
  {
    String description = "";
    
    if (audioService != null && audioService.isPrepared())
    {
      String trackTitle = audioService.getNowPlayingText();
      String trackTitleLine = "";
      // A title equal to the no-track message counts as no title.
      if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
      {
        trackTitleLine = getString(R.string.listening_to, trackTitle);
      }
      
      description = trackTitleLine;
      
      AudioItem trackInfo = audioService.getCurrentItem();
      if (trackInfo != null && trackInfo.isRemote())
      {
        // The space is added only when a title line precedes the URI.
        if (description.length() > 0)
        {
          description += " ";
        }
        description += trackInfo.getUri();
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
      // Used only when the service is not prepared and the local playlist has a current track.
      description = buildTrackDescription(playlist.getCurrentItem());
    }
    
    // Empty only when neither source gave text, so the app title is shared.
    if (description.length() == 0)
    {
      description = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
    }
    
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, description);
    return intent;
  }
  
  /**
   * Example: title "T", album "A", no artist and description "D" give "T (A, D)"; a title alone
   * gives "T"; a remote item appends a space and its URI; no title gives the URI alone; a null
   * item gives an empty text. The result is always wrapped in the listening_to string.
   */
  private String buildTrackDescription(AudioItem trackInfo)
  {
    String description = "";
    if (trackInfo != null)
    {
      String trackTitle = trackInfo.getTitle();
      if (trackTitle != null && trackTitle.length() > 0)
      {        
        String name = trackInfo.getAlbum();
        String artist = trackInfo.getArtist();
        String description2 = trackInfo.getDescription();
        boolean hasName = (name != null && name.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasDescription = (description2 != null && description2.length() > 0);
        if (hasName || hasArtist || hasDescription)
        {
          description = trackTitle + " (";
          // Each branch starts with the first present part, so commas only separate parts that
          // exist.
          if (hasName)
          {
            description += name;
            if (hasArtist)
            {
              description += ", " + artist;
            }
            if (hasDescription)
            {
              description += ", " + description2;
            }
          }
          else if (hasArtist)
          {
            description += artist;
            if (hasDescription)
            {
              description += ", " + description2;
            }
          }
          else if (hasDescription)
          {
            description += description2;
          }
          description += ")";
        }
        else
        {
          description = trackTitle;
        }
        
        // The URI is added after the title part for remote items only.
        if (trackInfo.isRemote())
        {
          if (description.length() > 0)
          {
            description += " ";
          }
          description += trackInfo.getUri();
        }
      }
      else
      {
        // Without a title the URI is the whole description, and stays empty if the URI is empty
        // too.
        String trackName = trackInfo.getUri();
        if (trackName != null && trackName.length() > 0)
        {
          description = trackInfo.getUri();
        }
      }
    }          
    // Wrapping happens even for an empty description.
    return getString(R.string.listening_to, description);
  }
  
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * phone service for ringtones; each failure shows its own toast, and only when all pass is the
   * item, its folder and the type handed to SetRingtoneService.
   */
  private void setRingtoneFromItem(int index, int ringtoneType)
  {
    // getRingtoneTypeName runs inside these toasts, so an unknown type throws before any toast is
    // shown.
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      Toast.makeText(this, 
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }
    
    if (playlist != null)
    {     
      AudioItem trackInfo = null;
      // An out-of-range index leaves trackInfo null, which leads to the could-not-get-item toast.
      if (playlist.isValidIndex(index))
      {
        trackInfo = playlist.getItem(index);
      }

      if (trackInfo != null)
      {        
        // Live streams are refused for every sound type.
        if (trackInfo.getType().isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();  
        }
        else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
          // A ringtone is of no use on a device without phone service.
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();              
        }
        else
        {
          Intent intent = new Intent(Audio63364.this, SetRingtoneService.class);
          intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", trackInfo);
          intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER",
              playlist.getFolder());
          intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE",
              ringtoneType);
          startService(intent);
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, and every caller here passes one of the three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String functionName;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        functionName = getString(R.string.ringtone);
        break;
        
      case RingtoneManager.TYPE_NOTIFICATION:
        functionName = getString(R.string.notification_sound);      
        break;
        
      case RingtoneManager.TYPE_ALARM:
        functionName = getString(R.string.alarm_sound);      
        break;
        
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return functionName;
  }
  
  private boolean hasPhoneService()
  {
    // Defaults to true, so a missing TelephonyManager counts as having a phone; only
    // PHONE_TYPE_NONE gives false.
    boolean hasPhone = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);    
    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    {
      hasPhone = false;
    }
    return hasPhone;
  }
  
  private void showRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      // The refresh item's icon is replaced by an indeterminate progress layout until
      // hideRefreshAction clears it.
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      showRefreshProgress = false;
    }
    else
    {
      // The menu is not ready yet, so show the progress once it is created.
      showRefreshProgress = true;
    }
  }
  
  final void hideRefreshAction()
  {      
    if (refreshMenuItem != null)
    {
      // The flag is cleared as well, so a later onCreateOptionsMenu does not show progress again.
      refreshMenuItem.setActionView((View) null);  
    }
    showRefreshProgress = false;
  } 
   
  final void updateSeekBar()
  {
    // Looked up on every call because onStop sets the field to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // The bar is only enabled when the service holds this screen's playlist; otherwise it is
      // shown disabled.
      if (audioService != null && isPlayingPlaylist())
      {     
        seekBar.setEnabled(true);
        
        // Before the service is prepared there is no duration, so the bar is simply set to zero.
        if (audioService.isPrepared())
        { 
          seekBar.setMax(audioService.getDuration());
          // A null title view means the title must be refreshed, as after onStop or playTrack
          // cleared it.
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          // -1 from the service means no position, shown as zero.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          // -1 means no known duration, shown as "0:00".
          if (duration != -1)
          {
            setTotalTime(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTime("0:00");
          }
          
          if (audioService.isPlaying())
          {
            // Only a playing service schedules the progress runnable, one second later.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        
        }
        else
        {
          seekBar.setProgress(0);
        }
        
        // A new seek listener is attached on every call.
        seekBar.setOnSeekBarChangeListener(new AudioSeekListener63364(this));
          
        // The buttons follow the service's playing flag, filtered again by updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());    
      }
      else
      {     
        seekBar.setEnabled(false);
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    // The tracker is told before super, which may finish the activity.
    ActivityTracker.onBackPressed(this);
        
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {  
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
        if (audioService != null)
        { 
          // The playlist is handed over and refreshed before the play intent is sent, so the
          // service plays this screen's list.
          audioService.setPlaylist(playlist);
          
          audioService.refresh();
          
          Intent intent = new Intent(audioService.getPlayAction(), null, 
              this, audioService.getClass());

          int trackIndex = 0;
          if (playlist != null)
          {            
            // The local current index picks the track to play.
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
          
          startService(intent);
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {        
          Intent intent = new Intent(audioService.getPauseAction(), null, 
              this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {        
          Intent intent = new Intent(audioService.getStopAction(), null, 
              this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.next)
      {
        // isPlayingPlaylist is true only with a non-null service, so audioService is safe to use
        // in this branch.
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, 
              this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {          
          // When the service plays something else, only the local selection moves and the list is
          // redrawn.
          playlist.advance(AdvanceReason.MANUAL);
          
          BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
          if (listAdapter != null)
          {
            listAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, 
              this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          // Same as next: the service steps back when it plays this list, otherwise only the local
          // selection moves.
          playlist.previous();
          
          BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
          if (listAdapter != null)
          {
            listAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle_box)
      {
        // Any mode other than SEQUENTIAL is treated as on and turns shuffle off.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
        {
          setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat_box)
      {
        // Each tap moves the repeat mode one step through OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF, with a toast naming the new mode.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
          case OFF:
          {
            repeatMode = RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            repeatMode = RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            repeatMode = RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          }
          default:
          {
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean result = false;
    // The item id is the list position set in onCreateContextMenu; -1 is left to super.
    int index = item.getItemId();
    if (index != -1)
    {
      // The offset turns the list position back into a playlist index.
      index += listOffset;
      
      // Any known group counts as handled, even when its enabled flag stops the action.
      result = true;
      int groupId = item.getGroupId();
      switch (groupId)
      {
        case RINGTONE_MENU_GROUP:
        { 
          if (ringtoneEnabled)
          {
            setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
        case NOTIFICATION_MENU_GROUP:
        {
          if (notificationEnabled)
          {
            setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
        case ALARM_MENU_GROUP:
        {
          if (alarmEnabled)
          {
            setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
          }
          break;
        }
        case SHARE_MENU_GROUP:
        {
          if (shareEnabled)
          {            
            Intent intent = null;
  
            if (playlist != null)
            {                  
              AudioItem trackInfo = playlist.getItem(index);
              if (trackInfo != null)
              {              
                // The description is built from the chosen item, not the playing track.
                String description = buildTrackDescription(trackInfo);
                if (description.length() == 0)
                {
                  description = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
                }
                  
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);                  
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                  
              }                              
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        }
        case TRACK_INFO_MENU_GROUP:
        {
          if (playlist != null)
          {            
            AudioItem trackInfo = playlist.getItem(index);
            if (trackInfo != null)
            {
              trackInfo.getType().isLiveStream();
              
              // Only the item is stored here; onPrepareDialog for the pending dialog starts the
              // fetch.
              pendingTrackInfoItem = trackInfo;
              showDialog(PENDING_TRACK_INFO_DIALOG);
            }
          }
          break;
        }
        case DOWNLOAD_MENU_GROUP:
        {
          if (playlist != null)
          {            
            AudioItem trackInfo = playlist.getItem(index);
            if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.getType().isLiveStream())
            {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it,
              // with AUTOPLAY true here and false for the next group.
              if (audioCacheService != null)
              {
                audioCacheService.download(trackInfo.getUri(), false, true);
              }
              else
              {
                Intent updateIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                updateIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", trackInfo.getUri());
                updateIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
                startService(updateIntent);
              }
            }
          }
          break;
        }
        case DOWNLOAD_WITHOUT_PLAY_MENU_GROUP:
        {
          if (playlist != null)
          {            
            AudioItem trackInfo = playlist.getItem(index);
            // Only downloadable items that are not live streams are fetched.
            if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.getType().isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(trackInfo.getUri(), false, false);
              }
              else
              {
                Intent updateIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                updateIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", trackInfo.getUri());
                updateIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                startService(updateIntent);
              }
            }
          }
          break;
        } 
        
        case CANCEL_DOWNLOAD_MENU_GROUP:
        {
          // Cancelling needs the bound cache service; there is no intent path for it.
          if (playlist != null && audioCacheService != null)
          {            
            AudioItem trackInfo = playlist.getItem(index);
            if (trackInfo != null)
            {
              audioCacheService.cancelDownload(trackInfo.getUri());
            }
          }
          break;
        }
        
        case PLAY_FROM_MENU_GROUP:
        {
          // Choosing the item plays it, as a list click does.
          playTrack(index);
          
          break;
        }
        
        case HIGHLIGHT_FROM_MENU_GROUP:
        {
          playTrack(index);
          
          break;
        }
        
        case PAUSE_FROM_MENU_GROUP:
        {
          if (audioService != null && playlist != null)
          {    
            // Pause acts only when the item is the service's current track in this same playlist;
            // otherwise nothing happens.
            boolean sameTrack = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
              if (playlist.isCurrentIndex(index))
              {
                sameTrack = true;
              }
            }
            
            if (sameTrack)
            {
              audioService.refresh();
              // Autoplay is turned off before the pause intent is sent.
              audioService.setAutoPlay(false);
                      
              Intent stopIntent = new Intent(audioService.getPauseAction(), null, 
                  this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        }
        
        case STOP_FROM_MENU_GROUP:
        {
          if (audioService != null && playlist != null)
          {    
            // Stop uses the same current-track check as pause.
            boolean sameTrack = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
              if (playlist.isCurrentIndex(index))
              {
                sameTrack = true;
              }
            }
            
            if (sameTrack)
            {
              audioService.refresh();
              audioService.setAutoPlay(false);
                      
              Intent stopIntent = new Intent(audioService.getStopAction(), null, 
                  this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        }
        
        case REFRESH_MENU_GROUP:
        {
          if (audioService != null && playlist != null)
          {            
            // Rewind: the service's current track seeks to 0 and its cached progress resets; any
            // other track only has its cached progress reset, which needs the bound cache service.
            boolean sameTrack = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
              if (playlist.isCurrentIndex(index))
              {
                sameTrack = true;
              }
            }
            boolean refreshed = false;
            if (sameTrack)
            {
              audioService.refresh();
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
              
              refreshed = true;
            }
            else
            {
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(index), 0);
                
                refreshed = true;
              }
            }
            // The list is redrawn only when something was reset.
            if (refreshed)
            {
              BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
              if (listAdapter != null)
              {
                listAdapter.notifyDataSetChanged();
              }
            }       
          }
          break;
        }
        
        case DELETE_FROM_CACHE_MENU_GROUP:
        {
          if (playlist != null)
          {            
            AudioItem trackInfo = playlist.getItem(index);
            if (trackInfo != null)
            {
              if (audioCacheService != null)
              {
                // Deleting follows the same direct-call or intent fallback as downloading.
                audioCacheService.deleteItem(trackInfo.getUri());
              }
              else
              {
                Intent updateIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                updateIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", trackInfo.getUri());
                startService(updateIntent);
              }
            }
          }
          break;
        }
        
        default:
        {
          // Unknown groups return super's result directly.
          return super.onContextItemSelected(item);
        }
      }
    }
    else
    {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Views are found, then the theme and action bar set up, then the bundle restored, and only
    // then is the playlist loaded or built.
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.audio_list);
    
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);  
    if (controlsStub != null)
    { 
      // NO_ID keeps the inflated controls' own id instead of the stub's.
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate(); 
      if (controls == null)
      {
        controlsStub.setVisibility(View.GONE);  
      }
      else
      {
        TextView titleView = (TextView) controls.findViewById(R.id.track_title);
        if (titleView != null)
        {
          // A parse failure keeps the layout's text color.
          try
          {
            titleView.setTextColor(ColorParser.parse("#dedede"));
          }
          catch (IllegalArgumentException e)
          {
            // Keep the default text color.
          }
        }
      }
    }

    // Buttons are kept in fields that updatePlayPauseButtons reuses.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    } 
    
    View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }
    
    View repeatIndicator = findViewById(R.id.indicator_repeat_box);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }
    
    // Resolved only while still -1.
    if (themeId == -1)
    {
      themeId = ActionBarHelper.getThemeStyle(this);
    }
    ActionBar actionBar = getSupportActionBar();       
    if (actionBar != null)
    {
      ActionBarHelper.setupActionBar(actionBar, false, 
          themeResolver.shouldUseHomeAsUp(this, "classic"));   
      
      ActionBarHelper.applyTheme(this, actionBar, themeId);
    }
     
    ListView listView = getListView();
    // Long presses on rows open the context menu built in onCreateContextMenu.
    registerForContextMenu(listView);
        
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      ImageLoader.load(backgroundImage, getResources(), R.drawable.audio63364_background_image);
    }
    
    View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null)
    {
      backgroundFrosting.setBackgroundColor(0x7F333333);
    }
    
    boolean showingInitialTrackInfo = false;
    // A saved pending item means an info fetch was in progress, which later makes the playlist
    // load at once.
    if (savedInstanceState != null) 
    {      
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_SAVED_STATE_KEY);
      pendingTrackInfoItem = savedInstanceState.getParcelable(PENDING_TRACK_INFO_ITEM_SAVED_STATE_KEY);
      if (pendingTrackInfoItem != null)
      {
        showingInitialTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_SAVED_STATE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_SAVED_STATE_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_SAVED_STATE_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_SAVED_STATE_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_SAVED_STATE_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_SAVED_STATE_KEY); 
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_SAVED_STATE_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_SAVED_STATE_KEY); 
      if (statusText != null)
      {
        // The saved title is shown at once, before any service broadcast arrives.
        setTrackTitle(statusText);
      }
      showRefreshProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_SAVED_STATE_KEY);  
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_SAVED_STATE_KEY);
      playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
     
    needsPlaylistSync = false; 
    // When the manager is idle, an expandable playlist is loaded from its saved file and any other
    // is built from resources; when the manager is busy, its broadcast will bring the playlist.
    if (!Audio63364_PlaylistManager.isLoadingOrExpanding(this))
    { 
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63364_track_types, R.array.Audio63364_track_files); 
      if (playlistIsExpandable)
      { 
        needRefreshAction = true;
        
        // While track info is involved load at once; otherwise accept a playlist up to a day old.
        if (showingTrackInfo || showingInitialTrackInfo)
        {
          loadPlaylist(0);
        }
        else
        {
          // 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
          loadPlaylist(86400000L);
        }        
      }
      else
      {
        // Built from the four track arrays, with the modes read from preferences.
        playlist = new PlaylistBuilder(this)
          .setId("Audio63364/playlist_470092_499528_63364")
          .setTrackResources(this, R.array.Audio63364_track_files, R.array.Audio63364_track_titles,
              R.array.Audio63364_track_descriptions, R.array.Audio63364_track_types)
          .setExpandMode(ExpandMode.AUTOMATIC)
          .setPlaylistMode(getPlaylistMode())
          .setRepeatMode(getRepeatMode())
          .setOwner(getClass().getName())
          .build();    
                     
        // Shows the new playlist and restores the saved list position.
        updateListAdapter(listView);
      }
    }
    else
    {
      // With a saved bundle the flags restored above are kept.
      if (savedInstanceState == null)
      { 
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63364_track_types, R.array.Audio63364_track_files); 
        needRefreshAction = playlistIsExpandable;
      }
      
      if (Audio63364_PlaylistManager.isExpanding(this))
      {
        // While the manager is expanding, the progress is shown now or as soon as the menu exists.
        showRefreshAction();
      }
    }  
    
    // press volume controls to always alter *music* stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    ActivityTracker.onCreate(this);
    
    LifecycleTracker.track(this);
    
    // Remember the current display rotation.
    Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // getDefaultDisplay is guarded against null before the rotation is read.
    if (defaultDisplay != null)
    {
      displayRotation = defaultDisplay.getRotation();
    }
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Each item's id stays the raw list position; onContextItemSelected adds listOffset back.
    int position = info.position;
    position += listOffset;
    // An invalid index builds no items, leaving only what super added.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem trackInfo = playlist.getItem(position);
      if (trackInfo != null)
      {
        menu.setHeaderTitle(trackInfo.getTitle());
        // Track info is offered only when the item could be read.
        menu.add(TRACK_INFO_MENU_GROUP, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
              
      // The ringtone item is hidden on devices without phone service.
      if (ringtoneEnabled && hasPhoneService())
      {
        menu.add(RINGTONE_MENU_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(NOTIFICATION_MENU_GROUP, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(ALARM_MENU_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {        
        menu.add(SHARE_MENU_GROUP, info.position, 0, R.string.audio_context_menu_share);
      }
      if (trackInfo != null)
      {
        // A remote file is offered for download until it is cached, then for removal from the
        // cache; any track can be rewound.
        if (trackInfo.isDownloadable())
        {
          if (isTrackCached(trackInfo.getUri()))
          {
            menu.add(DELETE_FROM_CACHE_MENU_GROUP, info.position, 0, R.string.audio_context_menu_delete_cached);
          }
          else
          {
            menu.add(DOWNLOAD_WITHOUT_PLAY_MENU_GROUP, info.position, 0, R.string.audio_context_menu_download);
          }
        }
        // Rewind is offered for every readable item.
        menu.add(REFRESH_MENU_GROUP, info.position, 0, R.string.audio_context_menu_rewind);
      }
    }    
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // The framework calls this once per id and reuses the dialog; onPrepareDialog fills it on each
    // show.
    Dialog dialog;
    switch (id)
    {
      case ABOUT_DIALOG:
        dialog = AboutDialogFactory.createAboutDialog(this);
        break;
              
      case PENDING_TRACK_INFO_DIALOG:
      {
        // Indeterminate progress while the pending track info is fetched.
        ProgressDialog pendingTrackInfoDialog = new ProgressDialog(Audio63364.this);
        dialog = pendingTrackInfoDialog;
        pendingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
        pendingTrackInfoDialog.setIndeterminate(true);      
        pendingTrackInfoDialog.setOnCancelListener(new LoadCancelListener(this)); 
        break;
      }
        
      case TRACK_INFO_DIALOG:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
          .setOnCancelListener(new DialogCancelListener2(this))             
          .create();
        break;
      }
        
      default:
        // Unknown ids are left to super.
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater mi = getSupportMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);
    // The share provider gets an intent built now, so it reflects the track playing when the menu
    // is created.
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null)
        {          
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          Intent intent = createShareIntent();
          shareActionProvider.setShareIntent(intent);
        }
      }
    }
    else
    {
      // Without the share action the item is removed.
      menu.removeItem(R.id.share);
    }
    mi.inflate(R.menu.default_options_menu, menu);
    // The refresh item is kept only when needed, and a progress request made earlier is applied
    // now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);    
      if (showRefreshProgress)
      {
        showRefreshAction();
      }
    }
    else
    {
      // A null item lets showRefreshAction record the request instead of touching the menu.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  protected void onDestroy()
  {
    // Tracker first, then super, then this screen's own cleanup.
    ActivityTracker.onDestroy(this);

    super.onDestroy();
 
    AudioService audioService = this.audioService;
    
    // Cancel pending info task.
    if (trackInfoTask != null)
    {
      // Passing true lets the task be interrupted if it is already running.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    
    pendingTrackInfoItem = null;
    this.audioService = null;
    // The background drawables are released so the image does not hold the destroyed activity's
    // bitmaps.
    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int pos, long id)
  {
    int index = pos;
    // Negative indexes are ignored; any other index is played.
    index += listOffset;
    if (index >= 0)
    {  
      playTrack(index);
    }
    
    super.onListItemClick(l, v, pos, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    // Handled cases set result; unhandled ones fall to the action bar helper and then super.
    switch (item.getItemId())
    {
      case R.id.stop:
      {
        if (audioService != null)
        {  
          Intent stopIntent = new Intent(audioService.getStopAction(), null, 
              this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;
      }
      
      case R.id.refresh:
      {   
        // The list position is saved before expanding so updateListAdapter can restore it when the
        // new playlist arrives.
        saveListPosition();
        
        expandPlaylist();
        
        result = true;
        break;
      }
      
      case R.id.share:
      {
        Intent intent = createShareIntent();
        startActivity(intent);
        
        result = true;
        break;
      }
      
      case R.id.shuffle_mode_on:
      {
        setPlaylistMode(PlaylistMode.SHUFFLE, null);        
        break;
      }
            
      case R.id.shuffle_mode_off:
      {
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);         
        break;
      }
      
      case R.id.repeat_mode_off:
      {
        // Repeat items count as handled only when a playlist exists.
        if (playlist != null)
        {            
          setRepeatMode(RepeatMode.OFF, null);
          result = true;
        }
        break;
      }
      
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {            
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      }
      
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {            
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      }  
      
      case R.id.goto_current_track:
      {
        if (playlist != null)
        {    
          AudioService audioService = this.audioService;
        }
        // The same toast is shown whether or not a playlist exists.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }  
        
    }
    if (!result)
    {
      // The helper gets the item first, and super only when the helper declines it.
      result = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  @Override
  protected void onPause()
  {
    ActivityTracker.onPause(this);    
  
    super.onPause();
    
    // The list position is saved on every pause so updateListAdapter can restore it.
    saveListPosition();
    
    isRetainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    // For each of artist, album, year, Shoutcast and description, the heading, separator and text
    // are shown when the value is non-empty and set to GONE otherwise.
    if (id == TRACK_INFO_DIALOG)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        String value;
        View headingView;
        View separatorView;
        TextView infoTextView;
        
        TextView infoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (infoTitleTextView != null)
        {
          value = trackInfoTitle;
          if (value != null && value.length() > 0)
          {    
            infoTitleTextView.setText(value);
          }
          else
          {        
            // An empty or missing title shows a no-title message instead of a blank line.
            infoTitleTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        
        headingView = trackInfoView.findViewById(R.id.artist_heading);
        separatorView = trackInfoView.findViewById(R.id.artist_line);
        value = trackInfoArtist;
        infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (value != null && value.length() > 0)
        {      
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (infoTextView != null)
          {
            infoTextView.setText(value);            
            infoTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.GONE);
          }
          if (infoTextView != null)
          {
            infoTextView.setVisibility(View.GONE);
          }
        }
        
        headingView = trackInfoView.findViewById(R.id.album_heading);
        separatorView = trackInfoView.findViewById(R.id.album_line);
        value = trackInfoAlbum;
        infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (value != null && value.length() > 0)
        {      
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (infoTextView != null)
          {
            infoTextView.setText(value);            
            infoTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.GONE);
          }
          if (infoTextView != null)
          {
            infoTextView.setVisibility(View.GONE);
          }
        }
        
        headingView = trackInfoView.findViewById(R.id.year_heading);
        separatorView = trackInfoView.findViewById(R.id.year_line);
        value = trackInfoYear;
        infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (value != null && value.length() > 0)
        {      
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (infoTextView != null)
          {
            infoTextView.setText(value);            
            infoTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.GONE);
          }
          if (infoTextView != null)
          {
            infoTextView.setVisibility(View.GONE);
          }
        }
        
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
        value = trackInfoShoutcast;
        infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (value != null && value.length() > 0)
        {      
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (infoTextView != null)
          {
            infoTextView.setText(value);            
            infoTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.GONE);
          }
          if (infoTextView != null)
          {
            infoTextView.setVisibility(View.GONE);
          }
        }
        
        headingView = trackInfoView.findViewById(R.id.description_heading);
        separatorView = trackInfoView.findViewById(R.id.description_line);
        value = trackInfoDescription;
        infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (value != null && value.length() > 0)
        {      
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (infoTextView != null)
          {
            infoTextView.setText(value);            
            infoTextView.setVisibility(View.VISIBLE);
            
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll runs after the dialog has laid out its content.
              scrollView.post(new ScrollToPositionTask(this, scrollView));
            }
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null)
          {
            separatorView.setVisibility(View.GONE);
          }
          if (infoTextView != null)
          {
            infoTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == PENDING_TRACK_INFO_DIALOG)
    {
      // The fetch depends on the item: live streams go to a remote task on the URI, assets to a
      // task given an asset file descriptor, and anything else to a file task on the URI.
      AudioItem item = pendingTrackInfoItem;
      if (item != null)
      {         
        if (item.getType().isLiveStream())
        {  
          pendingTrackInfoItem = item;

          StreamInfoUpdater streamInfoUpdater = new StreamInfoUpdater(this, item); 
          RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamInfoUpdater);
          trackInfoTask = remoteTask;
          remoteTask.execute(item.getUri());
        }
        else
        {   
          pendingTrackInfoItem = item;
          TrackInfoUpdater trackInfoUpdater = new TrackInfoUpdater(this, item); 
          if (item.isAsset())
          {          
            AssetLoadTask assetTask = new AssetLoadTask(trackInfoUpdater);
            trackInfoTask = assetTask;
            try
            {
              String fileName = item.getUri();
              String folder = playlist != null ? playlist.getFolder() : null; 
              String assetFileName;
              // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
              // opens "a.mp3".
              if (folder != null && !"".equals(folder))
              {
                assetFileName = folder + "/" + fileName;
              }
              else
              {
                assetFileName = fileName;     
              }
              AssetFileDescriptor afd = getAssets().openFd(assetFileName);
              assetTask.execute(afd);  
            }
            catch (IOException e)
            {
              // On failure the task and pending item are dropped and the info dialog task is
              // posted to run after this call.
              e.printStackTrace();
              trackInfoTask = null;
              
              // Report the failure on the UI thread.
              pendingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new ShowInfoDialogTask(this, item));
              }
            }
          }
          else
          {
            FileLoadTask fileTask = new FileLoadTask(trackInfoUpdater);
            trackInfoTask = fileTask;
            fileTask.execute(item.getUri());
          }
        }
      }
      else
      {
        // No track to look up, so tell the user about the problem.
        if (handler != null)
        {
          // With no pending item an error task is posted instead of starting a fetch.
          handler.post(new TrackInfoErrorTask(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu submenu = shuffleItem.getSubMenu();
      if (submenu != null)
      {        
        int optionId;
        PlaylistMode shuffleMode = getPlaylistMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        if (shuffleMode == PlaylistMode.SEQUENTIAL)
        {
          optionId = R.id.shuffle_mode_off;
        }
        else
        {
          optionId = R.id.shuffle_mode_on;
        }          

        MenuItem item = submenu.findItem(optionId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null)
      {        
        int optionId;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            optionId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            optionId = R.id.repeat_mode_all;
            break;
          }
          // Any other repeat mode checks the off item.
          default:
          {
            optionId = R.id.repeat_mode_off;
            break;
          }
        }        
     
        MenuItem item = submenu.findItem(optionId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }      
    }
       
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onRestart()
  { 
    super.onRestart();
    
    // Only expandable playlists are reloaded or re-expanded on restart, depending on the status
    // the manager last stored.
    if (playlistIsExpandable)
    {
      ActivityTracker.onRestart();
      
      PlaylistStatus status = Audio63364_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // A saved playlist is loaded again if it is at most a day old.
        loadPlaylist(86400000L);
      }
    } 
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  { 
    super.onRestoreInstanceState(savedInstanceState);
    
    // Same key that onSaveInstanceState writes.
    listState = savedInstanceState.getParcelable("listState");          
  }

  @Override
  protected void onResume()
  {
    super.onResume();   
          
    if (listState != null)
    {
      // Applied once and cleared, so later resumes keep the user's scrolling.
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    
    ActivityTracker.onResume(this);
  }
  
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // flag we are retaining our instance
    isRetainingInstance = true;
    
    return super.onRetainNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {  
    super.onSaveInstanceState(outState);
    
    // The list state is written under a fixed key, read back in onRestoreInstanceState.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    
    if (pendingTrackInfoItem != null)
    {
      // Saved only when set; onCreate treats its presence as a fetch in progress.
      outState.putParcelable(PENDING_TRACK_INFO_ITEM_SAVED_STATE_KEY, pendingTrackInfoItem); 
    }
    
    outState.putBoolean(SHOWING_TRACK_INFO_SAVED_STATE_KEY, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY_SAVED_STATE_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_SAVED_STATE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_SAVED_STATE_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_SAVED_STATE_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_SAVED_STATE_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_SAVED_STATE_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_SAVED_STATE_KEY, trackInfoDescription); 
    
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_SAVED_STATE_KEY, showRefreshProgress);     
    outState.putBoolean(NEED_REFRESH_ACTION_SAVED_STATE_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable); 
    outState.putString(STATUS_TEXT_SAVED_STATE_KEY, statusText);
  } 
  
  @Override
  protected void onStart()
  { 
    super.onStart();
    
    ActivityTracker.onStart(this);
    
    ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);
    
    // The player type is read again on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    
    if (!isServiceBound)
    {
      // A pending bind is not repeated.
      if (!bindRequested)
      {
        bindRequested = true;
        Intent serviceIntent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, 
            this, AudioService.class);
        serviceIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
        
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);        
      }
    }
    // The cache bind has no pending flag, so each start while unbound binds again.
    if (!isCacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
    
    if (audioServiceReceiver == null)
    {
      // Each receiver is created and registered only when its field is null, pairing one
      // registration with one unregister in onStop.
      IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
      filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
      filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
      filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);     
      audioServiceReceiver = new Audio63364$AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }  
    
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);     
      setRingtoneReceiver = new Audio63364$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);     
      playlistManagerReceiver = new Audio63364$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }  
    
    if (cacheServiceReceiver == null)
    {
      // Rows are drawn again when the cache loads, gets or loses a track.
      IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
      filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // This receiver takes no constructor argument, so its activity field is set right after
      // creation and before registering.
      cacheServiceReceiver = new Audio63364$AudioCacheServiceReceiver();
      cacheServiceReceiver.activity = this;
      registerReceiver(cacheServiceReceiver, filter);
    }
        
    // Runs before the service may be bound, in which case the seek bar is shown disabled.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {    
    super.onStop();
    
    if (playlistIsExpandable)
    {  
      // The playlist is saved unless the manager is already saving or expanding it.
      if (!Audio63364_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }
    
    if (loadTask != null)
    {
      loadTask.cancel(true);
      loadTask = null;
    }
    
    // Both flags are reset after unbinding so the next onStart binds again.
    if (isServiceBound)
    {
      unbindService(serviceConnection);
      isServiceBound = false;     
      bindRequested = false;
    }
    if (isCacheServiceBound) {
      unbindService(audioCacheConnection);
      isCacheServiceBound = false;
    }
    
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
    
    // Nulling the cached views makes setTrackTitle and updateSeekBar look them up again.
    trackTitleView = null;
    seekBar = null;
    
    // Any refresh progress is removed from the menu.
    hideRefreshAction();
    
    ActivityTracker.onStop(this);
  }
    
  @Override
  protected void onUserLeaveHint()
  {
    AudioService audioService = this.audioService;
  }

  /**
   * Sets the mode on the local and the service playlist, stores its name in preferences, shows the
   * indicator and an optional toast.
   */
  private void setPlaylistMode(PlaylistMode playlistMode, String message)
  {
    if (playlist != null)
    {          
      playlist.setPlaylistMode(playlistMode);
      if (playlistMode == PlaylistMode.SHUFFLE)
      {
        // The local playlist is always reshuffled when shuffle is turned on.
        playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }        
    if (servicePlaylist != null)
    {
      servicePlaylist.setPlaylistMode(playlistMode);
      if (playlistMode == PlaylistMode.SHUFFLE)
      {
        boolean update = true;
        if (playlist != null)
        {
          if (servicePlaylist.hasSameOrder(playlist))
          {          
            // The playlist states are equal so don't incur the overhead
            // of re-arranging the already-shuffled playlist order.
            update = false;
          }
        }            
        if (update)
        {
          servicePlaylist.shuffle();
        }
      }
    }
    
    updateShuffleIndicator(playlistMode);
    SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", 
        MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {      
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        // commit writes before returning, so getPlaylistMode reads the new value afterwards.
        editor.commit();
      }
    }
    // A null or empty message shows no toast, as for menu items.
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }
  
  /**
   * The service gets the mode through its own setter and the local playlist directly, then the
   * mode is stored under REPEAT_MODE.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message)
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
    SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", 
        MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {      
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }
  
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {    
        // Created once with an empty text; later calls only replace its text and show it again.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  void syncServicePlaylist(Playlist playlist)
  {    
    // With a service playlist present, the new playlist's current index is moved to the track the
    // service is playing, unless the service already holds this instance; a different playlist
    // makes the method return without handing anything over.
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {         
        Playlist.prepareSync();
        if (!servicePlaylist.isSameInstance(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(playlist))
          {
            // A different playlist stays with the service, so this screen does not take over
            // another screen's playback.
            return;
          }
          
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service is at index 3 playing item X, and the new playlist holds X at
          // index 5, so the index becomes 5; if X is found neither by item nor by URI the index is
          // -1 and the current index is left unchanged.
          if (!playlist.isValidIndex(index) || !AudioItem.isSameItem(playlist.getItem(index), audioService.getCurrentItem()))
          {
            // Keep the new playlist on the track the service is playing.
            AudioItem serviceTrackInfo = audioService.getCurrentItem();
            if (serviceTrackInfo != null)
            {          
              index = playlist.indexOf(serviceTrackInfo);
              if (index == -1)
              {
                index = playlist.indexOfUri(serviceTrackInfo.getUri());
              }
            }
            else
            {
              index = -1;
            }
          }
      
          if (playlist.isValidIndex(index))
          {
            playlist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the playlist before it is handed over.
        playlist.setPlaybackState(audioService.getState());
      }
      // Reached also when the service had no playlist, which then takes this one directly.
      audioService.setPlaylist(playlist);
      audioService.refresh();
    }
  }
  
  void playTrack(int index)
  {
    if (playlist != null)
    {
      // The list adapter must already be set, because the item is read from it at the same index.
      playlist.setCurrentIndex(index);
    }
    
    AudioItem trackInfo = (AudioItem) getListAdapter().getItem(index);
    if (trackInfo != null)
    {
      if (audioService != null)
      {
        // The playlist is handed over and autoplay turned off before the play intent with the
        // track index is sent.
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setAutoPlay(false);
        
        Intent intent = new Intent(audioService.getPlayAction(), null, 
            this, audioService.getClass());
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", index);
        startService(intent);
        
        // Force the track title to be updated.
        trackTitleView = null;
        
        // When the service is not bound, it is bound with the play intent instead of updating the
        // seek bar now.
        if (!isServiceBound)
        {
          bindRequested = true;
          bindService(intent, serviceConnection, 
              Context.BIND_AUTO_CREATE);
        }
        else
        {
          // Service is already bound, so refresh the seek bar now.
          updateSeekBar();
        }
      }
    }
     
  }
  
  void updateShuffleIndicator(PlaylistMode shuffleMode)
  {
    // Any mode other than SHUFFLE shows the shuffle-off icon.
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        }
        case SHUFFLE:
        {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
          break;
        }
        default:
        {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        }
      }
    }
  }

  void updateRepeatIndicator(RepeatMode repeatMode)
  {
    // Any mode other than ONE_TRACK or ALL_TRACKS shows the repeat-off icon.
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
        }
        case ONE_TRACK:
        {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
          break;
        }
        case ALL_TRACKS:
        {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
          break;
        }
        default:
        {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
        }
      }
    }
  }
  
  void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = isPlaying;
    // Pause is shown only when playing and the service holds this playlist; exactly one of the two
    // buttons is visible whenever both are found.
    if (showPause && isPlayingPlaylist())
    {
      showPause = true;
    }
    else
    {
      showPause = false;
    }
    // Buttons are looked up again if onCreate could not find them.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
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
      pauseButton = (ImageButton) findViewById(R.id.pause);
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
  
  final boolean isPlayingPlaylist()
  {
    // False when either the service or the playlist is missing.
    if (audioService != null && playlist != null)
    {
      return playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return false;
  }
  
  // Checks whether the cache service holds a local copy of the given track.
  boolean isTrackCached(String uri)
  {
    // True only when the cache service is bound, the URI is non-empty and a file exists at the
    // cache service's path for that URI.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getPath(uri)).exists();
  }
  
  private void saveListPosition()
  {
    // Save the list position
    int index = getListView().getFirstVisiblePosition();
    int top = 0;
    View v = getListView().getChildAt(0);
    // An empty list has no child, so the offset is 0.
    top = (v == null) ? 0 : v.getTop();
    
    // These go to the activity's own preferences, not the named file that holds the modes.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {        
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
      
        // Save the player state and current track as well.
        if (playlist != null)
        {
          // The playback state and current index are stored with the position when a playlist
          // exists.
          editor.putString("playerState", playlist.getPlaybackState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        
        editor.commit();
      }
    }
  }
  
  final void setTrackTitle(String statusText)
  {
    // Stored before the view lookup, so the text is saved even when no view is found.
    this.statusText = statusText;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(statusText);
    }
  }
  
  private void setTotalTime(String totalTime)
  {
    // Looked up lazily, and the field keeps the view for later calls.
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(totalTime);
    }
  }
  
  void setCurrentTime(String currentTime)
  {
    // Same lazy lookup; onStop does not clear this field.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }
  
  /**
   * Cached views; null makes the setters look them up again.
   */
  private TextView trackTitleView;
  
  SeekBar seekBar;
  
  TextView currentTimeView;

  private TextView totalTimeView;
  
  final void expandPlaylist()
  {
    Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio63364_PlaylistManager.class);
    // An empty playlist with the same id and modes is stored in the manager's static holder, and
    // the intent carries the four resource array ids and the file name.
    Playlist playlist = new PlaylistBuilder(this)
        .setId("Audio63364/playlist_470092_499528_63364")
        .setExpandMode(ExpandMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setOwner(getClass().getName())
        .build();
    if (playlist != null)
    {
      Audio63364_PlaylistManager.setPlaylist(playlist);
          
      intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio63364_track_files);
      intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio63364_track_titles);
      intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio63364_track_descriptions);
      intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio63364_track_types);
      intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
          "Audio63364_playlist.json");
      // The manager is asked to save the playlist after expanding it; results come back through
      // PlaylistManagerReceiver.
      intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      
      showRefreshAction();
    }
    else
    {
      // A null build shows a toast and redraws the list with the current playlist.
      Toast.makeText(this, 
          R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      
      // Update the list anyway.
      ListView listView = getListView();
      updateListAdapter(listView);
    }      
  }
  
  void updateListAdapter(ListView listView)
  {    
    if (listView != null)
    {
      // Init the list adapter.
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63364));
      }
      else
      {
        PlaylistAdapter podcastArrayAdapter = (PlaylistAdapter) getListAdapter();
        if (podcastArrayAdapter != null)
        {
          podcastArrayAdapter.setPlaylist(playlist);
        }
      }
      
      // Init the list position
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        // Defaults of 0 put the list at its top when nothing was saved.
        int lastListIndex = preferences.getInt("listIndex", 0);
        int lastListTop = preferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(lastListIndex, lastListTop);
      }
      
      if (needsPlaylistSync && playlist != null && audioService != null)
      {
        // When a sync is pending, an idle service, or a stopped service on another playlist,
        // starts the first track; the flag is cleared either way.
        boolean isNewTrack = !playlist.isSamePlaylist(audioService.getPlaylist());
        
        // Start over at the first track when the service is idle or stopped on another playlist.
        if (audioService.isIdle() || (audioService.isStopped() && isNewTrack))
        {
          playTrack(0);
        }
        needsPlaylistSync = false;
      }
    }
  }
  
  final RepeatMode getRepeatMode()
  {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", 
        MODE_PRIVATE);
    if (prefs != null)
    {
      // Preferences take priority with OFF as default; valueOf throws if the stored name is no
      // RepeatMode constant.
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    // The playlist and service are consulted only when there are no preferences.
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
  
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode playlistMode = null;
    SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", 
        MODE_PRIVATE);
    if (prefs != null)
    {
      // Same lookup as the repeat mode, with SEQUENTIAL as default.
      playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", 
          PlaylistMode.SEQUENTIAL.name()));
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
  
  final void savePlaylist()
  {      
    Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.action.SAVE",
        null, this, Audio63364_PlaylistManager.class);
    intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
        "Audio63364_playlist.json");
    // The playlist goes through the manager's static holder, which must be set before the service
    // is started; expandPlaylist uses the same holder.
    Audio63364_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }
  
  // Updates the seek bar position.
  Runnable progressRunnable = new ProgressUpdateTask(this);
  
  /**
   * Started when playback pauses and stopped in the other handled states.
   */
  ProgressTicker progressTracker = new ProgressTicker(new ButtonBlinkTask(this));
  
  private void loadPlaylist(long timeout)
  {
    Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63364.PlaylistManager.action.LOAD",
        null, this, Audio63364_PlaylistManager.class);
    intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
        "Audio63364_playlist.json");
    // Maximum accepted age of the saved file in milliseconds; the callers here pass 0 or
    // 86,400,000.
    intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
    startService(intent);
  }

  /* Members the helpers of this screen call */

  /**
   * Read where the helpers update the controls; it only tells whether startup is enabled.
   */
  static boolean isStartupEnabled()
  {
    // Static, so every instance reads the same flag.
    return startupEnabled;
  }

  /**
   * The pending sync starts the first track.
   */
  void syncPlaylist()
  {
    // Needs the list adapter set, as playTrack does.
    playTrack(0);
  }

  /**
   * Clears the pending sync once it has been applied.
   */
  void syncPlaybackState()
  {
    // Setting false stops updateListAdapter from starting a track again.
    needsPlaylistSync = false;
  }

  /**
   * Shows the current shuffle and repeat modes.
   */
  void onAudioServiceReady()
  {
    // Both indicators are read from preferences, not from the service.
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Forgets the cache service once it is gone.
   */
  void onCacheServiceDisconnected()
  {
    // Download and delete then fall back to startService intents.
    audioCacheService = null;
  }

  /**
   * The item whose info was fetched is done with, so a rotation fetches nothing again.
   */
  void dismissProgressDialog()
  {
    // Cleared so onSaveInstanceState no longer saves it.
    pendingTrackInfoItem = null;
  }

  /**
   * New track info is shown from its top.
   */
  void formatTrackInfo()
  {
    // Zero scrolls the next shown description to its top.
    trackInfoScrollY = 0;
  }

  /**
   * The info task is over.
   */
  void dismissPendingTaskProgressBar()
  {
    // Dropping the reference leaves onDestroy nothing to cancel.
    trackInfoTask = null;
  }
}
