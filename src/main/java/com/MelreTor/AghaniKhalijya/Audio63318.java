/*
 * A list screen for one bundled playlist of audio tracks, with play, pause, seek, shuffle and
 * repeat controls, a context menu for each track and a track info dialog. The activity does not
 * play audio itself: it binds to AudioService and AudioCacheService in onStart, sends them command
 * intents or calls their methods, and learns of changes through four broadcast receivers that call
 * back into its package-private fields and methods. The playlist is either built on the spot from
 * resource arrays or, when it is expandable, loaded or expanded by Audio63318_PlaylistManager,
 * which answers through PlaylistManagerReceiver. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local playlist and the service's playlist. onStart and
 * onStop pair every bind and every receiver registration, so the service and receiver fields are
 * meaningful only between the two.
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

public class Audio63318 extends SherlockListActivity implements View.OnClickListener {
    /**
     * The theme style is resolved once in onCreate through ActionBarHelper; -1 means it has not
     * been resolved yet.
     */
    int themeId = -1;
    private static boolean trackInfoEnabled = true;
    private static HomeUpChecker themeHelper = new HomeUpChecker();
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner once the item exists, and the flag is carried across
     * recreation in the saved state.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    Playlist playlist;
    /**
     * Added to a list row position to get a playlist index, in item clicks and in both halves of
     * the context menu.
     */
    private int listOffset;
    /**
     * True when the playlist comes from the playlist manager instead of being built from
     * resources. It makes onRestart reload or re-expand the list and onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The receivers read and write these package-private views. onStop sets seekBar and titleView
     * to null, and the code that uses them looks them up again first.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * showingTrackInfo, trackInfoItem and trackInfoScrollY, together with the track* strings
     * below, describe the track info dialog. They are saved in onSaveInstanceState and read back
     * in onCreate so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * A one-shot request for refreshList to start track 0 once a service is known; onCreate resets
     * it to false.
     */
    boolean needsListRefresh;
    private boolean retainingConfig;
    private ImageView backgroundImage;
    private PlayerType streamMode = PlayerType.STREAM;
    private Audio63318$AudioServiceReceiver audioServiceReceiver;
    private Audio63318$SetRingtoneReceiver setRingtoneReceiver;
    private Audio63318$PlaylistManagerReceiver playlistReceiver;
    private Audio63318$AudioCacheServiceReceiver cacheServiceReceiver;
    private Toast statusToast = null;
    MetadataTask pendingPlaylistTask;
    /**
     * The running track info fetch started by onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    MetadataTask loadTask;
    /**
     * The last text passed to setTrackTitle. The receivers compare it with the no-track string,
     * and it is saved in and restored from the instance state.
     */
    String statusText;
    boolean playerReady;
    boolean pendingRefresh = false;
    private View trackInfoView;
    private MetadataTask trackInfoTask;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioService audioService;
    /**
     * serviceBound marks a bound audio service, and bindRequested stops a second bindService call
     * while a bind is pending; onStop resets both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    private Parcelable listState;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * action; all start true and nothing shown changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation is read in onCreate; it stays -1 if no display is available.
     */
    private int displayRotationValue = -1;
    private ServiceConnection audioServiceConnection = new Audio63318$AudioServiceConnection(this);
    AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection = new Audio63318$CacheServiceConnection(this);
    /**
     * progressHandler blinks the elapsed time while playback is paused. progressRunnable is posted
     * by updateSeekBar one second after each redraw while the service is playing.
     */
    ProgressTicker progressHandler = new ProgressTicker(new Audio63318$ProgressTickerCallback(this));
    Runnable progressRunnable = new Audio63318$ProgressRunnable(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the now-playing sentence for one item: the title, then the non-empty fields among
     * album, artist and year in parentheses, then the URI for remote items. Without a title the
     * URI alone is used. For example, title "Song", no album, artist "A" and year "1990" give
     * "Song (A, 1990)", and a remote item also gets " " and its URI. The text always goes through
     * the listening_to format string, so a null item still yields that string with "" filled in.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle;
        if (item != null) {
            trackTitle = item.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean showAlbum = true;
                boolean showArtist = true;
                boolean showYear = true;
                String trackAlbum = item.getAlbum();
                String trackArtist = item.getArtist();
                String trackYear = item.getYear();
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    showAlbum = false;
                }

                if (trackArtist == null || trackArtist.length() <= 0) {
                    showArtist = false;
                }

                if (trackYear == null || trackYear.length() <= 0) {
                    showYear = false;
                }

                // Parts are joined with ", " in the fixed order album, artist, year, and the first
                // part present gets no comma before it.
                if (showAlbum || showArtist || showYear) {
                    trackTitle = trackTitle + " (";
                    if (showAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (showArtist) {
                            trackTitle = trackTitle + ", " + trackArtist;
                        }

                        if (showYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (showArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (showYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (showYear) {
                        trackTitle = trackTitle + trackYear;
                    }

                    trackTitle = trackTitle + ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.getUri();
                }
            } else {
                // An item without a title shows its URI as is, with no album, artist or year
                // added.
                String itemName = item.getUri();
                if (itemName != null && itemName.length() > 0) {
                    trackTitle = item.getUri();
                } else {
                    trackTitle = "";
                }
            }
        } else {
            trackTitle = "";
        }

        String nowPlaying = getString(R.string.listening_to, new Object[]{trackTitle});
        return nowPlaying;
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons registered in onCreate. Commands reach the service as
     * intents built from the service's own action strings and class and started with startService,
     * and each command needs a bound audioService.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            String playlistName;
            Intent intent;
            int trackIndex;
            switch(view.getId()) {
                case R.id.play:
                    // Play first hands this activity's list to the service, so play always plays
                    // this list, from its current index or from index 0 when there is no list.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.refresh();
                        playlistName = this.audioService.getPlayAction();
                        intent = new Intent(playlistName, null, this, this.audioService.getClass());
                        trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        playlistName = this.audioService.getPauseAction();
                        intent = new Intent(playlistName, null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        playlistName = this.audioService.getStopAction();
                        intent = new Intent(playlistName, null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this list, previous and next go to the service.
                    // Otherwise only the local cursor moves and the rows are redrawn, without
                    // starting playback.
                    if (this.isPlayingCurrentPlaylist()) {
                        playlistName = this.audioService.getPreviousAction();
                        intent = new Intent(playlistName, null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        playlistName = this.audioService.getNextAction();
                        intent = new Intent(playlistName, null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                    // SEQUENTIAL counts as on and is switched off.
                    if (this.getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming each new mode.
                    RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

    }

    /**
     * Context items carry the row position as item id and the action as group id, both set in
     * onCreateContextMenu, and listOffset is added here to get the playlist index. An item id of
     * -1 and any unknown group go to the superclass. Every handled group returns true, even when a
     * precondition stopped it.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case -1:
                result = super.onContextItemSelected(item);
                break;
            default:
                int position;
                switch(item.getGroupId()) {
                    case 1:
                        // Groups 1, 2 and 3 map to ringtone types 1, 2 and 4, the only values
                        // getRingtoneTypeName accepts.
                        if (this.ringtoneEnabled) {
                            position = this.listOffset + item.getItemId();
                            this.setAsRingtone(position, 1);
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            position = this.listOffset + item.getItemId();
                            this.setAsRingtone(position, 2);
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            position = this.listOffset + item.getItemId();
                            this.setAsRingtone(position, 4);
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            position = this.listOffset + item.getItemId();
                            Intent intent = null;
                            // Sharing builds a plain-text SEND intent from buildNowPlayingText.
                            // Empty text falls back to the listening_to string with the app title.
                            // A missing list or item shows a toast and starts nothing.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String trackTitle = this.buildNowPlayingText(audioItem);
                                    String message = trackTitle.length() == 0 ? this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getAppTitle(this, this.themeId)}) : trackTitle;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    case 6:
                        position = this.listOffset + item.getItemId();
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // Group 6 stores the item and shows dialog 3, and onPrepareDialog
                                // for id 3 starts fetching the item's info.
                                audioItem.getType().isLiveStream();
                                this.trackInfoItem = audioItem;
                                this.showDialog(3);
                            }
                        }
                        break;
                    case 11:
                        position = this.listOffset + item.getItemId();
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            // Groups 11 and 12 act only on downloadable items that are not live
                            // streams. They differ in the last download argument and the AUTOPLAY
                            // extra, which is true for 11 and false for 12. Without a bound cache
                            // service, the request goes out as a DOWNLOAD intent instead of a
                            // method call.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                                    serviceIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    case 12:
                        position = this.listOffset + item.getItemId();
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                                    serviceIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs both a playlist and a bound cache service; without them
                        // nothing happens.
                        if (this.playlist != null && this.cacheService != null) {
                            position = this.listOffset + item.getItemId();
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                        break;
                    case 14:
                        // Groups 14 and 15 both play the chosen track through playTrack.
                        position = this.listOffset + item.getItemId();
                        this.playTrack(position);
                        break;
                    case 15:
                        position = this.listOffset + item.getItemId();
                        this.playTrack(position);
                        break;
                    case 16:
                        // Pause (16) and stop (17) act only when the service holds this same list
                        // and is on the chosen track, and they turn autoplay off before the
                        // command goes out.
                        if (this.audioService != null && this.playlist != null) {
                            position = this.listOffset + item.getItemId();
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.refresh();
                                this.audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(serviceIntent);
                            }
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            position = this.listOffset + item.getItemId();
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.refresh();
                                this.audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(serviceIntent);
                            }
                        }
                        break;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            position = this.listOffset + item.getItemId();
                            // Rewind sets the cache service's stored progress for the track to 0.
                            // When the track is the one the service is on, the player also seeks
                            // to 0. Rows are redrawn only when one of these changes happened.
                            boolean progressChanged = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.refresh();
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    String trackName = this.playlist.getUri(position);
                                    this.cacheService.setProgress(trackName, 0);
                                }
                                progressChanged = true;
                            } else if (this.cacheService != null) {
                                String trackName = this.playlist.getUri(position);
                                this.cacheService.setProgress(trackName, 0);
                                progressChanged = true;
                            }

                            if (progressChanged) {
                                BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            position = this.listOffset + item.getItemId();
                            AudioItem audioItem = this.playlist.getItem(position);
                            // A missing item leaves the switch through break.
                            if (audioItem == null) {
                                break;
                            }

                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.getUri());
                            } else {
                                // Deletion goes through the bound cache service or, when it is
                                // unbound, through a DELETE intent to AudioCacheService.
                                Intent serviceIntent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                                this.startService(serviceIntent);
                            }
                        }
                        break;
                    default:
                        result = super.onContextItemSelected(item);
                }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The controls stub is inflated into music_controls with inflated id -1, so no id replaces
        // the inflated view's own; if inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(8);
            } else {
                TextView titleText = (TextView)stubView.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        // ColorParser.parse may throw IllegalArgumentException; the title then
                        // keeps its layout color.
                        titleText.setTextColor(ColorParser.parse("#dedede"));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }

        // Buttons are looked up only when not yet set and may be missing from the layout. Each
        // control found gets this activity as its click listener, so onClick dispatches by view
        // id.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        View view = this.findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = this.findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeStyle(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            String shellApp = "classic";
            boolean useHomeAsUp = themeHelper.shouldUseHomeAsUp(this, shellApp);
            ActionBarHelper.setupActionBar(actionBar, false, useHomeAsUp);
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = this.getListView();
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.audio63318_background_image);
        }

        View backgroundFrosting = this.findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(2134061875);
        }

        // taskActive is true when a track info dialog or fetch was under way before recreation,
        // and it makes the playlist load below ask for max age 0.
        boolean taskActive = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            taskActive = this.trackInfoItem != null || this.showingTrackInfo;

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsListRefresh = false;
        // While the manager is already loading or expanding, no new load starts. The activity only
        // restores the expandable flags and shows the spinner during an expansion, and
        // PlaylistManagerReceiver installs the list when it arrives.
        if (!Audio63318_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63318_track_types, R.array.Audio63318_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day, so a saved playlist up to a day old is accepted unless
                // track info was showing or being fetched, in which case max age 0 is requested.
                long maxAge = !this.showingTrackInfo && !taskActive ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built at once from the track resource arrays
                // with the saved shuffle and repeat modes, and then drawn.
                PlaylistBuilder bldr = new PlaylistBuilder(this);
                bldr = bldr.setId("Audio63318/playlist_470092_499528_63318");
                bldr = bldr.setTrackResources(this, R.array.Audio63318_track_files, R.array.Audio63318_track_titles, R.array.Audio63318_track_descriptions, R.array.Audio63318_track_types);
                bldr = bldr.setExpandMode(ExpandMode.AUTOMATIC);
                PlaylistMode shuffleMode = this.getShuffleMode();
                bldr = bldr.setPlaylistMode(shuffleMode);
                RepeatMode repeatMode = this.getRepeatMode();
                bldr = bldr.setRepeatMode(repeatMode);
                String activityName = this.getClass().getName();
                bldr = bldr.setOwner(activityName);
                this.playlist = bldr.build();
                this.refreshList(listView);
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63318_track_types, R.array.Audio63318_track_files);
            }

            if (Audio63318_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Stream 3 is the music stream, so the hardware volume keys change music volume on this
        // screen.
        this.setVolumeControlStream(3);
        ActivityTracker.onCreate(this);
        LifecycleTracker.track(this);
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotationValue = display.getRotation();
        }

    }

    /**
     * The raw adapter position is stored as each item's id; listOffset is added only to look the
     * item up here, and onContextItemSelected adds it again. No entries are added for an invalid
     * index, and the ringtone entry also needs a device with a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = adapterMenuInfo.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            // A null item gets the generic header and no track info, download, delete or rewind
            // entries.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isTelephonyAvailable()) {
                menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }

            if (item != null) {
                // A remote file is offered for download until it is cached, then for removal from
                // the cache (groups 12 and 19); any track can be rewound (group 18).
                if (item.isDownloadable()) {
                    if (this.isCached(item.getUri())) {
                        menu.add(19, adapterMenuInfo.position, 0, R.string.audio_context_menu_delete_cached);
                    } else {
                        menu.add(12, adapterMenuInfo.position, 0, R.string.audio_context_menu_download);
                    }
                }

                menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
            }
        }

    }

    /**
     * Dialog ids: 0 is the about dialog, 2 the track info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and 3 an indeterminate progress
     * dialog shown while info is fetched. The platform creates each managed dialog once and calls
     * onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new Audio63318$TrackInfoOkListener(this)).setOnCancelListener(new Audio63318$TrackInfoCancelListener(this)).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String fetchingInfoText = this.getString(R.string.getting_track_info);
                progressDialog.setMessage(fetchingInfoText);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio63318$FetchCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets a fixed history file and an intent describing the current track
        // at menu creation time.
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent defaultIntent = this.createShareIntent();
                    provider.setShareIntent(defaultIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for expandable lists. A refresh requested before this
        // point, recorded in refreshInProgress, gets its spinner now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService temp = this.audioService;
        // The info fetch is cancelled with interruption and dropped, and the background drawables
        // are released so the image view holds no bitmap.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. A
     * playlist built without track resources, but with the saved modes and this activity as owner,
     * is registered as the manager's current playlist. Then an EXPAND intent carries the array
     * resource ids and the JSON file to save to afterwards. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63318_PlaylistManager.class);
        PlaylistBuilder bldr = new PlaylistBuilder(this);
        bldr = bldr.setId("Audio63318/playlist_470092_499528_63318");
        bldr = bldr.setExpandMode(ExpandMode.AUTOMATIC);
        PlaylistMode shuffleMode = this.getShuffleMode();
        bldr = bldr.setPlaylistMode(shuffleMode);
        RepeatMode repeatMode = this.getRepeatMode();
        bldr = bldr.setRepeatMode(repeatMode);
        String activityName = this.getClass().getName();
        bldr = bldr.setOwner(activityName);
        Playlist playlist = bldr.build();
        if (playlist != null) {
            Audio63318_PlaylistManager.setCurrentPlaylist(playlist);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63318_track_files);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63318_track_titles);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63318_track_descriptions);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63318_track_types);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63318_playlist.json");
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(expandIntent);
            this.showRefreshProgress();
        } else {
            // If the builder returns no playlist, a toast is shown and the current list is drawn
            // again.
            Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
            this.refreshList(this.getListView());
        }

    }

    /**
     * Checks its preconditions in order: external storage mounted, a playlist, a valid index, an
     * item that is not a live stream, and for type 1 a phone radio. Each failure shows a long
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * its result returns as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String typeName = this.getRingtoneTypeName(type);
                        String errorMessage = this.getString(R.string.unable_to_set_live_stream, new Object[]{typeName});
                        Toast.makeText(this, errorMessage, 1).show();
                    } else if (!this.isTelephonyAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        setRingtoneIntent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            String typeName = this.getRingtoneTypeName(type);
            String errorMessage = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName});
            Toast.makeText(this, errorMessage, 1).show();
        }

    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch(type) {
            case 1:
                result = this.getString(R.string.ringtone);
                break;
            case 2:
                result = this.getString(R.string.notification_sound);
                break;
            case 4:
                result = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id) {
        // A negative index, possible only with a negative offset, is not played, but the click
        // still reaches the superclass.
        int index = this.listOffset + pos;
        if (index >= 0) {
            this.playTrack(index);
        }

        super.onListItemClick(l, v, pos, id);
    }

    /**
     * Cases that set processed end the chain. The shuffle items leave it false, so they also pass
     * to ActionBarHelper.handleOptionsItem and then super. The repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch(item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                processed = true;
                break;
            case R.id.share:
                Intent defaultIntent = this.createShareIntent();
                this.startActivity(defaultIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                processed = true;
                break;
            default:
                break;
        }

        return processed || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The list position is saved on every pause, so refreshList can return to the same rows
        // later.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View v;
        // For id 2 the title falls back to the no-title string. Each optional field (artist,
        // album, year, shoutcast, description) shows its heading, divider line and text when
        // non-empty, and hides all three with GONE (8) otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        view.setText(this.trackTitle);
                    } else {
                        String noTitleText = this.getString(R.string.track_has_no_title);
                        view.setText(noTitleText);
                    }
                }

                v = this.trackInfoView.findViewById(R.id.artist_heading);
                View heading = this.trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(0);
                    }

                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (view != null) {
                        view.setText(this.trackArtist);
                        view.setVisibility(0);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }

                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (view != null) {
                        view.setVisibility(8);
                    }
                }

                v = this.trackInfoView.findViewById(R.id.album_heading);
                heading = this.trackInfoView.findViewById(R.id.album_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(0);
                    }

                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (view != null) {
                        view.setText(this.trackAlbum);
                        view.setVisibility(0);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }

                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (view != null) {
                        view.setVisibility(8);
                    }
                }

                v = this.trackInfoView.findViewById(R.id.year_heading);
                heading = this.trackInfoView.findViewById(R.id.year_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(0);
                    }

                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (view != null) {
                        view.setText(this.trackYear);
                        view.setVisibility(0);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }

                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (view != null) {
                        view.setVisibility(8);
                    }
                }

                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                heading = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(0);
                    }

                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (view != null) {
                        view.setText(this.trackShoutcast);
                        view.setVisibility(0);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }

                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (view != null) {
                        view.setVisibility(8);
                    }
                }

                v = this.trackInfoView.findViewById(R.id.description_heading);
                heading = this.trackInfoView.findViewById(R.id.description_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(0);
                    }

                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (view != null) {
                        view.setText(this.trackDescription);
                        view.setVisibility(0);
                        ScrollView scrollV = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollV != null) {
                            // Scrolling is posted so it runs after the newly filled text has been
                            // laid out.
                            scrollV.post(new Audio63318$ScrollToBottomRunnable(this, scrollV));
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }

                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (view != null) {
                        view.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // For id 3 the fetch matches the item: stream metadata for live streams, an asset
            // descriptor for asset items, and a file task for everything else. Each task is stored
            // in loadTask so onDestroy can cancel it.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    this.trackInfoItem = item;
                    AltStreamMetadataCallback streamCallback = new AltStreamMetadataCallback(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamCallback);
                    this.loadTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    this.trackInfoItem = item;
                    Audio63318$TrackInfoCallback callback = new Audio63318$TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        this.loadTask = assetTask;
                        try {
                            String fileName = item.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // With a non-empty folder the asset path is folder + "/" + name, so
                            // "audio" and "a.mp3" give "audio/a.mp3"; otherwise the name alone is
                            // used.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and the item are dropped and
                            // the error is shown through a runnable posted to uiHandler.
                            e.printStackTrace();
                            this.loadTask = null;
                            this.trackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio63318$ShowErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileLoadTask task = new FileLoadTask(callback);
                        this.loadTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else if (this.uiHandler != null) {
                // With no item to fetch, the status is cleared through a posted runnable.
                this.uiHandler.post(new Audio63318$ClearStatusRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu items that match the modes stored in preferences each time the menu is
     * shown; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                PlaylistMode shuffleMode = this.getShuffleMode();
                int menuId;
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(menuId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int menuId;
                switch(repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                }

                MenuItem repeatModeItem = repeatModeSubMenu.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expandable list is refreshed from the manager's saved status:
        // EXPANDED re-expands, SAVED reloads with a one-day max age, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio63318_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is only held here. onResume applies it to the ListView once and clears
        // it, so later resumes do not jump back.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            ListView lv = this.getListView();
            lv.onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // retainingConfig is set while a configuration change keeps this instance's data and
        // cleared again in onPause.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Every key written here must match the key onCreate or onRestoreInstanceState reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView lv = this.getListView();
        this.listState = lv.onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the open dialog's scroll view, so the
                // reopened dialog can return to it.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // The audio service is bound at most once per start. bindRequested stays true until
        // onStop, so a repeated onStart during a pending bind does not bind again. Flag 1 is
        // BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }

        if (!this.playerReady) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls each one, so each start registers exactly one of each kind.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio63318$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio63318$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio63318$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        if (this.cacheServiceReceiver == null) {
            // Rows are drawn again when the cache loads, gets or loses a track.
            filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new Audio63318$AudioCacheServiceReceiver();
            this.cacheServiceReceiver.activity = this;
            this.registerReceiver(this.cacheServiceReceiver, filter);
        }

        // The seek bar is redrawn from the service's current state if the service is already
        // bound.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back unless the manager is busy saving or expanding it.
        if (this.playlistExpandable && !Audio63318_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; the cache service is
        // unbound only when playerReady is set.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.playerReady) {
            this.unbindService(this.cacheServiceConnection);
            this.playerReady = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheServiceReceiver != null) {
            this.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        // The cached views are cleared so later code looks them up fresh, and the refresh spinner
        // is removed.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService temp = this.audioService;
    }

    /**
     * The preference REPEAT_MODE in the AudioActivity preferences wins, with OFF as its default.
     * valueOf throws if the stored text is not a constant name, and the fallbacks to the playlist,
     * the service and OFF apply only when the preferences object is null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", 0);
        if (prefs != null) {
            String defaultName = RepeatMode.OFF.name();
            String result = prefs.getString("REPEAT_MODE", defaultName);
            mode = RepeatMode.valueOf(result);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The new mode goes to the service, the local list, the icon and the preferences, in that
     * order. commit writes synchronously, and a non-empty message is shown as a toast.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.setRepeatMode(newMode);
        }

        this.updateRepeatIcon(newMode);
        SharedPreferences prefs = this.getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String name = newMode.name();
                edit.putString("REPEAT_MODE", name);
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showMessage(message);
        }

    }

    /**
     * Works like getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as its default.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", 0);
        if (prefs != null) {
            String defaultName = PlaylistMode.SEQUENTIAL.name();
            String name = prefs.getString("PLAYLIST_MODE", defaultName);
            mode = PlaylistMode.valueOf(name);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setShuffleMode(PlaylistMode newMode, String message) {
        // Turning shuffle on reshuffles the local list each time, even if it was already in
        // shuffle mode.
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                boolean contains = false;
                if (this.playlist != null) {
                    contains = audioServicePlaylist.hasSameOrder(this.playlist);
                }

                // The service's list is shuffled only when its order differs from this activity's
                // list; the local list was already shuffled above.
                if (!contains) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(newMode);
        SharedPreferences prefs = this.getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String name = newMode.name();
                edit.putString("PLAYLIST_MODE", name);
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showMessage(message);
        }

    }

    /**
     * One Toast is kept and reused: its text is replaced and it is shown again, so quick mode
     * changes do not pile up toasts.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", 0);
            }

            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }

    }

    /**
     * Unknown modes show the "repeat off" icon; nothing happens when the indicator is missing from
     * the layout.
     */
    void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }

    }

    /**
     * Unknown modes show the "shuffle off" icon, in the same way as updateRepeatIcon.
     */
    void updateShuffleIcon(PlaylistMode shuffleMode) {
        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }

    }

    /**
     * The manager accepts a saved playlist file no older than maxAgeMillis, for example 86400000
     * from onRestart for one day or 0 from onCreate while track info is active. It answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.action.LOAD", null, this, Audio63318_PlaylistManager.class);
        playlistIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63318_playlist.json");
        playlistIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    /**
     * The first call creates the PlaylistAdapter, and later calls swap the new playlist into it.
     * The scroll is then restored from the listIndex and listTop values written by
     * saveListPosition, with row 0 at offset 0 when none were saved.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio63318));
            } else {
                PlaylistAdapter customAdapter = (PlaylistAdapter)this.getListAdapter();
                if (customAdapter != null) {
                    customAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(pos, top);
            }

            // A one-shot flag, cleared after use. playTrack(0) runs when the service is idle,
            // or when it is stopped on a different list, since && binds tighter than ||.
            if (this.needsListRefresh && this.playlist != null && this.audioService != null) {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || this.audioService.isStopped() && !same) {
                    this.playTrack(0);
                }

                this.needsListRefresh = false;
            }
        }

    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's current track
     * when the service is playing an equivalent list.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds this very list instance, only the playback state is
                // copied. When it holds a different instance of another playlist, the method
                // returns without handing anything over.
                Playlist.prepareSync();
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is reused only if the new list's item at it is the service's
                    // current item. Otherwise the item is looked up in the new list, first by indexOf
                    // and then by name. -1 means not found.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.isSameItem(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // For example, the service is at index 3 on item X, and the new list has X
                        // at index 5 after reordering: indexOf or the URI lookup gives 5. If X is
                        // not found, -1 fails isValidIndex and the new list keeps its own index.
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's state is copied so the new list reflects what the service is
                // doing.
                newPlaylist.setPlaybackState(this.audioService.getState());
            }

            // Also reached when the service holds no list, so a service with an empty slot always
            // receives the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }
    }

    // True when the cache service holds a downloaded file for the given track.
    boolean isCached(String uri) {
        // A missing cache service, a null or empty URI, or a path with no file on disk all count
        // as not cached.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * The pause button shows only when playing is true and the service holds this list. Otherwise
     * the play button shows, so exactly one of the two is visible (0 visible, 8 GONE).
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * The label is looked up on first use and then reused; without the view nothing is written.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * statusText is recorded even when the title view is missing, so the text still reaches the
     * receivers' checks and the saved state.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Without the refresh menu item, the request is only remembered. onCreateOptionsMenu calls
     * this method again once the item exists, and that call shows the spinner and clears the flag.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }

    }

    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView((View)null);
        }

        this.refreshInProgress = false;
    }

    /**
     * The intent carries only the file name, so the playlist must be set on the manager before the
     * SAVE intent starts.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63318.PlaylistManager.action.SAVE", null, this, Audio63318_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63318_playlist.json");
        Audio63318_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Saves the first visible row and its pixel top, for example row 12 at -30, so refreshList can
     * restore the exact scroll. It also records the playlist's playback state name and current
     * index.
     */
    private void saveListPosition() {
        ListView lv = this.getListView();
        int pos = lv.getFirstVisiblePosition();
        View view = this.getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", pos);
                edit.putInt("listTop", top);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.getPlaybackState().name());
                    int trackIndex = this.playlist.getCurrentIndex();
                    edit.putInt("currentTrack", trackIndex);
                }

                edit.commit();
            }
        }

    }

    /**
     * Most controls and both playback receivers depend on this check: true only when a bound
     * service holds a list that isSamePlaylist matches with this one.
     */
    final boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The seek bar is always looked up again, because onStop clears the field. It is enabled only
     * while the service holds this list. When the player is prepared, the maximum is the duration,
     * and a position or duration of -1 shows as 0 and "0:00". A new change listener is attached on
     * every call.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when titleView was cleared, by
                    // onStop or playTrack, so a fresh screen shows the current track.
                    if (this.titleView == null) {
                        String trackTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitle(trackTitle);
                    }

                    int trackPosition = this.audioService.getPosition();
                    if (trackPosition != -1) {
                        this.seekBar.setProgress(trackPosition);
                        String timeText = TimeFormatter.format(trackPosition);
                        this.setCurrentTime(timeText);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        String timeText = TimeFormatter.format(duration);
                        this.setTotalTime(timeText);
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // While playing, progressRunnable is posted to run 1000 ms later to move the
                    // bar on.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new Audio63318$SeekBarListener(this));
                boolean isProgressing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(isProgressing);
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * True when there is no telephony manager or its phone type is not NONE (0); a device without
     * a phone radio gives false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Share text comes from the prepared service's now-playing text, ignoring the no-track string
     * and adding the URI of a remote item. Without a prepared service it comes from the playlist's
     * current item through buildNowPlayingText. Empty text falls back to "listening to" the app
     * title.
     */
    private Intent createShareIntent() {
        String trackTitle = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String temp = this.audioService.getNowPlayingText();
            if (temp != null && temp.length() > 0 && !temp.equals(this.getString(R.string.no_track))) {
                trackTitle = this.getString(R.string.listening_to, new Object[]{temp});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle = trackTitle + " ";
                }

                trackTitle = trackTitle + currentItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = this.playlist.getCurrentItem();
            trackTitle = this.buildNowPlayingText(currentItem);
        }

        if (trackTitle.length() == 0) {
            trackTitle = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getAppTitle(this, this.themeId)});
        }

        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", trackTitle);
        return sendIntent;
    }

    /**
     * Needs the list adapter set by refreshList, since the item is read from it. The whole list
     * goes to the service with autoplay off, and play starts at index through TRACK_INDEX.
     * titleView is cleared so updateSeekBar refreshes the title. Without a bound service the play
     * intent is also used to bind, and otherwise the seek bar is redrawn at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(index);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoPlay(false);
            String action = this.audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, this.audioService.getClass());
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /* Package-private statics for the helpers of this screen */

    /**
     * The pending list refresh starts the first track.
     */
    static void playFirstTrack(Audio63318 activity) {
        // Goes through playTrack, so it needs the list adapter and a bound audio service to start
        // anything.
        activity.playTrack(0);
    }

    /**
     * The item whose info was fetched is done with.
     */
    static void clearInfoItem(Audio63318 activity) {
        // Clearing the item also keeps it out of the next onSaveInstanceState.
        activity.trackInfoItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    static void resetTrackInfoScroll(Audio63318 activity) {
        // The next onSaveInstanceState writes 0 unless an open dialog reports another offset.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info fetch is over.
     */
    static void clearInfoTask(Audio63318 activity) {
        // Once loadTask is null, onDestroy has no fetch left to cancel.
        activity.loadTask = null;
    }
}
