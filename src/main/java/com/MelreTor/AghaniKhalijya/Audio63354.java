/*
 * Runs the audio list screen. It builds or loads a fixed playlist from resource arrays, shows it
 * in a list, and drives a bound AudioService and AudioCacheService through start intents and
 * direct calls. onStart binds both services and registers four broadcast receivers, which update
 * the package-private fields this class exposes. onStop saves the playlist, unbinds and
 * unregisters everything, and drops cached views. Loading and expanding go through the
 * Audio63354_PlaylistManager service, whose static current playlist is the handoff between the
 * two. Shuffle and repeat modes live in shared preferences and are pushed to both the activity's
 * and the service's playlists.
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
import android.content.SharedPreferences.Editor;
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
import android.view.ViewGroup;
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

public class Audio63354 extends SherlockListActivity implements android.view.View.OnClickListener {

    /**
     * Never reassigned in this class, so refreshStatus always returns true.
     */
    private static boolean defaultEnabled = true;

    /**
     * Only consulted in onCreate, to decide the home-as-up flag passed to
     * ActionBarHelper.setupActionBar.
     */
    private static HomeUpChecker themeResolver = new HomeUpChecker();

    /**
     * Null until the cache connection sets it, and again after onCacheDisconnected. While it is
     * null, isCached returns false and download or delete requests go out as start intents instead
     * of direct calls.
     */
    AudioCacheService audioCacheService;

    /**
     * The bound player service: null until its connection sets it, and null again after onDestroy.
     * The receivers read it directly, and most callers check it for null first.
     */
    AudioService audioService;

    /**
     * Registered in onStart only while null, then unregistered and nulled in onStop, so at most
     * one instance is registered at a time. The other three receiver fields follow the same rule.
     */
    private Audio63354$AudioServiceReceiver audioServiceReceiver;

    /**
     * onStart binds the cache service only while this is false. onStop unbinds only while it is
     * true, then resets it.
     */
    boolean cacheFlag;

    TextView currentTimeView;

    /**
     * The same connection object goes to bindService in onStart and playTrack, and to
     * unbindService in onStop.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection2(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection22(this);

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageView backgroundImage;

    private Audio63354$SetRingtoneReceiver ringtoneReceiver;

    /**
     * These four flags gate both the entries onCreateContextMenu offers and the actions
     * onContextItemSelected runs for groups 1 to 4.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of giving it a share intent.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until onCreate builds it from resources or the playlist receiver installs it. The
     * receivers replace it directly.
     */
    Playlist playlist;

    private Audio63354$PlaylistManagerReceiver playlistReceiver;

    private Audio63354$AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * True when the playlist comes through the manager service. It decides between loading and
     * building in onCreate, whether onRestart reloads, and whether onStop saves. It is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Holds the list's saved scroll state from onRestoreInstanceState until onResume applies it
     * once.
     */
    private Parcelable listState;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when there is no
     * refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * and it survives recreation through the saved state.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not yet resolved; onCreate fills it once from ActionBarHelper.getThemeStyle.
     */
    int themeId = -1;

    /**
     * Created on first use by showToast and reused afterwards, so each new text replaces the one
     * on screen.
     */
    private Toast toast = null;

    /**
     * playTrack binds only while this is false. onStop clears it after unbinding.
     */
    boolean serviceBound = false;

    /**
     * Blocks a second bindService while a bind is pending. onStop clears it together with
     * serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Added to list positions to get playlist indexes. It is never assigned, so it stays 0 and
     * positions map one to one.
     */
    private int listOffset;

    SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Mirrors the last title passed to setTrackTitle. It is saved in onSaveInstanceState and
     * compared with the no-track string by the audio receiver.
     */
    String statusText;

    /**
     * This and the track info fields below are saved in onSaveInstanceState and restored in
     * onCreate, so the info dialog survives recreation.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog, captured only while the dialog is showing.
     */
    int trackInfoScrollY;

    private View trackInfoView;

    /**
     * The item whose details dialog 3 fetches. If it is non-null at save time, the recreated
     * onCreate passes a max age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;

    /**
     * The running info fetch. onDestroy cancels it and prepareTrackInfoDialog clears it.
     */
    MetadataTask trackInfoTask;

    /**
     * Only cancelled and cleared in onStop.
     */
    private CacheRefreshTask5 loadTask;

    MetadataTask pendingTask;

    /**
     * onCreate resets this to false, and restoreListView consumes it at most once.
     */
    boolean refreshPending;

    boolean pendingRestore = false;

    /**
     * onPrepareDialog posts fallback work on this handler after a failed or missing info fetch.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Driven by the receivers: it blinks while paused and stops on playing, preparing and stopped.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkIndicatorTask(this));

    /**
     * Posted on the seek bar one second after updateSeekBar finds the service playing.
     */
    Runnable seekBarUpdater = new PlaybackProgressTask(this);

    /**
     * Builds the now-playing line for an item. Example: title Song, artist A, empty album and year
     * 1999 give Song (A, 1999); a remote item then gets a space and its URI. Without a title, the
     * URI alone is used, or an empty string. The result always passes through the listening_to
     * format, so a null item still yields that text with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                // A part counts only when it is non-null and non-empty.
                boolean gotArtist = artist != null && artist.length() > 0 ? true : false;
                boolean gotAlbum = album != null && album.length() > 0 ? true : false;
                boolean gotYear = year != null && year.length() > 0 ? true : false;
                // Parentheses appear only if at least one part is present, with a comma before
                // each part after the first. Album B and year 1999 without an artist give Song (B,
                // 1999).
                if (gotArtist == true || gotAlbum == true || gotYear == true) {
                    title += " (";
                    if (gotArtist == true) {
                        title += artist;
                        if (gotAlbum == true) {
                            title += ", " + album;
                        }
                        if (gotYear == true) {
                            title += ", " + year;
                        }
                    }
                    else if (gotAlbum == true) {
                        title += album;
                        if (gotYear == true) {
                            title += ", " + year;
                        }
                    }
                    else if (gotYear == true) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items carry their URI even when a parenthesised part was added.
                if (audioItem.isRemote() == true) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.getUri();
                }
            } else {
                // No title: fall back to the URI, or to an empty string when the URI is null or
                // empty.
                String uri = audioItem.getUri();
                if (uri == null || uri.length() <= 0) {
                    title = "";
                } else {
                    title = audioItem.getUri();
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * and the item is not a live stream. For the ringtone type only, it also checks that the
     * device has a phone. Each failed check ends with a toast. On success it starts
     * SetRingtoneService with the item, the playlist folder and the type, and the result comes
     * back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position) == true) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused. The toast names the type through
                    // ringtoneTypeLabel, which throws for anything but the three RingtoneManager
                    // types that onContextItemSelected passes.
                    if (audioItem.getType().isLiveStream() == true) {
                        // Provide a verbose description of the type.
                        String type = ringtoneTypeLabel(ringtoneType);
                        CharSequence text = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone type needs one.
                        if ((hasPhone == true) || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Provide a verbose description of the type.
            String type = ringtoneTypeLabel(ringtoneType);
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a LOAD request to the manager service for the same file that savePlaylist and
     * expandPlaylist use. onCreate passes 86,400,000 ms (24 × 3600 × 1000) or 0, and onRestart
     * passes the former. The answer reaches the playlist receiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.action.LOAD",
                                   null, this, Audio63354_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63354_playlist.json");
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list. It creates the adapter on first use and otherwise
     * gives the existing adapter the new playlist, then restores the scroll position that
     * savePlaybackPosition stored. It is called from onCreate, from the failure path of
     * expandPlaylist, and from both playlist receiver paths, and does nothing when listView is
     * null.
     */
    void restoreListView(ListView listView) {
        if (listView != null) {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63354);
                setListAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Both values default to 0, so with nothing saved the list opens at its first row.
                int index = prefs.getInt("listIndex", 0);
                int offset = prefs.getInt("listTop", 0);
                ListView list = getListView();
                list.setSelectionFromTop(index, offset);
            }
            // refreshPending is consumed at most once. Track 0 starts if the service is stopped, or
            // if it is idle on a playlist this activity's playlist does not include.
            if (refreshPending == true && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playTrack = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isIdle() && !playTrack)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    void updateShuffleIcon(PlaylistMode shuffleMode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            // Any mode other than the two listed shows the shuffle-off drawable, the same as
            // SEQUENTIAL.
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * stores the mode in preferences, and shows text as a toast when it is non-empty.
     */
    private void setShuffleMode(PlaylistMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.setPlaylistMode(shuffleMode);
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.setPlaylistMode(shuffleMode);
                if (shuffleMode == PlaylistMode.SHUFFLE) {
                    // A service playlist that already has the order the activity's playlist just
                    // got is not shuffled again, which keeps the two orders in step. Otherwise it
                    // is shuffled on its own.
                    if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save preference.
        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
                Context.MODE_PRIVATE);
        // Same file and key that getShuffleMode reads; commit writes the value before returning.
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only a click on the indicator shows a toast.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            // Any mode other than the three listed shows the repeat-off drawable.
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Follows the same steps as setShuffleMode, except that the service gets the mode directly
     * rather than through its playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        // Save preference.
        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The first call creates the toast with empty text; later calls only change its text, so quick
     * repeated clicks update a single toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                CharSequence message = "";
                toast = Toast.makeText(this, message, duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the service is playing and holds
     * this playlist. Example: a service playing another screen's list gives false, so play stays
     * visible here. Both buttons are looked up lazily and kept.
     */
    void updatePlayButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tests for the cached file at the path the cache service gives. It returns false while that
     * service is unbound or when the URI is null or empty.
     */
    final boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Selects index in the activity's playlist, hands the playlist to the service, and starts the
     * play action with that index. trackTitleView is cleared so the next updateSeekBar takes the
     * title from the service. Without a binding, the same intent also binds the service; with one,
     * the seek bar is refreshed now.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the list adapter, so the adapter must already be set. A null item or
        // a null service ends the call after the index change.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the new playlist contains it.
     */
    final void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareSync();
                // When the service already holds this activity's playlist object, the index is
                // left alone and only the playback state is copied.
                if (!oldPlaylist.isSameInstance(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different list keeps it: neither setPlaylist nor
                        // refresh runs.
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if the new playlist's item at it is the service's
                    // current item. Otherwise the item is looked up in the new playlist, first as an
                    // item and then by URI. If nothing is found the index is -1.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 fails this check, so the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, which savePlaybackPosition
                // later stores.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Looked up lazily and kept; onStop does not clear this view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into the text used in toasts. Any other value throws
     * IllegalArgumentException with the type in the message.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String label = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            String message = "Invalid type: " + ringtoneType;
            throw new IllegalArgumentException(message);
        }
        return label;
    }

    private void setCurrentTimeTextInternal(String text) {
        setCurrentTimeText(text);
    }

    /**
     * statusText is set even when the view is missing, so the title still reaches
     * onSaveInstanceState and onCreate can show it again.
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
     * Builds a playlist without track resources, using this screen's fixed id and the current
     * modes, and makes it the manager's current playlist. It then starts an EXPAND request
     * carrying the four track resource arrays and the file name, with saving after expansion
     * switched on. The spinner shows until the playlist receiver gets PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio63354_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
            .setId("Audio63354/playlist_470092_499528_63354")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (playlist != null) {
            Audio63354_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63354_track_files);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63354_track_titles);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63354_track_descriptions);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63354_track_types);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                    "Audio63354_playlist.json");
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If no playlist can be built, the old one stays and the list is rebound to it.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreListView(getListView());
        }
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            final int phoneType = tm.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Reads REPEAT_MODE from preferences with OFF as the default. valueOf either returns a
     * constant or throws, so the fallback to the playlist, the service and then OFF runs only if
     * getSharedPreferences returns null. A stored name that is not a constant throws
     * IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.MelreTor.AghaniKhalijya.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.MelreTor.AghaniKhalijya.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                               PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and the top pixel of its view. Example: row 5 scrolled 12
     * pixels up saves 5 and -12, and restoreListView then calls setSelectionFromTop(5, -12). An
     * empty list saves offset 0. The playlist's playback state and current index are stored
     * alongside.
     */
    private void savePlaybackPosition() {
        int offset;
        ListView list = getListView();
        int index = list.getFirstVisiblePosition();
        View view = list.getChildAt(0);
        if (view == null) {
            offset = 0;
        } else {
            offset = view.getTop();
        }
        // Save the list position and the player state.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether it is playing, paused
     * or stopped. False while either is null. The receivers and updateSeekBar use it to tell this
     * screen's playback apart from another screen's.
     */
    final boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioPlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the share text in order: first the prepared service's now-playing text plus a remote
     * URI, then the playlist's current item, then the app title. Example: a service prepared on a
     * remote item titled Song gives the listening_to text for Song, a space and the URI. The
     * no-track text is never shared as a title.
     */
    private Intent createShareIntent() {
        String title = "";
        if (audioService != null && audioService.isPrepared() == true) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, trackName);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote() == true) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            title = buildNowPlayingText(currentItem);
        }
        // Falls back to the app title whenever nothing above produced text.
        if (title.length() == 0) {
            title = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * Before the menu exists, the request is only remembered in progressPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also drops a remembered request, so a later onCreateOptionsMenu shows no spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. The bar is enabled only while
     * the service holds this playlist. When the service is prepared, the maximum is the duration,
     * progress and time come from the position, and an update is posted one second later if it is
     * playing. A position or duration of -1 shows 0:00. A new change listener is set on each call.
     */
    final void updateSeekBar() {
        int playbackPosition;
        int trackPosition;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the service is not playing this playlist, disable the seek bar.
            if (audioService != null && isPlaylistPlaying() == true) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // Only when onStop or playTrack has cleared the cached title view is the title
                    // taken from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        playbackPosition = trackPosition;
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(seekBarUpdater, 1000); // Seekbar update in every 1 seconds
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over through the
     * manager's static current playlist, which is set first.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.action.SAVE",
                null, this, Audio63354_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63354_playlist.json");
        Audio63354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker hears of the back press before the default handling finishes the
        // activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the player controls and both mode indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist, the service is asked for track 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", index);
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service whatever playlist it holds, unlike previous and
                // next.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service changes the track. Otherwise
                // only the local playlist's pointer moves and the rows are redrawn.
                // isPlaylistPlaying being true also means audioService is non-null.
                if (isPlaylistPlaying() == true) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying() == true) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                PlaylistMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(PlaylistMode.SHUFFLE, text);
                }
                else {
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(PlaylistMode.SEQUENTIAL, text);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Each click steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                case OFF:
                    String text = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, text);
                    break;
                case ONE_TRACK:
                    text = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, text);
                    break;
                case ALL_TRACKS:
                    text = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, text);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The menu item id is the list position and the group id is the action, as onCreateContextMenu
     * adds them; listOffset turns the position into a playlist index. Every listed group counts as
     * handled even when its flag is off. An unknown group goes straight to the superclass, and an
     * id of -1 ends up there as well.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            position += listOffset;
            final int groupId = item.getGroupId();
            switch (groupId) {
            case 1: // Ringtone
                if (ringtoneEnabled == true) {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled == true) {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled == true) {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4: // Share
                if (shareEnabled == true) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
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
            // Both branches store the item and open progress dialog 3; onPrepareDialog then starts
            // the fetch for that item.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.getType().isLiveStream() == true) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        } else {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly. Otherwise the same request goes out as
                        // a DOWNLOAD intent with the URI and the autoplay flag, which is true here
                        // and false for group 12.
                        if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case 14: // Play
                playTrack(position);
                break;
            case 15: // Play offline
                playTrack(position);
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistPlaying = playlist.isSamePlaylist(servicePlaylist);
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; other rows do nothing.
                    boolean currentTrack = playlistPlaying && playlist.isCurrentIndex(position);
                    if (currentTrack == true) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                    boolean currentTrack = isPlaying && playlist.isCurrentIndex(position);
                    if (currentTrack == true) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 18: // Reset position
                if (audioService != null && playlist != null) {
                    // Reset the item's saved position.
                    boolean itemChanged = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistPlaying = playlist.isSamePlaylist(servicePlaylist);
                    boolean currentTrack = playlistPlaying && playlist.isCurrentIndex(position);
                    // For the current track the service also seeks to 0. In both branches, the
                    // cache's progress for the URI is set to 0 when the cache service is bound,
                    // and rows are redrawn only if something changed.
                    if (currentTrack == true) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        itemChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            itemChanged = true;
                        }
                    }
                    if (itemChanged == true) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete sends a DELETE intent when the cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }
        if (handled == false) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons and indicators to onClick, applies the theme
     * and background, and restores saved fields before obtaining the playlist. If the manager is
     * idle, an expandable playlist is loaded through it, and any other playlist is built from
     * resources and shown at once. If the manager is busy, only the refresh flags are set on a
     * fresh start, and the spinner is shown while expanding. Results reach the playlist receiver
     * that onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        View controls;
        if (stub != null) {
            // Inflate the layout and include it in the parent UI where it is needed.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView)controls.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    // If the color string cannot be parsed, the title keeps its layout color.
                    try {
                        trackTitleView.setTextColor(ColorParser.parse("#dedede"));
                    }
                    catch (IllegalArgumentException ex) {
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton!=null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleView = (View)findViewById(R.id.indicator_shuffle_box);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        View repeatView = (View)findViewById(R.id.indicator_repeat_box);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeStyle(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String styleName = "classic";
            boolean styleId = themeResolver.shouldUseHomeAsUp(this, styleName);
            boolean homeUp = false;
            ActionBarHelper.setupActionBar(actionBar, homeUp, styleId);
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio63354_background_image);
        }
        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            // Alpha 127 out of 255 gives a half-transparent dark grey over the background image.
            int frosting = Color.argb(127, 51, 51, 51);
            view.setBackgroundColor(frosting);
        }
        boolean needTrackInfo = false;
        // Restore the previous activity' instance variables.
        if (savedInstanceState != null) {
            // Remember if we were getting track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item saved mid-fetch means the info dialog was still being prepared.
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the current title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        if (Audio63354_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Check whether the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63354_track_types, R.array.Audio63354_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // The 24-hour limit of 86,400,000 ms is used only when no track info is shown or
                // pending; otherwise a max age of 0 is passed.
                boolean reload = !showingTrackInfo && !needTrackInfo;
                long maxLoadAge;
                if (reload == true) {
                    maxLoadAge = 24 * 3600 * 1000;
                }
                else {
                    maxLoadAge = 0;
                }
                loadPlaylist(maxLoadAge);
            } else {
                // Create a new playlist from the resources provided.
                playlist = new PlaylistBuilder(this)
                    .setId("Audio63354/playlist_470092_499528_63354")
                    .setTrackResources(this,
                                  R.array.Audio63354_track_files,
                                  R.array.Audio63354_track_titles,
                                  R.array.Audio63354_track_descriptions,
                                  R.array.Audio63354_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                // The built playlist is shown at once; no manager broadcast follows on this path.
                restoreListView(listView);
            }
        }
        else {
            // On recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63354_track_types, R.array.Audio63354_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expand is running, the spinner is shown now, or remembered until the menu
            // exists.
            if (Audio63354_PlaylistManager.isExpanding(this) == true) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        LifecycleTracker.track(this);

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Item ids are raw adapter positions, and onContextItemSelected adds listOffset once, so the
     * offset must not be added to them here. Nothing is added for an invalid index. The ringtone
     * entry also requires a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = adapterMenuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled == true && hasPhoneService() == true) {
                menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                // A remote file is offered for download until it is cached, then for removal from
                // the cache (groups 12 and 19); any track can be rewound (group 18).
                if (audioItem.isDownloadable()) {
                    if (isCached(audioItem.getUri())) {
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
     * Dialog 2's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its fields. Dialog 3 is an indeterminate progress dialog shown while the info fetch
     * runs; cancelling it runs CancelTrackLoad. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 0:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            int resId = R.layout.audio_track_info;
            ViewGroup viewGroup = null;
            trackInfoView = factory.inflate(resId, viewGroup);
            dialog = new AlertDialog.Builder(Audio63354.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DismissOnClick(this))
                .setOnCancelListener(new DismissOnCancel(this))
                .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(Audio63354.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelTrackLoad(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share intent is built once, when the menu is created, from the state at that moment. The
     * default menu is inflated second. Its refresh item is kept only when needRefreshAction is
     * set, and a remembered spinner is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled == true) {
            MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    final String shareHistoryFileName = "share_history.xml";
                    shareActionProvider.setShareHistoryFileName(shareHistoryFileName);
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info fetch, allowing interruption, and drops the background image's
     * drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Negative indexes are skipped; with listOffset at 0, the position is used as is.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Shuffle items set handled to false after the change, so the item then also goes to
     * ActionBarHelper and the superclass. Repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                // Stop the service.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.refresh:
            // The scroll position is saved first so that restoreListView can return to it once the
            // expanded list arrives.
            savePlaybackPosition();
            expandPlaylist();
            break;
        case R.id.share:
            // Create a share intent and activity.
            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService audioService = this.audioService;
            }
            // This entry ends with the no-current-track toast in every case.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }

        if (handled == false) {
            if (ActionBarHelper.handleOptionsItem(this, item) == true) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Saves the list position on every pause so that restoreListView can restore it later.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 shows the fetched fields; dialog 3 starts the fetch.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title falls back to the no-title text. For each other field, the
                    // heading, line and text are shown only when the field is non-empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so ScrollToPosition runs after onPrepareDialog returns, once
                            // the description text is in place.
                            scrollView.post(new ScrollToPosition(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) { // Track info
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried remotely by URI. Other items are read either as an
                // asset through the playlist folder or as a file path, and each path reports to
                // PlaylistLoadedCallback.
                if (audioItem.getType().isLiveStream() == true) {
                    trackInfoItem = audioItem;
                    StreamMetadataListener2 listener = new StreamMetadataListener2(this, audioItem);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(audioItem.getUri());
                } else {
                    trackInfoItem = audioItem;
                    PlaylistLoadedCallback callback = new PlaylistLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.getUri();
                            // Without a playlist there is no folder. A null or empty folder leaves the
                            // URI as is; folder "music" with "a.mp3" opens "music/a.mp3".
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(uri);
                            assetTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A missing asset clears the task and the item, so nothing is
                            // refetched after recreation, and TrackLoadTask is posted instead.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackLoadTask(this, audioItem));
                            }
                        }
                    } else {
                        FileLoadTask fileTask = new FileLoadTask(callback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(audioItem.getUri());
                    }
                }
            } else {
                // Without an item, the error is posted to the handler rather than shown inline.
                if (handler != null) {
                    handler.post(new ShowTrackInfoError(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat entries that match the stored preferences each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedId;
                PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = (MenuItem)shuffleMenu.findItem(checkedId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem modeItem = (MenuItem)repeatMenu.findItem(checkedId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists reload. An EXPANDED status triggers a new expand, SAVED triggers a
     * load limited to 24 hours, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload this activity's playlist.
        if (playlistExpandable == true) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio63354_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 3600 * 1000; // 24 hours in milliseconds
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept for onResume, which applies it to the list once.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            ListView listView = getListView();
            // Cleared after use so that later resumes keep the current scroll.
            listView.onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is captured only
     * while that dialog is showing, and the list state goes into listState as well as the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service only when it is neither bound nor already requested, binds the
     * cache service unless cacheFlag is set, registers each receiver whose field is null, and then
     * refreshes the seek bar. Until the player connection sets audioService, updateSeekBar leaves
     * the bar disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheFlag)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            String action;
            IntentFilter filter = new IntentFilter();
            action = "com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63354$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            String action;
            IntentFilter filter = new IntentFilter();
            action = "com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63354$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            String action;
            IntentFilter filter = new IntentFilter();
            action = "com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.PLAYLIST_LOADED";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.MelreTor.AghaniKhalijya.Audio63354.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio63354$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            // Rows are drawn again when the cache loads, gets or loses a track.
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Constructed without arguments, so its activity field is set here, before
            // registration.
            cacheServiceReceiver = new Audio63354$AudioCacheServiceReceiver();
            cacheServiceReceiver.activity = this;
            registerReceiver(cacheServiceReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves the playlist when it comes through the manager and the manager is neither saving nor
     * expanding. Then it cancels loadTask, unbinds both services, unregisters all four receivers,
     * drops cached views and hides the spinner. Dropping trackTitleView and seekBar makes later
     * calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable == true) {
            if (Audio63354_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound == true) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheFlag) {
            unbindService(cacheServiceConnection);
            cacheFlag = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService audioService = this.audioService;
    }


    /* Package-private statics for the helpers of this screen */

    /**
     * Read where the helpers refresh the player state; it only tells whether the defaults are on.
     */
    static boolean refreshStatus() {
        return defaultEnabled;
    }

    /**
     * A paused service makes the elapsed time blink.
     */
    static void resumePlayback(Audio63354 activity) {
        if (activity.progressTicker != null) {
            // Same effect as the Paused state in the audio receiver.
            activity.progressTicker.startBlinking();
        }
    }

    /**
     * The pending refresh starts the first track.
     */
    static void syncPlaylist(Audio63354 activity) {
        // playTrack also binds the player service when it is not bound yet, and it needs the list
        // adapter to be set.
        activity.playTrack(0);
    }

    /**
     * Clears the pending refresh once it has been applied.
     */
    static void refreshAfterSync(Audio63354 activity) {
        // Leaves the flag as restoreListView leaves it after using it.
        activity.refreshPending = false;
    }

    /**
     * Shows the current shuffle and repeat modes.
     */
    static void onStartupComplete(Audio63354 activity) {
        // Both modes are read from preferences, so the icons show the stored choice.
        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    /**
     * Forgets the cache service once it is gone.
     */
    static void onCacheDisconnected(Audio63354 activity) {
        // From now on isCached returns false, and downloads and deletes go out as intents.
        activity.audioCacheService = null;
    }

    /**
     * The item whose info was fetched is done with, so a rotation fetches nothing again.
     */
    static void resetTrackInfoFields(Audio63354 activity) {
        // With no item, onSaveInstanceState stores no GettingTrackInfo, so a recreated activity
        // does not treat a fetch as pending.
        activity.trackInfoItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    static void populateTrackInfoViews(Audio63354 activity) {
        // onSaveInstanceState overwrites this offset only while the dialog is showing.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info task is over.
     */
    static void prepareTrackInfoDialog(Audio63354 activity) {
        // onDestroy then finds nothing to cancel.
        activity.trackInfoTask = null;
    }
}
