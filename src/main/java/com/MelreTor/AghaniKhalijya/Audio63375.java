/*
 * Shows a fixed album as a list with music controls, a seek bar, play, pause, previous and next
 * buttons and shuffle and repeat indicators. It drives a bound AudioService by sending it
 * start-service intents. onCreate builds the playlist from resource arrays, or asks the playlist
 * manager service to load or expand it. onStart binds the audio and cache services and registers
 * four broadcast receivers, which call back into package-private members here to update the views,
 * and onStop unbinds them, unregisters the receivers and may save the playlist. Shuffle and repeat
 * modes live in the shared preferences file com.MelreTor.AghaniKhalijya.AudioActivity and are
 * copied into the local and the service's playlists. Most view updates happen only when the
 * activity's playlist is the album the service is playing.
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

public class Audio63375 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Constants.
     */
    private static final int ABOUT_DIALOG_ID = 0;
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so
     * they must stay distinct.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * ARGB value with alpha 0x7f (127 of 255, about half opaque) over grey 0x33 in each colour
     * channel. onCreate lays it over the background image.
     */
    private static final int FROSTING_COLOR = 0x7f333333;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent as MAX_AGE_MILLISECS when loading the
     * playlist, except that onCreate sends 0 while track info is pending.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Only read, by resetPlaybackView. Nothing in this class assigns it after initialization.
     */
    private static boolean legacyMode = true;
    /**
     * Static, so all instances share it. onCreate uses it to decide whether the action bar shows
     * home-as-up.
     */
    private static HomeUpChecker themeHelper = new HomeUpChecker();

    // The theme for the action bar.
    int themeStyle = -1;

    /**
     * Read again from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Current playlist.
     */
    Playlist playlist;

    MetadataTask trackInfoLoader;

    /**
     * onStop cancels this task with interruption and clears the field.
     */
    private CacheSyncTask3 loadTask;

    /**
     * Is the activity retaining its instance for a configuration change?
     */
    private boolean retainingInstance;

    /**
     * Has the user requested that playback should start?
     */
    boolean pendingScrollToCurrent;

    /**
     * Are we currently showing the dialog with track info?
     */
    boolean showingTrackInfo;

    /**
     * Should the refresh item be shown?
     */
    private boolean needRefreshAction;

    /**
     * Should progress animation start automatically?
     */
    private boolean progressActive;

    /**
     * Can the playlist be expanded?
     */
    private boolean playlistExpandable;

    /**
     * Reference to the icon for the refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Dialog views.
     */
    private View trackInfoView;

    /**
     * Dialog strings.
     */
    String trackInfoTitle;
    /**
     * Each of these strings is saved in onSaveInstanceState and read back in onCreate. In
     * onPrepareDialog a null or empty value hides that field's heading, divider line and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Task for getting the track info.
     */
    MetadataTask trackInfoTask;

    /**
     * Audio item we requested info about.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Scroll position in the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Saved state of the list view.
     */
    private Parcelable listState;

    /**
     * Current offset into the current playlist.
     */
    private int playlistOffset;

    /**
     * Last status message received from the music helper service.
     */
    String statusText;

    /**
     * Views from the music control.
     */
    TextView currentTimeView;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, so the receivers
     * check it for null before use.
     */
    SeekBar seekBar;
    /**
     * Found lazily. updatePlayPauseButtons keeps exactly one of play and pause visible, when both
     * views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    /**
     * Set to null in playTrack and onStop. updateSeekBar treats null as the cue to take the title
     * from the service, and setTrackTitle then looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Toast for showing messages.
     */
    private Toast toast;

    /**
     * Background image.
     */
    private ImageView backgroundImage;

    /**
     * Reference to media service.
     */
    AudioService audioService;

    /**
     * Broadcast receivers for communicating with the music helper service.
     */
    private Audio63375$AudioServiceReceiver audioServiceReceiver;
    /**
     * All four receivers are non-null exactly between their registration in onStart and their
     * unregistration in onStop.
     */
    private Audio63375$SetRingtoneReceiver setRingtoneReceiver;
    private Audio63375$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio63375$AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Are we connected to the music helper service?
     */
    boolean serviceConnected;

    /**
     * Reference to the cache helper service.
     */
    AudioCacheService audioCacheService;

    /**
     * Is the cache service bound?
     */
    boolean cacheServiceBound;
    /**
     * Set when a bind to AudioService is issued, by onStart or playTrack, and reset only when
     * onStop unbinds a connected service. Together with serviceConnected it keeps a second bind
     * from being issued.
     */
    private boolean bindRequested;

    /**
     * ServiceConnection for monitoring the connection to the music helper service.
     */
    private ServiceConnection audioServiceConnection;

    /**
     * ServiceConnection for monitoring the connection to the cache helper service.
     */
    private ServiceConnection cacheServiceConnection;

    /**
     * Runnable responsible for ticking the progress indicator.
     */
    ProgressTicker progressUpdater;

    /**
     * Runnable that updates the displayed position of the seekbar.
     */
    Runnable seekUpdater;

    /**
     * Handler for posting tasks to the UI thread.
     */
    private final Handler handler;

    /**
     * Orientation control.
     */
    private int displayRotation;
    /**
     * These five flags are set to true in the constructor and not reassigned in this class. They
     * gate the context menu entries, the share action and the sound-setting actions.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    boolean handlerEnabled = false;

    /**
     * Creates an instance of the class.
     */
    public Audio63375() {
        // Runs before onCreate, so no view exists yet. Each view field starts null and is looked
        // up on first use.
        currentTimeView = null;
        seekBar = null;
        totalTimeView = null;
        trackTitleView = null;
        backgroundImage = null;
        playButton = null;
        pauseButton = null;
        toast = null;
        audioService = null;
        audioServiceReceiver = null;
        setRingtoneReceiver = null;
        playlistManagerReceiver = null;
        serviceConnected = false;
        audioCacheService = null;
        cacheServiceBound = false;
        bindRequested = false;
        progressActive = false;
        needRefreshAction = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        // new Handler() binds to the looper of the thread that constructs the activity, which is
        // the main thread for activities created by the system.
        handler = new Handler();
        displayRotation = -1;
        // The connection and runnable helpers get this activity and reach its package-private
        // members. The connection objects are passed to bindService and unbindService, so the same
        // instances must be used for both calls.
        audioServiceConnection = new AltAudioServiceConnection(this);
        cacheServiceConnection = new AltCacheServiceConnection(this);
        progressUpdater =
                new ProgressTicker(new AltBlinkRunnable(this));
        seekUpdater =
                new AltProgressUpdateRunnable(this);
    }

    /**
     * Returns a human readable track description.
     *
     * @param           audioItem      Item to create a description of.
     *
     * @return          Description.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Song", album "Best", artist empty and description "Live" give "Song (Best,
        // Live)". If the item is remote and its URI is "x.mp3", the result is "Song (Best, Live) x.mp3". A
        // null item yields listening_to with an empty string.
        String nowPlaying = "";
        // Example of the URI case: a remote item titled "Song", with no album, artist or
        // description and URI "x.mp3", gives "Song x.mp3" before formatting.
        if (audioItem != null) {
            nowPlaying = audioItem.getTitle();
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String description = audioItem.getDescription();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDescription = (description != null && description.length() > 0);
                if (hasAlbum || hasArtist || hasDescription) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", ";
                            nowPlaying += artist;
                        }
                        if (hasDescription) {
                            nowPlaying += ", ";
                            nowPlaying += description;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasDescription) {
                            nowPlaying += ", ";
                            nowPlaying += description;
                        }
                    } else if (hasDescription) {
                        nowPlaying += description;
                    }
                    nowPlaying += ")";
                }
                // The title is non-empty on this path, so the length check always passes and a
                // space always separates the text from the URI.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.getUri();
                }
            } else {
                // Without a title, the URI is used alone, or an empty string when it is null or empty.
                nowPlaying = audioItem.getUri();
                if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                } else {
                    nowPlaying = audioItem.getUri();
                }
            }
        }
        // getString(int, Object...) formats the built text into the listening_to template. The
        // other branches of this method only produce the argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets currently playing track as a ringtone or another audio type.
     *
     * @param           selectedItem        Selected item in the dialog.
     * @param           ringtoneType        Type of sound to create.
     */
    private void setTrackAsSound(int selectedItem, int ringtoneType) {
        // The checks run in a fixed order: storage mounted, playlist present, index valid, item
        // not a live stream, then the telephony and type test. Each failure shows its own long
        // toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // The item is read only when the index is valid. Otherwise item stays null and the
                // could-not-get toast shows.
                if (playlist.isValidIndex(selectedItem)) {
                    item = playlist.getItem(selectedItem);
                }
                if (item != null) {
                    // Live streams are refused with unable_to_set_live_stream
                    // before the type is looked at.
                    if (item.getType().isLiveStream()) {
                        // getTypeLabel throws IllegalArgumentException for any type except 1, 2 or
                        // 4, so callers must pass one of those values.
                        String message = getString(
                            R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasNoTelephony() || ringtoneType != 1) {
                        // The item, its folder from playlist.getFolder() and the sound type travel as
                        // extras.
                        Intent serviceIntent = new Intent(
                            this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra(
                            "com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                        serviceIntent.putExtra(
                            "com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        // SetRingtoneService does the work, and its result comes back as a
                        // broadcast to SetRingtoneReceiver.
                        startService(serviceIntent);
                    } else {
                        // Reached only for type 1 (ringtone) when hasNoTelephony returns false,
                        // that is, when the phone type is PHONE_TYPE_NONE. Example: a ringtone
                        // request on such a device shows unable_to_set_ringtone_on_wifi.
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Storage is checked before anything else, so an invalid index or a missing playlist
            // still reports the storage problem when external storage is not mounted.
            String message = getString(
                R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts loading the playlist.
     *
     * @param           maxAge          Maximum age of cached files in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager gets the JSON file name and the maximum age. Its results arrive as
        // PlaylistManager broadcasts that PlaylistManagerReceiver handles.
        Intent playlistManagerIntent = new Intent(
            "com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.action.LOAD",
            null,
            this,
            Audio63375_PlaylistManager.class)
                .putExtra(
                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                    "Audio63375_playlist.json")
                .putExtra(
                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAge);
        // startService keeps the manager running independently of this activity, so a load started
        // here can finish after onStop.
        startService(playlistManagerIntent);
    }

    /**
     * Updates the playlist shown on screen.
     *
     * @param           listView          View to update.
     */
    void updateListAdapter(ListView listView) {
        // A null view skips everything, including the pending-play check.
        if (listView != null) {
            // The adapter is built only once. Later calls pass the new playlist to the existing
            // adapter through setPlaylist instead of replacing it.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63375));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences uses a file private to this activity class, separate from the
            // AudioActivity file that holds the modes. Missing keys restore to row 0 at offset 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // The flag stays set when the playlist or the service is missing, so a later call, for
            // example after a PLAYLIST_LOADED broadcast, tries again.
            if (pendingScrollToCurrent) {
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
                    // Track 0 starts when the service is idle, or when it holds a track and its playlist
                    // is not this one.
                    if (audioService.isIdle() || (audioService.isPrepared() && (!playlistsMatch))) {
                        // Example: with the service idle, track 0 starts. With the service
                        // prepared on another album, track 0 starts. With the service prepared on
                        // this album, nothing starts and only the flag is cleared.
                        playTrack(0);
                    }
                    pendingScrollToCurrent = false;
                }
            }
        }
    }

    /**
     * Updates shuffle indicator on screen.
     */
    void updateShuffleIndicator(PlaylistMode value) {
        // Any mode other than SHUFFLE shows the off icon. value must be non-null, because a switch
        // on a null enum throws NullPointerException.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (value) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets shuffle mode.
     *
     * @param           value          New shuffle mode.
     * @param           toastText      Optional text to display as a toast.
     */
    private void setShuffleMode(PlaylistMode value, String toastText) {
        // Both the local playlist and the service's playlist receive the mode.
        if (playlist != null) {
            // SHUFFLE reshuffles the local playlist on every call, even if it was already
            // shuffled.
            playlist.setPlaylistMode(value);
            if (value == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service playlist is shuffled only when it is not in the same order as ours. With no local playlist
        // it always runs.
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(value);
            if (value == PlaylistMode.SHUFFLE) {
                boolean playlistsMatch =
                    (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator and the stored preference are updated even when neither playlist exists.
        updateShuffleIndicator(value);
        // Saved by enum name under PLAYLIST_MODE, and getShuffleMode reads it back with valueOf.
        // Renaming a PlaylistMode constant therefore makes previously stored values throw.
        SharedPreferences prefs = getSharedPreferences(
            "com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    value.name());
                // commit writes the preferences synchronously on the calling thread and returns
                // only after the write.
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast, while the indicator box passes a message.
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Updates current repeat indicator.
     *
     * @param           value           Current repeat type.
     */
    void updateRepeatIndicator(RepeatMode value) {
        // Unknown values fall back to the off icon, and a null value throws NullPointerException
        // in the switch.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (value) {
                case OFF:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                default:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets repeat mode.
     *
     * @param           value          New repeat mode.
     * @param           toastText      Optional text to display as a toast.
     */
    private void setRepeatMode(RepeatMode value, String toastText) {
        // The service receives the mode, and so does the local playlist. Unlike
        // setShuffleMode, the service's playlist is not touched here.
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.setRepeatMode(value);
        }
        // The indicator and preference change even without a service or a playlist, so the next
        // getRepeatMode returns the new value.
        updateRepeatIndicator(value);
        SharedPreferences prefs = getSharedPreferences(
            "com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    value.name());
                // Stored under REPEAT_MODE by enum name. getRepeatMode parses it back with
                // valueOf, so renaming a RepeatMode constant makes stored values throw.
                editor.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Recycles the Toast object used for displaying temporary
     * messages.
     *
     * @param           text      Text to show in the toast.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // One Toast is created lazily and reused, so each message replaces the text of the
                // same toast instead of building a new one every time.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Updates the play/pause buttons.
     */
    void updatePlayPauseButtons(boolean audioServicePlaying) {
        // The service's playing flag counts only for this activity's album. Example: another album
        // is playing and true is passed, so playing is false, play is visible and pause is gone.
        boolean playing = audioServicePlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if a cached file exists for the given URI.
     *
     * @param           uri         URI of the item.
     *
     * @return          true, if the cached file exists.
     */
    boolean isCached(String uri) {
        // The checks short-circuit, so getPath is never called without a bound cache service or
        // with a null or empty URI. The result is false while the cache service is unbound.
        return audioCacheService != null
            && uri != null
            && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Plays a track.
     */
    private void playTrack(int position) {
        // The index is set on the local playlist first, so the service gets a playlist already
        // pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // getListAdapter() must be non-null here. It is the adapter that updateListAdapter
        // installs.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);
                // The play action carries TRACK_INDEX. startService keeps the service alive after
                // an unbind, and the bind below only gives this activity a reference to it.
                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                playIntent.putExtra(
                    "com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
                    position);
                startService(playIntent);
                // With the field cleared, the next updateSeekBar sets the title from the service's
                // now-playing text.
                trackTitleView = null;
                if (!serviceConnected) {
                    // Marks the bind as pending so that onStart does not issue a second one before
                    // the connection callback arrives.
                    bindRequested = true;
                    bindService(
                        playIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    // Already connected, so the seek bar, times and buttons are refreshed at once.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Tell the music service to load and apply the new playlist.
     *
     * @param           newPlaylist     Current playlist.
     */
    void applyPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service playlist neither
        // is the current playlist nor the same album as the new one, the method returns without
        // handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareSync();
                // Compared against the playlist field. PlaylistManagerReceiver sets that field to
                // newPlaylist before calling this, so a service that already holds that very
                // object gets it back with no index matching.
                boolean listsMatch = current.isSameInstance(playlist);
                if (!listsMatch) {
                    boolean same = current.isSamePlaylist(newPlaylist);
                    if (same) {
                        // An index the new playlist lacks, or an item mismatch there, means the position
                        // is searched again in the new playlist: first by item, then by URI.
                        int servicePosition = current.getCurrentIndex();
                        // Example: the service is at index 3 on item X. If newPlaylist has X at 3,
                        // the index is kept. Otherwise indexOf(X) is tried, say giving 5, then
                        // indexOfUri, and a miss in both leaves -1.
                        if (newPlaylist.isValidIndex(servicePosition)
                            && AudioItem.isSameItem(newPlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                            // All is well.
                        } else {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                servicePosition = newPlaylist.indexOf(audioItem);
                                if (servicePosition == -1) {
                                    servicePosition = newPlaylist.indexOfUri(audioItem.getUri());
                                }
                            } else {
                                servicePosition = -1;
                            }
                        }
                        // isValidIndex guards setCurrentIndex, so a final -1 leaves the new
                        // playlist's own index.
                        if (newPlaylist.isValidIndex(servicePosition)) {
                            newPlaylist.setCurrentIndex(servicePosition);
                        }
                    } else {
                        return;
                    }
                }
                // The new playlist takes on the service's current playback state before the
                // handover, so its rows match what is actually playing.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Reached when the service had no playlist, or when the old one matched by instance or
            // by album.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Sets the total time text for the media.
     *
     * @param           value       Text to set.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Returns a label for a sound type.
     *
     * @param           type       Sound type.
     */
    private String getTypeLabel(int type) {
        // The codes are those used by onContextItemSelected: 1 for ringtone, 2 for notification
        // and 4 for alarm, which comes from menu group 3.
        String label = null;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Sets the current time text for the media.
     *
     * @param           value       Text to set.
     */
    void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Sets the track title.
     *
     * @param           text      Title or other description of
     *                            the current track.
     */
    final void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found. onSaveInstanceState stores
        // this value, and the receivers compare it with no_track.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts loading or updating the contents of the playlist.
     */
    final void expandPlaylist() {
        // Unlike the fixed-playlist path in onCreate, the builder gets no track resources. The
        // four resource array ids travel to the manager as extras.
        Intent playlistManagerIntent = new Intent(
            "com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio63375_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
            .setId("Audio63375/playlist_470092_499528_63375")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (newPlaylist != null) {
            // Put in the manager's static slot before the service starts, so PLAYLIST_EXPANDED can
            // fetch it through getCurrentPlaylist.
            Audio63375_PlaylistManager.setCurrentPlaylist(newPlaylist);
            playlistManagerIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio63375_track_files);
            playlistManagerIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio63375_track_titles);
            playlistManagerIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63375_track_descriptions);
            playlistManagerIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio63375_track_types);
            playlistManagerIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                "Audio63375_playlist.json");
            playlistManagerIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(playlistManagerIntent);
            // The spinner is cleared by PlaylistManagerReceiver on PLAYLIST_EXPANDED, or on an
            // ERROR broadcast whose status is ERROR_EXPANDING.
            showProgress();
        } else {
            Toast.makeText(
                this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            // If building fails, the list is refreshed with whatever the playlist field holds.
            updateListAdapter(getListView());
        }
    }

    /**
     * Returns current repeat mode.
     *
     * @return          Repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode value = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant. valueOf never returns null, so the fallbacks below run only when
            // getSharedPreferences returns null.
            value = RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    value = audioService.getRepeatMode();
                } else {
                    value = RepeatMode.OFF;
                }
            }
        }
        return value;
    }

    /**
     * Returns current shuffle mode.
     *
     * @return          Shuffle mode.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode value = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.MelreTor.AghaniKhalijya.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
            // default.
            value = PlaylistMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                PlaylistMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    value = audioService.getPlaylistMode();
                } else {
                    value = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return value;
    }

    /**
     * Saves the current playback position.
     */
    private void savePlaybackPosition() {
        // Records the first visible row and its pixel offset, which updateListAdapter restores
        // with setSelectionFromTop. Example: row 7 scrolled up by 20 px gives listIndex 7 and
        // listTop -20.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list has no child view, so the offset becomes 0.
        int offset = (view == null ? 0 : view.getTop());
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);
                // playerState and currentTrack are written only when a playlist exists; the
                // playback state is stored by enum name.
                if (playlist != null) {
                    editor.putString(
                        "playerState",
                        playlist.getPlaybackState().name());
                    editor.putInt(
                        "currentTrack",
                        playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Checks if the activity is dealing with the playlist that is
     * currently being played.
     *
     * @return          true, if the current playlist is active.
     */
    final boolean isCurrentPlaylistActive() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Matching uses isSamePlaylist rather than object identity, so a reloaded copy of the
            // same album still counts as active.
            active = playlist.isSamePlaylist(servicePlaylist);
        }
        return active;
    }

    /**
     * Checks if the phone has telephony hardware.
     *
     * @return          true, unless the phone type is known to be none.
     */
    private boolean hasNoTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: no TelephonyManager gives true, a phone type other than PHONE_TYPE_NONE gives
        // true, and PHONE_TYPE_NONE gives false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates a share intent.
     */
    private Intent createShareIntent() {
        Intent shareIntent = null;
        String nowPlaying = "";
        // While the service holds a track, the text comes from its now-playing title, skipped when that
        // title equals no_track. item.getUri() is appended for a remote item.
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null) {
                if (title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                }
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.getUri();
                }
            }
        } else {
            // Otherwise the current playlist item is described, but only when its current index is not -1.
            if (playlist != null) {
                int current = playlist.getCurrentIndex();
                if (current != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
        }
        // Empty text falls back to listening_to with ActionBarHelper.getAppTitle(this, themeStyle).
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(
                R.string.listening_to,
                ActionBarHelper.getAppTitle(this, themeStyle));
        }
        // The intent is always a plain-text ACTION_SEND. onCreateOptionsMenu gives it to the share
        // provider, and R.id.share starts it directly without a chooser.
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(
            android.content.Intent.EXTRA_TEXT,
            nowPlaying);
        return shareIntent;
    }

    /**
     * Displays a progress indicator.
     */
    private void showProgress() {
        // progressActive records a request made before the options menu exists. Example:
        // expandPlaylist runs in onCreate, before the menu, so the flag becomes true and
        // onCreateOptionsMenu calls this again once refreshMenuItem is found.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Hides the progress indicator.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the flag also cancels a spinner that was requested but not yet shown.
        progressActive = false;
    }

    /**
     * Updates the time seek bar.
     */
    final void updateSeekBar() {
        // Looked up on every call, which restores the reference that onStop clears.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without an active album, the bar is disabled so that dragging it cannot seek a track
            // from another playlist.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the service duration, so the positions in
                    // POSITION_CHANGED broadcasts map onto it directly.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // The service reports an unknown position or duration as -1, and it is shown
                    // as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                            TimeFormatter.format(position));
                    } else{
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(
                            TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // seekUpdater is scheduled one second ahead only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                            seekUpdater,
                            1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new SeekListener2 is installed on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekListener2(this));
                // Runs for prepared and unprepared services alike, so the buttons follow
                // isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current playlist.
     */
    final void savePlaylist() {
        Intent playlistManagerIntent = new Intent(
            "com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.action.SAVE",
            null,
            this,
            Audio63375_PlaylistManager.class)
                .putExtra(
                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                    "Audio63375_playlist.json");
        // The playlist travels through the manager's static slot, which is set before the service
        // starts, because the intent carries only the file name.
        Audio63375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local playlist to the service, even if the service was
                    // playing another album, and starts at the playlist's current index, or at 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    playIntent.putExtra(
                        "com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra(
                        "com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
                        0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistActive being true also guarantees that audioService is
                // non-null. Otherwise only the local current index moves and the rows are redrawn,
                // and no playback starts.
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)
                            getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works like previous, with advance(AdvanceReason.MANUAL) on the local
                // playlist when this album is not the one playing.
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)
                            getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // A simple toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
                // SEQUENTIAL.
                PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(
                        PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles through OFF, ONE_TRACK and ALL_TRACKS back to OFF, with a toast naming
                // the new mode.
                switch (repeatMode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The group id selects the action. The item id is the list row set in onCreateContextMenu,
        // and adding playlistOffset turns it into a playlist index.
        boolean handled = false;
        int selected = item.getItemId();
        // An item without an id is left to the superclass.
        if (selected != -1) {
            int itemId = item.getGroupId();
            AudioItem audioItem = null;
            switch (itemId) {
                case 1:
                    if (ringtoneEnabled) {
                        setTrackAsSound(selected + playlistOffset, 1);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setTrackAsSound(selected + playlistOffset, 2);
                    }
                    break;
                // Group 3, the alarm entry, maps to sound type 4, while groups 1 and 2 keep their
                // numbers as types.
                case 3:
                    if (alarmEnabled) {
                        setTrackAsSound(selected + playlistOffset, 4);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(
                                selected + playlistOffset);
                            if (audioItem != null) {
                                String nowPlaying =
                                    buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                        R.string.listening_to,
                                        ActionBarHelper.getAppTitle(this, themeStyle));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    nowPlaying);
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
                case 6:
                    if (playlist != null) {
                        audioItem =
                            playlist.getItem(selected + playlistOffset);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            // The lookup starts in onPrepareDialog for this id, which reads
                            // pendingTrackInfoItem.
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem =
                            playlist.getItem(selected + playlistOffset);
                        // Only downloadable items that are not live streams are fetched. With the
                        // cache service bound, the call goes to it directly, otherwise a DOWNLOAD
                        // intent starts it. Group 11 asks for autoplay and group 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.getUri(),
                                    false,
                                    true);
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.MelreTor.AghaniKhalijya.extra.FROM_URI",
                                    audioItem.getUri());
                                serviceIntent.putExtra(
                                    "com.MelreTor.AghaniKhalijya.extra.AUTOPLAY",
                                    true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem =
                            playlist.getItem(selected + playlistOffset);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.getUri(),
                                    false,
                                    false);
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.MelreTor.AghaniKhalijya.extra.FROM_URI",
                                    audioItem.getUri());
                                serviceIntent.putExtra(
                                    "com.MelreTor.AghaniKhalijya.extra.AUTOPLAY",
                                    false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling is possible only through a bound cache service. Without one
                        // this group does nothing.
                        if (audioCacheService != null) {
                            audioItem =
                                playlist.getItem(selected + playlistOffset);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(
                                    audioItem.getUri());
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the chosen track through playTrack.
                    playTrack(selected + playlistOffset);
                    break;
                case 15:
                    playTrack(selected + playlistOffset);
                    break;
                // Acts only when the playlist is the service's album and isCurrentIndex
                // accepts the index.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean active = playlist.isSamePlaylist(servicePlaylist);
                        if (active) {
                            active =
                                playlist.isCurrentIndex(selected + playlistOffset);
                            if (active) {
                                audioService.refresh();
                                audioService.setAutoPlay(false);
                                Intent playIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean active = playlist.isSamePlaylist(servicePlaylist);
                        if (active) {
                            active =
                                playlist.isCurrentIndex(selected + playlistOffset);
                            if (active) {
                                audioService.refresh();
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Progress is reset to 0 in the cache service whether or not the track is active.
                // The service itself is refreshed and sought to 0 only when it is active.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressRemoved = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean active = playlist.isSamePlaylist(servicePlaylist)
                            && playlist.isCurrentIndex(selected + playlistOffset);
                        if (active) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            // A rewound track restarts from 0 in the service. The cache service
                            // also records progress 0 for its URI.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.getUri(
                                        selected + playlistOffset),
                                    0);
                            }
                            progressRemoved = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getUri(
                                    selected + playlistOffset),
                                0);
                            progressRemoved = true;
                        }
                        if (progressRemoved) {
                            BaseAdapter adapter = (BaseAdapter)
                                getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem =
                            playlist.getItem(selected + playlistOffset);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(
                                    audioItem.getUri());
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.MelreTor.AghaniKhalijya.extra.FROM_URI",
                                    audioItem.getUri());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's result directly, skipping handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controls are inflated from a ViewStub. setInflatedId(-1) leaves the inflated root
        // with the id from its own layout.
        setContentView(R.layout.audio_list);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View controlsView = (View) viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        int titleColor = ColorParser.parse("#dedede");
                        trackTitle.setTextColor(titleColor);
                    } catch (IllegalArgumentException e) {
                        // Just leave the color as it is from XML.
                    }
                }
            }
        }
        // Every control registers this activity as its click listener, and onClick tells them
        // apart by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = (View) findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = (View) findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        // themeStyle starts at -1 and is resolved only once, on the first create.
        if (themeStyle == -1) {
            themeStyle = ActionBarHelper.getThemeStyle((Context) this);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.setupActionBar(bar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, bar, themeStyle);
        }
        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio63375_background_image);
        }
        View frostingView = (View) findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(FROSTING_COLOR);
        }
        boolean pendingTrackInfo = false;
        // An open info dialog or a pending info item counts as pending track info. That makes the
        // load below ask for a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                "StatusText");
            if (statusText != null) {
                // Restores the last title at once, before any service is bound.
                setTrackTitle(statusText);
            }
            // Restores the spinner request and the refresh and expandable flags, so that
            // onCreateOptionsMenu and onStop behave as they did before recreation.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingScrollToCurrent = false;
        // While the manager is already loading or expanding, no new job starts, and the running
        // one reports to the receiver registered in onStart.
        boolean expanding = Audio63375_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio63375_track_types,
                R.array.Audio63375_track_files);
            // An expandable playlist is loaded through the manager and gets a refresh action. A
            // fixed one is built here from the four resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                    ((showingTrackInfo || pendingTrackInfo)
                        ? 0
                        : ONE_DAY_MILLISECS));
            } else {
                playlist = new PlaylistBuilder(this)
                    .setId("Audio63375/playlist_470092_499528_63375")
                    .setTrackResources(
                        this,
                        R.array.Audio63375_track_files,
                        R.array.Audio63375_track_titles,
                        R.array.Audio63375_track_descriptions,
                        R.array.Audio63375_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                updateListAdapter(listView);
            }
        } else {
            // On a fresh start during a running job, expandability is worked out again. After
            // recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio63375_track_types,
                    R.array.Audio63375_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63375_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        LifecycleTracker.track(this);
        WindowManager wm = (WindowManager) this.getSystemService(
            Context.WINDOW_SERVICE);
        // The rotation at creation is stored in displayRotation.
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position is the adapter row. It becomes each entry's item id, and
        // onContextItemSelected adds playlistOffset to it again.
        int itemIndex = info.position + this.playlistOffset;
        // No entries are added unless the index is valid.
        boolean isAudio = (playlist != null && playlist.isValidIndex(itemIndex));
        if (isAudio) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // These group ids must match the cases in onContextItemSelected: 6 for info, 1 for
                // ringtone, 2 for notification, 3 for alarm, 4 for share, 12 for download, 19 for
                // deleting the cached copy and 18 for rewind.
                menu.add(
                    6,
                    info.position,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only when hasNoTelephony is true, the same test that
                // setTrackAsSound applies to type 1.
                if (hasNoTelephony()) {
                    menu.add(
                        1,
                        info.position,
                        0,
                        R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(
                    2,
                    info.position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                    3,
                    info.position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                    4,
                    info.position,
                    0,
                    R.string.audio_context_menu_share);
            }
            if (item != null) {
                // A remote file is offered for download until it is cached, then for removal from
                // the cache (groups 12 and 19); any track can be rewound (group 18).
                if (item.isDownloadable()) {
                    if (isCached(item.getUri())) {
                        menu.add(
                            19,
                            info.position,
                            0,
                            R.string.audio_context_menu_delete_cached);
                    } else {
                        menu.add(
                            12,
                            info.position,
                            0,
                            R.string.audio_context_menu_download);
                    }
                }
                menu.add(
                    18,
                    info.position,
                    0,
                    R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ABOUT_DIALOG_ID:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG_ID:
                {
                    LayoutInflater li = LayoutInflater.from(this);
                    // The view is kept in trackInfoView so that onPrepareDialog can fill its rows
                    // and onSaveInstanceState can read its scroll position.
                    trackInfoView = (View) li.inflate(
                        R.layout.audio_track_info,
                        null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                            android.R.string.ok,
                            new ResetPlayingOnClick(this))
                        .setOnCancelListener(
                            new ResetPlayingOnCancel(this));
                    dialog = builder.create();
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                {
                    // Cancelling this progress dialog runs CancelTaskOnCancel with this activity.
                    ProgressDialog pd = new ProgressDialog(this);
                    dialog = pd;
                    pd.setMessage(
                        getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(
                        new CancelTaskOnCancel(this));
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
        // The share intent is built once here, from the track playing when the menu is created.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider =
                    (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // refreshMenuItem is kept only when a refresh action is needed, and a spinner requested
        // earlier through progressActive is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService tempConnection = audioService;
        if (trackInfoTask != null) {
            // cancel(true) may interrupt the task's thread, and the field is cleared so no later
            // code uses it.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The image view drops both drawables before the field is cleared.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative indexes are ignored. A tap on a row starts that track through playTrack.
        int index = position + playlistOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can restore it when the
                // expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // Shuffle entries leave handled false, so ActionBarHelper and super also see them.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists. Otherwise they fall
                // through to ActionBarHelper and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry always ends with the no_current_track toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items go to ActionBarHelper first and then to the superclass.
        if (!handled) {
            handled = ActionBarHelper.handleOptionsItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The scroll position, the playback state and the current track are written every time the
        // activity leaves the foreground.
        savePlaybackPosition();
        // Paired with onRetainNonConfigurationInstance, which sets the flag to true.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Each field below follows one pattern. A non-empty value fills and shows its heading,
            // line and text, and a null or empty value hides all three. The title is the one
            // exception and falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run at once, so the scroll view has taken in the
                            // new description before ScrollRunnable restores the position.
                            scrollView.post(
                                (Runnable) new ScrollRunnable(
                                    this,
                                    scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Each time the dialog is prepared a new task starts, and it replaces any task left in
            // trackInfoTask.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A live stream runs RemoteTrackInfoTask on its URI. Otherwise isAsset() chooses
                // between an asset and a file.
                if (audioItem.getType().isLiveStream()) {
                    pendingTrackInfoItem = audioItem;
                    AudioMetadataCallback callback =
                        new AudioMetadataCallback(this, audioItem);
                    RemoteTrackInfoTask metadataTask =
                        new RemoteTrackInfoTask(callback);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] { audioItem.getUri() });
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback4 callback =
                        new TrackInfoCallback4(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetLoadTask loaderTask =
                            new AssetLoadTask(callback);
                        trackInfoTask = loaderTask;
                        try {
                            String filename = audioItem.getUri();
                            // The asset path gets the playlist folder as a prefix when the folder
                            // is set. Example: folder "music" and URI "a.mp3" give "music/a.mp3".
                            String assetsFolder = playlist != null ? playlist.getFolder() : null;
                            if (assetsFolder != null
                                && !"".equals(assetsFolder)) {
                                filename =
                                    assetsFolder
                                        + "/"
                                        + filename;
                            }
                            loaderTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and the pending item are
                            // cleared and ApplyItemRunnable is posted with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new ApplyItemRunnable(
                                        this,
                                        audioItem));
                            }
                        }
                    } else {
                        FileLoadTask loaderTask =
                            new FileLoadTask(callback);
                        trackInfoTask = loaderTask;
                        loaderTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            } else {
                // Without a pending item, UnableInfoToast is posted instead.
                if (handler != null) {
                    handler.post(new UnableInfoToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // The entry that matches the stored mode is checked each time the menu is
                // prepared.
                PlaylistMode value = getShuffleMode();
                item = submenu.findItem(
                    (value == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode value = getRepeatMode();
                // Unknown repeat values check the off entry, and a null value would throw in the
                // switch.
                switch (value) {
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
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is read again. EXPANDED status starts a new expansion, SAVED
        // loads files up to a day old, and other statuses do nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus playlistStatus =
                Audio63375_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list state is applied once and then dropped, so later resumes keep the current
        // scroll position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list state is also kept in the listState field.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // GettingTrackInfo is written only while an item is pending. onCreate reads a missing key
        // as null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(
                "GettingTrackInfo",
                pendingTrackInfoItem);
        }
        savedInstanceState.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the
        // field's last value is saved by no call here, and onCreate's default is 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        savedInstanceState.putString(
            "TrackInfoTitle",
            trackInfoTitle);
        savedInstanceState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum);
        savedInstanceState.putString(
            "TrackInfoArtist",
            trackInfoArtist);
        savedInstanceState.putString(
            "TrackInfoYear",
            trackInfoYear);
        savedInstanceState.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast);
        savedInstanceState.putString(
            "TrackInfoDescription",
            trackInfoDescription);
        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady",
            progressActive);
        savedInstanceState.putBoolean(
            "NeedRefreshAction",
            needRefreshAction);
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);
        savedInstanceState.putString(
            "StatusText",
            statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.applyActionBarTheme(
            this.getSupportActionBar(),
            this.themeStyle);
        // The player type is read again on every start.
        sourceType = PodcastPreferences.getPlayerType(this);
        // No bind is issued while connected or while a bind is pending. bindRequested is cleared
        // only when onStop unbinds a connected service.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                "com.MelreTor.AghaniKhalijya.audio.action.START",
                null,
                this,
                AudioService.class);
            serviceIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE",
                0);
            bindService(
                serviceIntent,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever cacheServiceBound is false.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null, so a second onStart
        // without an onStop does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63375$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63375$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63375$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Rows are drawn again when the cache loads, gets or loses a track.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // This receiver takes its activity through a field assignment rather than a
            // constructor.
            cacheServiceReceiver = new Audio63375$AudioCacheServiceReceiver();
            cacheServiceReceiver.activity = this;
            registerReceiver(cacheServiceReceiver, filter);
        }
        // Runs even before a bind completes. Without a service, updateSeekBar only disables the
        // bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is saved on stop, unless the manager is already saving or
            // expanding it.
            boolean saving =
                Audio63375_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceConnected) {
            // The same connection object given to bindService must be used to unbind.
            // bindRequested is reset together with serviceConnected.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // View references are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner and any pending spinner request are cleared.
        hideProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /* Package-private members for the helpers of this screen */

    /**
     * Read where the helpers refresh the progress; it only tells whether the legacy mode is on.
     */
    boolean resetPlaybackView() {
        return legacyMode;
    }

    /**
     * A paused service makes the elapsed time blink.
     */
    void showPausedState() {
        if (progressUpdater != null) {
            progressUpdater.startBlinking();
        }
    }

    /**
     * The pending request starts the first track.
     */
    void applyPendingScrollToCurrent() {
        // playTrack dereferences getListAdapter(), so this must run after updateListAdapter has
        // installed the adapter.
        playTrack(0);
    }

    /**
     * Clears the pending request once it has been applied.
     */
    void applyPendingSeek() {
        pendingScrollToCurrent = false;
    }

    /**
     * Shows the current shuffle and repeat modes.
     */
    void finishServiceSetup() {
        // Both indicators are redrawn from the stored preferences, not from the service's
        // playlist.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Forgets the cache service once it is gone.
     */
    void clearCacheService() {
        // After this, isCached returns false and the context menu actions fall back to cache
        // intents.
        audioCacheService = null;
    }

    /**
     * The item whose info was fetched is done with.
     */
    static void resetTrackInfoState(Audio63375 audio) {
        // pendingTrackInfoItem is also what onSaveInstanceState stores as GettingTrackInfo, so
        // clearing it stops a recreated activity from fetching the info again.
        audio.pendingTrackInfoItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    static void prepareTrackInfo(Audio63375 audio) {
        // A new info dialog starts at the top instead of at the saved offset.
        audio.trackInfoScrollY = 0;
    }

    /**
     * The info fetch is over.
     */
    static void updateTrackInfoView(Audio63375 audio) {
        // onDestroy then has no task to cancel.
        audio.trackInfoTask = null;
    }
}
