/*
 * Drives a list screen that plays a fixed set of audio tracks through a bound audio service and a
 * bound cache service. onCreate inflates the controls and either builds the playlist from resource
 * arrays or asks a playlist manager service to load a saved copy. onStart binds both services and
 * registers four broadcast receivers, whose callbacks reach back through the package-level static
 * helpers; onStop saves, unbinds and unregisters them again. The playlist and audioService fields
 * are shared with those receivers, and most playback controls act only when the service holds the
 * same playlist. Shuffle and repeat modes live in shared preferences and are pushed into both
 * playlists.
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

public class Audio63374 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Returned by resetPlaybackView; no method in this class changes it.
     */
    private static boolean sAutoStartEnabled = true;
    /**
     * Asked once in onCreate whether the action bar's home button should act as Up for the classic
     * style.
     */
    private static HomeUpChecker sThemeFactory = new HomeUpChecker();
    private Audio63374$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask8 pendingTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, read from its scroll view in onSaveInstanceState,
     * restored in onCreate and reset to 0 by populateTrackInfoFields.
     */
    int trackInfoScrollY;
    /**
     * These track-info strings are saved and restored with the instance; onPrepareDialog hides the
     * heading, line and text of each optional one that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is kept in the saved bundle, and a restored non-null
     * value makes onCreate load the playlist with maxAge 0.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * True when the playlist comes from the manager service through load or expand, rather than
     * being built in onCreate; it also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshListAdapter starts track 0 once the service is ready and then clears it;
     * onCreate resets it to false.
     */
    boolean pendingAutoPlay;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once.
     */
    private Parcelable listState;
    /**
     * The refresh item of the action bar; null before the menu is built or when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * show it later; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate ties it to the playlist being
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to every adapter position to get a playlist index; it starts at 0 and no method here
     * changes it.
     */
    private int listOffset;
    /**
     * Shared with the receivers, which replace it after each load or expand.
     */
    Playlist playlist;
    MetadataTask playlistTask;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last title text set, kept even when the title view is missing and saved across recreation so
     * the title comes back in onCreate.
     */
    String statusText;
    /**
     * Bound audio service; null until the connection provides it and again after onDestroy, so
     * callers here test it before use.
     */
    AudioService audioService;
    private Audio63374$AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the cache-service binding: onStart binds only while it is false, and onStop unbinds
     * and clears it only while it is true.
     */
    boolean playerStarted;
    AudioCacheService audioCacheService;
    private Audio63374$SetRingtoneReceiver setRingtoneReceiver;
    private Audio63374$AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * -1 means not read yet; onCreate fills it from ActionBarHelper and onStart reapplies it.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * isServiceBound and serviceBindRequested together keep onStart and playTrack from binding the
     * audio service twice; onStop resets both after unbinding.
     */
    boolean isServiceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context-menu entries and the share action; all start true and nothing
     * in this class clears them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    boolean pendingSeek = false;
    /**
     * Created with the activity, so runnables posted by the track-info code run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    private ServiceConnection serviceConnection = new AudioServiceConnection8(this);
    private ServiceConnection secondaryServiceConnection = new CacheServiceConnection9(this);
    /**
     * stopPositionTicker calls its startBlinking and startPositionTicker its stopBlinking, so the
     * current time blinks while paused.
     */
    ProgressTicker viewStateHelper = new ProgressTicker(new BlinkRunnable6(this));
    /**
     * Posted one second after updateSeekBar while the service is playing.
     */
    Runnable seekUpdater = new ProgressUpdateRunnable7(this);
    
    /**
    * Called when the activity is first created.
    */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The controls come from a stub. If inflation yields nothing the stub is hidden, and the
        // later findViewById lookups for the controls return null, which the code below checks.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            android.view.View view = stub.inflate();
            if(view == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView label = (TextView)view.findViewById(R.id.track_title);
                if(label != null)
                {
                    // A colour string that fails to parse leaves the label's default colour.
                    try 
                    {
                        label.setTextColor(ColorParser.parse("#dedede"));
                    }
                    catch(IllegalArgumentException ex)
                    {
                    }
                }
            }
        }
        // The buttons are cached in fields; updatePlayPauseButtons uses the same look-up-if-null
        // pattern, so either may run first.
        if(this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous, next and the two mode boxes all share this activity as click listener, and
        // onClick tells them apart by view id.
        ImageButton button;
        button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        View view = this.findViewById(R.id.indicator_shuffle_box);
        if(view != null)
        {
            view.setOnClickListener(this);
        }
        view = this.findViewById(R.id.indicator_repeat_box);
        if(view != null)
        {
            view.setOnClickListener(this);
        }
        // The theme is read only once per instance.
        if(this.themeId == -1)
        {
            this.themeId = ActionBarHelper.getThemeStyle(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, false, sThemeFactory.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView listView = this.getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null)
        {
            ImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.audio63374_background_image);
        }
        view = this.findViewById(R.id.background_frosting);
        if(view != null)
        {
            view.setBackgroundColor(0x7F333333);
        }
        // canShutdown turns true when a track-info fetch was running at save time, and it forces
        // maxAge 0 below.
        boolean canShutdown = false;
        if(savedInstanceState != null)
        {
            // Restores the dialog state, title, spinner flag and refresh flags that
            // onSaveInstanceState stored under the same keys.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null)
            {
                canShutdown = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingAutoPlay = false;
        // When the manager is already loading or expanding, its result will arrive at the playlist
        // receiver, so no new request is sent here.
        if(!Audio63374_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63374_track_types, R.array.Audio63374_track_files);
            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // maxAge is 0 while track info is shown or was being fetched, otherwise one day:
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = (this.showingTrackInfo || canShutdown) ? 0 : (24 * 60 * 60 * 1000);
                this.loadPlaylist(maxAge);
            }
            else 
            {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown at once, with no manager service involved.
                this.playlist = new PlaylistBuilder(this).setId("Audio63374/playlist_470092_499528_63374").setTrackResources(this, R.array.Audio63374_track_files, R.array.Audio63374_track_titles, R.array.Audio63374_track_descriptions, R.array.Audio63374_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.refreshListAdapter(listView);
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; a recreated activity keeps the flags
            // restored from the bundle.
            if(savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63374_track_types, R.array.Audio63374_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expand already running gets its spinner back; showProgressAction parks it until
            // the menu exists.
            if(Audio63374_PlaylistManager.isExpanding(this))
            {
                this.showProgressAction();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        LifecycleTracker.track(this);
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            // Only the rotation at creation is stored here.
            this.lastRotation = display.getRotation();
        }
    }
    
    private String describeTrack(AudioItem item)
    {
        // Builds "title (artist, album, year)" from the parts that are present, appends the URI
        // for remote items, and wraps all of it in the listening_to text. For example title "A",
        // no artist, album "B" and year "1990" give "A (B, 1990)".
        String s = "";
        if(item != null)
        {
            s = item.getTitle();
            if(s != null && s.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // With no artist, album or year, the brackets are left out and only the title
                // remains.
                if(hasArtist || hasAlbum || hasYear)
                {
                    s = s + " (";
                    if(hasArtist)
                    {
                        s = s + artist;
                        if(hasAlbum)
                        {
                            s = s + ", " + album;
                        }
                        if(hasYear)
                        {
                            s = s + ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        s = s + album;
                        if(hasYear)
                        {
                            s = s + ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        s = s + year;
                    }
                    s = s + ")";
                }
                // The URI is added only after a non-empty title, separated by one space.
                if(item.isRemote())
                {
                    if(s.length() > 0)
                    {
                        s = s + " ";
                    }
                    s = s + item.getUri();
                }
            }
            else
            {
                // An item without a title is described by its URI alone; a null item, or a null or
                // empty URI, leaves an empty string, which is still wrapped in the listening_to
                // text.
                String uri = item.getUri();
                s = ((uri != null) && (uri.length() > 0)) ? item.getUri() : "";
            }
        }
        s = this.getString(R.string.listening_to, s);
        return s;
    }
    
    private void setRingtoneFromItem(int position, int type)
    {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio when the type is the ringtone. The first failure shows a long
        // toast and stops.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if(this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if(this.playlist.isValidIndex(position))
        {
            item = this.playlist.getItem(position);
        }
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else 
        {
            if(item.getType().isLiveStream())
            {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if(!this.hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
                // The service receives the item, the playlist folder and the type; its result
                // comes back as a RINGTONE_SET or ERROR broadcast to the receiver registered in
                // onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        }
    }
    
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        // Asks the manager service for the saved JSON playlist, passing the age limit; the
        // playlist receiver handles the LOADED and NOT_LOADED broadcasts.
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.action.LOAD", null, this, Audio63374_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63374_playlist.json");
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        this.startService(intent);
    }
    
    private void refreshListAdapter(ListView listView)
    {
        if(listView != null)
        {
            // The first call creates the adapter; later calls swap the new playlist into the same
            // adapter.
            if(this.getListAdapter() == null)
            {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio63374));
            }
            else 
            {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Restores the scroll position that savePlaylistPosition stored in this activity's own
            // preferences; a first run gives index 0 and offset 0.
            SharedPreferences values = this.getPreferences(MODE_PRIVATE);
            if(values != null)
            {
                int index = values.getInt("listIndex", 0);
                int offset = values.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, offset);
            }
            // A pending auto-play starts track 0 when the service has a prepared track, or is idle
            // holding some other playlist. The request is spent either way, so it is never
            // retried.
            if(this.pendingAutoPlay && (this.playlist != null) && (this.audioService != null))
            {
                boolean shared = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isPrepared() || (this.audioService.isIdle() && !shared))
                {
                    this.playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }
    
    private void updateShuffleIndicator(PlaylistMode shuffleMode)
    {
        ImageView iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(iv != null)
        {
            // Any mode other than SHUFFLE, including SEQUENTIAL, shows the off icon.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE:
                {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default:
                {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }
    
    private void setShuffleMode(PlaylistMode shuffleMode, String toastText)
    {
        if(this.playlist != null)
        {
            this.playlist.setPlaylistMode(shuffleMode);
            // Turning shuffle on reshuffles the activity's playlist every time, even when it was
            // already on.
            if(shuffleMode == PlaylistMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(shuffleMode);
            if(shuffleMode == PlaylistMode.SHUFFLE)
            {
                // The service's copy is shuffled only when there is no activity playlist or its
                // order differs from the activity's, so a list already in the activity's order is
                // not reshuffled.
                if((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE in the AudioActivity preferences, where
        // getPlaylistMode reads it back.
        SharedPreferences settings = this.getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options-menu items pass null, so they change the mode without a toast.
        if((toastText != null) && (toastText.length() > 0))
        {
            this.showToast(toastText);
        }
    }
    
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(iv != null)
        {
            switch(repeatMode)
            {
                case OFF:
                {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK:
                {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS:
                {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default:
                {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }
    
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        // Repeat is set on the service and on the activity's playlist; shuffle instead goes to the
        // service's playlist.
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null)
        {
            this.playlist.setRepeatMode(repeatMode);
        }
        this.updateRepeatIndicator(repeatMode);
        // Stored as the enum name under REPEAT_MODE, read back by getRepeatMode.
        SharedPreferences settings = this.getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0))
        {
            this.showToast(toastText);
        }
    }
    
    private void showToast(String text)
    {
        if((text != null) && (text.length() > 0))
        {
            // One Toast is made lazily and reused, so quick taps replace its text rather than
            // queueing new toasts.
            if(this.statusToast == null)
            {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.statusToast != null)
            {
                this.statusToast.setText(text);
                this.statusToast.show();
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing counts only when the service holds this playlist. Exactly one of Play and Pause
        // is visible afterwards, when both exist.
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        if(this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    private void playTrack(int position)
    {
        if(this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }
        // The item comes from the list adapter at the given position, so the adapter must already
        // be set.
        AudioItem item = (AudioItem)this.getListAdapter().getItem(position);
        if((item != null) && (this.audioService != null))
        {
            // The service takes this playlist, refreshes, and has auto-play turned off before the
            // play intent names the track index.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", position); 
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service.
            this.trackTitleView = null;
            // Before binding, the same play intent is used to bind; once bound, the seek bar is
            // updated at once.
            if(!this.isServiceBound)
            {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateSeekBar();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if(this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }
    
    private String getRingtoneTypeName(int ringtoneType)
    {
        String s = null;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                s = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                s = this.getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return s;
    }
    
    private void setCurrentTimeText(String text)
    {
        if(this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }
    
    final void setTrackTitle(String text)
    {
        // statusText is stored first so the title survives and is saved even when the view is not
        // there yet.
        this.statusText = text;
        if(this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }
    
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63374_PlaylistManager.class);
        // Builds a playlist with the fixed id and the stored modes but no tracks, and publishes it
        // as the manager's current playlist before the EXPAND request. The request carries the
        // four resource-array ids, the file name and SAVE_AFTER_EXPANDING.
        Playlist playlist = new PlaylistBuilder(this).setId("Audio63374/playlist_470092_499528_63374").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if(playlist != null)
        {
            Audio63374_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63374_track_files);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63374_track_titles);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63374_track_descriptions);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63374_track_types);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63374_playlist.json");
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showProgressAction();
        }
        else 
        {
            // A null build shows an error and redraws the list with the playlist already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshListAdapter(this.getListView());
        }
    }
    
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
        if(settings != null)
        {
            // The stored enum name decides, with OFF when nothing is stored; a stored name that is
            // not a RepeatMode makes valueOf throw IllegalArgumentException.
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // Without a preferences object, the playlist's mode is used, then the service's, then OFF.
        if(repeatMode == null)
        {
            if(this.playlist != null)
            {
                repeatMode = this.playlist.getRepeatMode();
            }
            else if(this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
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
        PlaylistMode shuffleMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
        if(settings != null)
        {
            // Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, then the
            // playlist, the service and SEQUENTIAL.
            shuffleMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null)
        {
            if(this.playlist != null)
            {
                shuffleMode = this.playlist.getPlaylistMode();
            }
            else if(this.audioService != null)
            {
                shuffleMode = this.audioService.getPlaylistMode();
            }
            else 
            {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private void savePlaylistPosition()
    {
        // Saves the first visible row and its pixel offset from the list top, which
        // refreshListAdapter restores with setSelectionFromTop. An empty list has no child, so the
        // offset is stored as 0.
        int listIndex = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences values = this.getPreferences(MODE_PRIVATE);
        if(values != null)
        {
            SharedPreferences.Editor editor = values.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                if(this.playlist != null)
                {
                    // The playback state name and current index are stored only when a playlist
                    // exists.
                    editor.putString("playerState", this.playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    final boolean isPlayingCurrentPlaylist()
    {
        // The test most controls rely on: true only with a bound service whose playlist
        // isSamePlaylist as the activity's.
        return ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }
    
    private boolean hasPhoneService()
    {
        TelephonyManager tm = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return ((tm == null) || (tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE));
    }
    
    private Intent buildShareIntent()
    {
        String shareText = "";
        // A prepared service gives its now-playing text, skipped when it is the no_track text,
        // plus the URI of a remote item. Otherwise the playlist's current item is described.
        if((this.audioService != null) && this.audioService.isPrepared())
        {
            String title = this.audioService.getNowPlayingText();
            if((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track)))
            {
                shareText = this.getString(R.string.listening_to, title);
            }
            AudioItem item = this.audioService.getCurrentItem();
            if((item != null) && item.isRemote())
            {
                if(shareText.length() > 0)
                {
                    shareText = shareText + " ";
                }
                shareText = shareText + item.getUri();
            }
        }
        else if(this.playlist != null)
        {
            int index = this.playlist.getCurrentIndex();
            // -1 means the playlist has no current item, so nothing is described.
            if(index != -1)
            {
                shareText = this.describeTrack(this.playlist.getCurrentItem());
            }
        }
        // The app title is the last fallback when both sources give an empty string.
        if(shareText.length() == 0)
        {
            shareText = this.getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }
    
    private void showProgressAction()
    {
        // Before the menu exists, the request is parked in progressPending and onCreateOptionsMenu
        // shows it later.
        if(this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else 
        {
            this.progressPending = true;
        }
    }
    
    final void hideProgressAction()
    {
        if(this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }
    
    final void updateSeekBar()
    {
        // The bar is looked up again on every call because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null)
        {
            if((this.audioService != null) && this.isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);
                // Max, progress and both time labels come from the service; -1 from getPosition or
                // getDuration shows 0:00.
                if(this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null)
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if(position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else 
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if(duration != -1)
                    {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else 
                    {
                        this.setTotalTimeText("0:00");
                    }
                    // While playing, seekUpdater is posted to run after 1000 ms.
                    if(this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.seekUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener2(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else 
            {
                // No service, or a service holding another playlist, disables seeking.
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    final void savePlaylist()
    {
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.action.SAVE", null, this, Audio63374_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63374_playlist.json");
        // The playlist reaches the manager through its static current slot, not the intent, so the
        // slot is set before the SAVE request starts.
        Audio63374_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override public void onBackPressed()
    {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                if(this.audioService != null)
                {
                    // Play hands this playlist to the service first, so it switches the service to
                    // this list even when another was loaded.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback resumes at the playlist's current index, or at 0 with no playlist.
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", trackIndex); 
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else if(id == R.id.pause)
            {
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // When the service holds another playlist or none, Previous and Next only move
                // this playlist's cursor and redraw the rows, without starting playback.
                if(this.isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null)
                {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else 
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(this.isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null)
                {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else 
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle_box)
            {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    this.setShuffleMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat_box)
            {
                RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each new mode.
                switch(repeatMode)
                {
                    case OFF:
                    {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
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
    
    @Override public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean consumed = false;
        // onCreateContextMenu puts the adapter position in the item id and the action in the group
        // id; listOffset turns it into a playlist index.
        int position = item.getItemId();
        if(position != -1)
        {
            position += this.listOffset;
            switch(item.getGroupId())
            {
                case 1:
                {
                    // Groups 1, 2 and 3 set a ringtone, notification or alarm sound, each only
                    // while its menu flag is on.
                    if(this.ringtoneMenuEnabled)
                    {
                        this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    consumed = true;
                    break;
                }
                case 2:
                {
                    if(this.notificationMenuEnabled)
                    {
                        this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    consumed = true;
                    break;
                }
                case 3:
                {
                    if(this.alarmMenuEnabled)
                    {
                        this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    }
                    consumed = true;
                    break;
                }
                case 4:
                {
                    // Sharing a row describes that row's item, not the playing one.
                    if(this.shareMenuEnabled)
                    {
                        Intent intent = null;
                        if(this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if(selectedItem != null)
                            {
                                String shareText = this.describeTrack(selectedItem);
                                if(shareText.length() == 0)
                                {
                                    shareText = this.getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                        if(intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 6:
                {
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null)
                        {
                            selectedItem.getType().isLiveStream();
                            // The item is stored before showDialog so onPrepareDialog can start
                            // the fetch for it.
                            this.pendingTrackInfoItem = selectedItem;
                            this.showDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 11:
                {
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        // Only downloadable items that are not live streams are cached. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts it,
                        // with AUTOPLAY true for group 11 and false for group 12.
                        if((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.getType().isLiveStream())
                        {
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.download(selectedItem.getUri(), false, true);
                            }
                            else 
                            {
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 12:
                {
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.getType().isLiveStream())
                        {
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.download(selectedItem.getUri(), false, false);
                            }
                            else 
                            {
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if((this.playlist != null) && (this.audioCacheService != null))
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null)
                        {
                            this.audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    consumed = true;
                    break;
                }
                case 14:
                {
                    // Groups 14 and 15 both play the chosen track.
                    this.playTrack(position);
                    consumed = true;
                    break;
                }
                case 15:
                {
                    this.playTrack(position);
                    consumed = true;
                    break;
                }
                case 16:
                {
                    if((this.audioService != null) && (this.playlist != null))
                    {
                        // Pause and Stop from the menu act only when the row is the current track
                        // of the playlist the service holds.
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && (this.playlist.isCurrentIndex(position) ? true : false);
                        if(isCurrent)
                        {
                            this.audioService.refresh();
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    consumed = true;
                    break;
                }
                case 17:
                {
                    if((this.audioService != null) && (this.playlist != null))
                    {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && (this.playlist.isCurrentIndex(position) ? true : false);
                        if(isCurrent)
                        {
                            this.audioService.refresh();
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    consumed = true;
                    break;
                }
                case 18:
                {
                    if((this.audioService != null) && (this.playlist != null))
                    {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && (this.playlist.isCurrentIndex(position) ? true : false);
                        // Rewinding the current track seeks the service to 0 and clears its stored
                        // progress; any other track only has its stored progress cleared, which
                        // needs the cache service. The rows are redrawn only when something
                        // changed.
                        boolean refreshView = false;
                        if(isCurrent)
                        {
                            this.audioService.refresh();
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            refreshView = true;
                        }
                        else if(this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            refreshView = true;
                        }
                        if(refreshView)
                        {
                            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 19:
                {
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null)
                        {
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteItem(selectedItem.getUri());
                            }
                            else 
                            {
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selectedItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                default:
                {
                    // Unknown groups, and an item id of -1, go to the superclass.
                    consumed = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else 
        {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }
    
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Items are added with the raw adapter position as their id; onContextItemSelected adds
        // listOffset again.
        int position = info.position + this.listOffset;
        if((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // Group numbers match onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3
                // alarm, 4 share, 12 download, 19 delete cached, 18 rewind.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else 
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromItem.
            if(this.ringtoneMenuEnabled && this.hasPhoneService())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationMenuEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmMenuEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareMenuEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            if(item != null)
            {
                // A remote file is offered for download until it is cached, then for removal from
                // the cache (groups 12 and 19); any track can be rewound (group 18).
                if(item.isDownloadable())
                {
                    if(isCached(this, item.getUri()))
                    {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete_cached);
                    }
                    else
                    {
                        menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                    }
                }
                menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }
    
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_PLAYLIST_INFO:
            {
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DismissOnClickListener(this)).setOnCancelListener(new DismissOnCancelListener(this)).create();
                break;
            }
            case DIALOG_LOAD_TRACK_INFO:
            {
                // An indeterminate dialog stays up while onPrepareDialog's fetch runs; cancelling
                // it goes to CancelTrackInfoListener.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackInfoListener(this));
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider receives the intent built when the menu is created.
        if(this.shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(this.buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item stays only when needRefreshAction is set; a spinner parked earlier is
        // shown now that the item exists.
        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending)
            {
                this.showProgressAction();
            }
        }
        else 
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = this.audioService;
        // The running info fetch is cancelled and the service and background image are released,
        // so none of them is held after the activity is gone.
        if(this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if(this.backgroundImage != null)
        {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }
    
    @Override protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        // A tap plays the tapped track; a negative index is ignored.
        int index = position + this.listOffset;
        if(index >= 0)
        {
            this.playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch(item.getItemId())
        {
            case R.id.stop:
            {
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            }
            case R.id.refresh:
            {
                // Refresh stores the scroll position first, then rebuilds the playlist by
                // expanding it again.
                this.savePlaylistPosition();
                this.expandPlaylist();
                consumed = true;
                break;
            }
            case R.id.share:
            {
                this.startActivity(this.buildShareIntent());
                consumed = true;
                break;
            }
            // The shuffle items leave consumed false, so the item is also offered to
            // ActionBarHelper and the superclass.
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat items act, and count as consumed, only when a playlist exists.
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                if(this.playlist != null)
                {
                    AudioService service = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            default:
            {
                break;
            }
        }
        // Anything not consumed goes to ActionBarHelper, then to the superclass.
        return consumed || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so it survives even without onStop.
        this.savePlaylistPosition();
        // Pairs with onRetainNonConfigurationInstance, which sets the flag.
        this.retainingConfiguration = false;
    }
    
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO)
        {
            // Filled only while showingTrackInfo is set and the view exists; a missing title shows
            // the track_has_no_title text.
            if(this.showingTrackInfo && (this.trackInfoView != null))
            {
                TextView tv = null;
                tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                {
                    if((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                    {
                        tv.setText(this.trackInfoTitle);
                    }
                    else 
                    {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, line and text when it is non-empty and
                // hides all three otherwise; album, year, shoutcast and description follow the
                // same steps.
                if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else 
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else 
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else 
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(sv != null)
                        {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out.
                            sv.post(new ScrollToPositionRunnable5(this, sv));
                        }
                    }
                }
                else 
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_LOAD_TRACK_INFO)
        {
            // Chooses the fetch by item kind: streams use RemoteTrackInfoTask, assets use
            // AssetLoadTask on an opened file descriptor, and other files use FileLoadTask.
            AudioItem item = this.pendingTrackInfoItem;
            if(item != null)
            {
                this.pendingTrackInfoItem = item;
                if(item.getType().isLiveStream())
                {
                    SecondaryMetadataCallback2 callback = new SecondaryMetadataCallback2(this, item);
                    RemoteTrackInfoTask fetch = new RemoteTrackInfoTask(callback);
                    this.trackInfoTask = fetch;
                    fetch.execute(new String[]{item.getUri()});
                }
                else 
                {
                    AudioInfoCallback callback = new AudioInfoCallback(this, item);
                    if(item.isAsset())
                    {
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String fileUri = item.getUri();
                            AssetFileDescriptor afd = null;
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            if((folder != null) && !"".equals(folder))
                            {
                                fileUri = folder + "/" + fileUri;
                            }
                            // A non-empty playlist folder is prefixed, so folder "a" and uri
                            // "b.mp3" open "a/b.mp3".
                            afd = this.getAssets().openFd(fileUri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException ex)
                        {
                            // If the asset can't be opened, the task and item are cleared and the
                            // result runnable is posted with the item, still on the main thread.
                            ex.printStackTrace();
                            AudioItem tmpItem = this.pendingTrackInfoItem;
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.mainHandler != null)
                            {
                                this.mainHandler.post(new AudioInfoUpdateRunnable(this, tmpItem));
                            }
                        }
                    }
                    else 
                    {
                        FileLoadTask fetch = new FileLoadTask(callback);
                        this.trackInfoTask = fetch;
                        fetch.execute(new String[]{item.getUri()});
                    }
                }
            }
            else if(this.mainHandler != null)
            {
                // With no item to fetch, an error runnable is posted instead.
                this.mainHandler.post(new TrackInfoErrorRunnable5(this));
            }
        }
    }
    
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if(shuffleMenu != null)
            {
                PlaylistMode shuffleMode = this.getPlaylistMode();
                // Checks the shuffle submenu item that matches the stored mode; anything but
                // SEQUENTIAL checks shuffle on.
                MenuItem shuffleModeItem = shuffleMenu.findItem((shuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if(repeatMenu != null)
            {
                RepeatMode repeatMode = this.getRepeatMode();
                // Any repeat mode not listed falls back to checking the off item.
                int menuId = -1;
                switch(repeatMode)
                {
                    case OFF:
                    {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatModeItem = repeatMenu.findItem(menuId);
                if(repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override protected void onRestart()
    {
        super.onRestart();
        // Only a playlist managed by the service is refreshed on restart.
        if(this.playlistExpandable)
        {
            ActivityTracker.onRestart();
            // An EXPANDED status triggers a new expand and a SAVED status a reload with the
            // one-day age limit; any other status leaves the list as it is.
            PlaylistStatus status = Audio63374_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override protected void onResume()
    {
        super.onResume();
        if(this.listState != null)
        {
            // Applied here, after the adapter is set, and cleared so it restores only once.
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityTracker.onResume(this);
    }
    
    @Override public Object onRetainNonConfigurationInstance()
    {
        this.retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, and the bundle carries it to
        // onRestoreInstanceState.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        // A running fetch is saved so onCreate can tell one was interrupted.
        if(this.pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && (this.trackInfoView != null))
        {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null)
            {
                // The dialog's scroll is read from its view only while it is shown; otherwise the
                // last stored value is saved.
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // The audio service is bound once per start; playTrack may already have requested a
        // binding.
        if(!this.isServiceBound && !this.serviceBindRequested)
        {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only while playerStarted shows it is not yet bound.
        if(!this.playerStarted)
            this.bindService(new Intent(this, AudioCacheService.class), this.secondaryServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so none is registered twice in one start.
        if(this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio63374$AudioServiceReceiver(this);
            if(this.audioServiceReceiver != null)
            {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if(this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio63374$SetRingtoneReceiver(this);
            if(this.setRingtoneReceiver != null)
            {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if(this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63374.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio63374$PlaylistManagerReceiver(this);
            if(this.playlistManagerReceiver != null)
            {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Rows are drawn again when the cache loads, gets or loses a track.
        if(this.cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new Audio63374$AudioCacheServiceReceiver();
            this.cacheServiceReceiver.activity = this;
            this.registerReceiver(this.cacheServiceReceiver, filter);
        }
        // Updates the seek bar right away in case the service is already bound.
        this.updateSeekBar();
    }
    
    @Override protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Audio63374_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        // A pending task is cancelled so it does not finish after the screen stops.
        if(this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        // Unbinding resets both bind flags so the next onStart binds again.
        if(this.isServiceBound)
        {
            this.unbindService(this.serviceConnection);
            this.isServiceBound = false;
            this.serviceBindRequested = false;
        }
        if(this.playerStarted)
        {
            this.unbindService(this.secondaryServiceConnection);
            this.playerStarted = false;
        }
        if(this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if(this.cacheServiceReceiver != null)
        {
            this.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is hidden and any parked request is cleared.
        this.hideProgressAction();
        ActivityTracker.onStop(this);
    }
    
    @Override protected void onUserLeaveHint()
    {
        AudioService service = this.audioService;
    }
    
    static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }
    
    static void refreshListAdapterOf(Audio63374 audio, ListView listView)
    {
        audio.refreshListAdapter(listView);
    }
    
    static boolean isCached(Audio63374 audio, String uri)
    {
        // True only with a bound cache service, a non-empty URI and an existing file at the
        // service's path for that URI.
        return (audio.audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audio.audioCacheService.getPath(uri)).exists();
    }
    
    /**
    * Hands the given playlist to the audio service, keeping the service's current track selected in it.
    */
    static void syncServicePlaylist(Audio63374 audio, Playlist playlist)
    {
        if((audio.audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepareSync();
                // When the service already holds the activity's playlist object, its index is left
                // alone and only the state is copied.
                if(!servicePlaylist.isSameInstance(audio.playlist))
                {
                    // A different playlist on the service is left untouched, and nothing is handed
                    // over.
                    if(!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only while the new list's item at it is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by URI.
                    if((!playlist.isValidIndex(index)) || !AudioItem.isSameItem(playlist.getItem(index), audio.audioService.getCurrentItem()))
                    {
                        // For example, the service at index 3 while the new list holds that item
                        // at 5: index 3 fails isSameItem, indexOf finds 5, and 5 becomes current.
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, from a missing current item or a failed lookup, leaves the
                    // new list's index as it was.
                    if(playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service holds a playlist,
                // shared object or not.
                playlist.setPlaybackState(audio.audioService.getState());
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.refresh();
        }
    }
    
    static void updatePlayPauseButtonsOf(Audio63374 audio, boolean isPlaying)
    {
        audio.updatePlayPauseButtons(isPlaying);
    }
    
    static void setCurrentTimeTextOf(Audio63374 audio, String text)
    {
        audio.setCurrentTimeText(text);
    }
    
    static void startPositionTicker(Audio63374 audio)
    {
        // Needs currentTimeView already looked up; it stops the blink and leaves the time visible.
        if((audio.viewStateHelper != null) && (audio.currentTimeView != null))
        {
            audio.viewStateHelper.stopBlinking();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    static void resetSeekBar(Audio63374 audio)
    {
        // The bar is looked up when onStop has cleared it, then set to 0 with the time at 0:00.
        if(audio.seekBar == null)
        {
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        }
        if(audio.seekBar != null)
        {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }
    
    static void stopPositionTicker(Audio63374 audio)
    {
        if(audio.viewStateHelper != null)
        {
            // Makes the current time blink; the Paused state and a paused service after a load use
            // it.
            audio.viewStateHelper.startBlinking();
        }
    }
    
    static void updateModeIndicators(Audio63374 audio)
    {
        // Both icons are drawn from the stored modes rather than from the playlist.
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }
    
    static void playFirstTrack(Audio63374 audio)
    {
        audio.playTrack(0);
    }
    
    /**
     * Read where the helpers refresh the progress; it only tells whether playback starts by itself.
     */
    boolean resetPlaybackView()
    {
        return sAutoStartEnabled;
    }
    
    /**
     * Clears the pending auto-play once it has been applied.
     */
    void applyPendingSeek()
    {
        pendingAutoPlay = false;
    }
    
    /**
     * Forgets the cache service once it is gone.
     */
    void clearCacheService()
    {
        audioCacheService = null;
    }
    
    /**
     * The info fetch is over.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }
    
    /**
     * The item whose info was fetched is done with.
     */
    void resetTrackInfoDialog()
    {
        pendingTrackInfoItem = null;
    }
    
    /**
     * New track info is shown from its top.
     */
    void populateTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }
    
    /**
     * Ids passed to showDialog; DIALOG_PLAYLIST_INFO opens the about dialog, and the other two
     * show track info and the loading progress.
     */
    private static final int DIALOG_PLAYLIST_INFO = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;
}
