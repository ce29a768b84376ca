/*
 * Runs a list screen for one fixed playlist of tracks defined by resource arrays, with transport
 * buttons, a seek bar, shuffle and repeat indicators and a per-track context menu for ringtones,
 * sharing, downloads, rewinding and track info. onStart binds to the audio and cache services and
 * registers four broadcast receivers, and onStop undoes each of them; the receivers and helper
 * classes call back into the package-private members to update views. An expandable playlist is
 * loaded or expanded asynchronously by Audio63369_PlaylistManager and installed when its broadcast
 * arrives, while a plain one is built at once in onCreate. Shuffle and repeat modes are kept in a
 * named preferences file and copied to both the screen's playlist and the service's.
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
 * The activity is itself the click listener for the transport buttons and the shuffle and repeat
 * boxes wired up in onCreate.
 */
public class Audio63369 extends SherlockListActivity
implements View.OnClickListener
{
    final static private String CLASSIC_THEME_NAME = "classic";
    /**
     * Shared by all instances; used only in onCreate to decide whether the action bar shows
     * home-as-up.
     */
    private static HomeUpChecker themeProvider = new HomeUpChecker();
    /**
     * Id given to each playlist built here, in onCreate and in expandPlaylist, so both paths yield
     * playlists with the same id.
     */
    final static private String PLAYLIST_NAME = "Audio63369/playlist_470092_499528_63369";
    /**
     * The one file name passed to the manager for load, expand and save, so all three work on the
     * same stored copy.
     */
    final static private String PLAYLIST_JSON_FILENAME = "Audio63369_playlist.json";

    /**
     * Only read, through resetProgressState.
     */
    private static boolean sAutoResume = true;

    // Dialog IDs
    private static final int ABOUT_DIALOG_ID = 0;
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Bundle key written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_ATTR = "ShowingTrackInfo";

    /**
     * -1 means not resolved yet; onCreate resolves it once, and it then picks the action bar theme
     * and the app title.
     */
    int themeId = -1;

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * onStop unbinds the player only while this is true, and then clears both flags.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as a bind is asked for, so onStart and playTrack do not bind a second time
     * before the connection reports back.
     */
    private boolean bindRequested = false;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null.
     */
    private Audio63369$AudioServiceReceiver audioServiceReceiver;
    private Audio63369$SetRingtoneReceiver ringtoneReceiver;
    private Audio63369$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio63369$AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Saved across recreation. It decides in onCreate between loading the stored playlist and
     * building one from resources, and it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateListAdapter with a connected service may start track 0 and then
     * clears it, so the sync happens at most once per setting.
     */
    boolean needsPlaylistSync;
    /**
     * onStart binds the cache service while this is false, and onStop unbinds only while it is
     * true.
     */
    boolean serviceActive;
    /**
     * The screen's own playlist; it is null until loading or building finishes and is replaced by
     * each loaded or expanded broadcast, so nearly every use checks it.
     */
    Playlist playlist;
    /**
     * Null until the player connection provides it, and set back to null in onDestroy.
     */
    AudioService audioService;
    MetadataTask pendingTask;

    /**
     * Each feature flag starts true and gates its context menu entry when the menu is built and
     * again when the entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the menu.
     */
    private boolean shareMenuEnabled = true;

    @SuppressWarnings("unused")
    private boolean retainingConfiguration;
    /**
     * Added to each list row position to get the playlist index in onCreateContextMenu,
     * onContextItemSelected and onListItemClick.
     */
    private int playlistOffset;
    /**
     * Scroll state of the list: written in onSaveInstanceState, read in onRestoreInstanceState,
     * then applied once and cleared in onResume.
     */
    private Parcelable listState;
    /**
     * True while the track info dialog is up; with the fields below it is saved in the bundle so
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The info fields shown in the track info dialog; an empty or null one hides its heading, line
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its fields and scroll position.
     */
    View trackInfoView;
    /**
     * Saved scroll offset of the dialog's text, put back by the runnable posted from
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is saved in the bundle, and a non-null one makes
     * onCreate load the playlist with no age allowance.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled in onDestroy and cleared through hideRefreshProgress.
     */
    MetadataTask trackInfoTask;
    boolean trackInfoPending = false;

    /**
     * Null unless the cache service is connected; the download and delete actions fall back to
     * intents while it is null, and isCached reports false.
     */
    AudioCacheService audioCacheService;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateUpdateTask backgroundTask;

    /**
     * Made on the activity's thread, so runnables posted to it run there, after the current
     * callback ends.
     */
    final private Handler handler = new Handler();

    /**
     * The refresh item from the options menu; it is null when the menu has not been built or has
     * no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that expanding is under way but the refresh item did not exist yet, so
     * onCreateOptionsMenu shows the progress once it does.
     */
    private boolean refreshInProgress;
    /**
     * Whether the menu keeps a refresh item; true only for expandable playlists.
     */
    private boolean refreshPending;
    /**
     * A single toast reused by showToast, so quick mode toggles replace the text instead of
     * queuing one toast each.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no-track string by the receiver.
     */
    String statusText;
    private TextView trackTitleView;
    /**
     * Cached seek bar; onStop clears it and updateSeekBar looks it up again on each call.
     */
    SeekBar seekBar;
    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotalView;
    TextView timeCurrentView;

    /**
     * Passed to bindService and unbindService for the audio service.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection7(this);
    /**
     * Passed to bindService and unbindService for the cache service.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection7(this);

    // Progress ticker
    ProgressTicker progressUpdater = new ProgressTicker(new VisibilityBlinkerB(this));

    /**
     * Posted on the seek bar one second later by updateSeekBar while the service plays.
     */
    Runnable seekUpdater = new ProgressUpdaterB(this);

    /**
     * Builds the share text for an item as the title followed by the non-empty artist, album and
     * year in parentheses, then the URI for remote items. Example: title "Song", artist "Artist",
     * no album, year "1990", local file gives "Song (Artist, 1990)". With no title only the URI is
     * used, with none of the extras. A null item or empty title and URI gives an empty text. The
     * result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem current)
    {
        String nowPlaying = "";
        if (current != null) {
            nowPlaying = current.getTitle();
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = current.getUri();
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = "";
                } else {
                    nowPlaying = current.getUri();
                }
            } else {
                String artist = current.getArtist();
                String album = current.getAlbum();
                String date = current.getYear();

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;

                // The parentheses are added only when at least one of the three parts is present,
                // and parts are joined with a comma and a space.
                if (haveArtist || haveAlbum || haveDate) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveDate) {
                            nowPlaying += ", " + date;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveDate) {
                            nowPlaying += ", " + date;
                        }
                    } else if (haveDate) {
                        nowPlaying += date;
                    }
                    nowPlaying += ")";
                }
                // Remote items also carry their URI after a space, or alone when nothing came
                // before it.
                if (current.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += current.getUri();
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and a phone for the ringtone type. The first failing check shows a
     * long toast and stops. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String error = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service works asynchronously; its outcome comes back as the
                        // broadcasts that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for types other than the three RingtoneManager constants,
            // which are the only ones the context menu passes.
            String typeName = getRingtoneTypeName(type);
            String error = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read the stored playlist if it is no older than maxAge
     * milliseconds; the answer comes later as a loaded or not-loaded broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.action.LOAD",
                null, this, Audio63369_PlaylistManager.class);
        loadIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON_FILENAME);
        loadIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the list adapter on first use and otherwise swaps the playlist into the existing
     * one, so list views are not rebuilt. It then restores the row position saved by
     * saveListPosition and, when a sync is pending and the service is connected, may start the
     * first track. A null list does nothing at all.
     */
    void updateListAdapter(ListView list)
    {
        if (list != null) {
            if (getListAdapter() == null) {
                // The first call creates the adapter; later calls go through the else branch.
                setListAdapter (new PlaylistAdapter (this, playlist,
                        R.layout.audio_list_row_audio63369));
            } else {
                // The adapter is assumed to be the PlaylistAdapter created above; another adapter
                // type would make this cast throw.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Written by saveListPosition; with nothing saved the list goes to row 0 with no
                // offset.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (needsPlaylistSync && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||: track 0 starts when the service is idle, or when it is
                // prepared on a different playlist.
                if (audioService.isIdle()
                        || audioService.isPrepared() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
                // Cleared whether or not a track was started, so the sync is tried only once.
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * A missing indicator view is skipped; any mode other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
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
     * Applies a shuffle mode to both the screen's playlist and the service's copy, persists it and
     * optionally shows a toast. The screen's playlist is reshuffled whenever shuffle is chosen.
     * The service's playlist is reshuffled only when there is no screen playlist or hasSameOrder
     * says the orders differ. The menu paths pass a null text, so only the shuffle box toggles
     * show a toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Same preferences file that getPlaylistMode and getRepeatMode read, so the choice
        // outlives the activity.
        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the value before returning, so it is stored by the time any later
                // read happens.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A missing indicator view is skipped; an unknown mode shows the off icon.
     */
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
     * Unlike shuffle, the repeat mode is handed to the service directly and copied to the screen's
     * playlist, then persisted and shown. A null or empty text skips the toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Makes the toast lazily with empty text, then sets the text and shows it; a null or empty
     * value shows nothing.
     */
    private void showToast(String value) {
        if (value != null && value.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(value);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause when both views exist: pause only when isPlaying is true
     * and the service's playlist is this screen's. Example: the service plays another playlist, so
     * isPlaying is true but the play button stays visible. Buttons are looked up lazily because
     * this can run before onCreate has found them.
     */
    void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingThisPlaylist = false;

        if (isPlaying) {
            isPlayingThisPlaylist = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache gives for it; this touches the disk on every call.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Selects the track in the screen's playlist, then reads the item from the list adapter at the
     * same position, so the adapter must already be set. With a connected service it hands the
     * playlist over, turns autoplay off and sends the play action with the index. The same intent
     * binds the service if it is not bound yet; otherwise the seek bar is refreshed. Without a
     * service only the selection changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass()
                );
                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the track the
     * service is on selected where the playlists match.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // When the service already holds the screen's current playlist object, no index
                // matching is needed and only the playback state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different playlist in the service is left alone: nothing is handed over
                    // and the service keeps playing its own.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when the new playlist's item at it
                    // is the item the service is playing. Otherwise the item is looked up in the new
                    // playlist, first by item, then by URI.
                    if (!newPlaylist.isValidIndex(currentTrack)
                            || !AudioItem.isSameItem(newPlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service is at index 3 on item X, but the new playlist
                            // has X at 5; indexOf gives 5 and that index is selected. -1 means not
                            // found, which leads to the URI lookup.
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Look up the index by the file name
                                currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // When no match was found, the new playlist's index stays as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Apply the old playlist state to the new playlist
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Finds the total-time view lazily and skips the update when the layout has none.
     */
    private void setTotalTimeText(String value)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result = "";

        switch (type) {
        case(RingtoneManager.TYPE_RINGTONE):
            result = getString(R.string.ringtone);
            break;
        case(RingtoneManager.TYPE_NOTIFICATION):
            result = getString(R.string.notification_sound);
            break;
        case(RingtoneManager.TYPE_ALARM):
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Finds the elapsed-time view lazily and skips the update when the layout has none.
     */
    void setCurrentTimeText(String value)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * statusText is updated before the view check, so the title survives in the bundle even when
     * no view exists.
     */
    final void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Builds an empty playlist with this screen's id and current modes, hands it to the manager
     * through its static setter and asks it to expand the four resource arrays and save the
     * result. The answer comes back as an expanded or error broadcast, whose handler hides the
     * progress shown here. If the builder gives null, a toast is shown and the list is refreshed
     * with the current playlist instead.
     */
    final void expandPlaylist()
    {
        boolean canceled = true;

        Intent expandIntent = new Intent("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio63369_PlaylistManager.class);

        Playlist playlist = new PlaylistBuilder(this)
        .setId(PLAYLIST_NAME)
        .setExpandMode(ExpandMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setOwner(getClass().getName())
        .build();

        if (playlist != null) {
            // The intent carries only resource ids; the playlist object itself travels through the
            // manager's static field.
            Audio63369_PlaylistManager.setPlaylist(playlist);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63369_track_files);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63369_track_titles);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63369_track_descriptions);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63369_track_types);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                    PLAYLIST_JSON_FILENAME);
            expandIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(expandIntent);
            showExpandingProgress();
            canceled = false;
        }

        // Only reached when the builder returned null, since canceled is cleared on the success
        // path.
        if (canceled) {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The stored REPEAT_MODE name wins, OFF when none is stored; a stored name that is no
     * RepeatMode makes valueOf throw. The playlist, service and OFF fallbacks run only when prefs
     * is null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            result = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = PlaylistMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Records the first visible row and its top pixel offset, plus the playback state and current
     * index when there is a playlist, in the activity's own preferences, which updateListAdapter
     * reads back. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        View v;

        // Save the current list position
        int index = getListView().getFirstVisiblePosition();
        v = getListView().getChildAt(0);
        // An empty list has no child, so the offset is stored as 0.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False when either the service or the screen's playlist is missing; otherwise isSamePlaylist
     * decides.
     */
    final boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            result =  playlist.isSamePlaylist(audioPlaylist);
        }

        return result;
    }

    /**
     * A missing telephony service counts as phone-capable; otherwise any phone type other than
     * none does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Picks the share text in order: the prepared service's now-playing text, unless it is the
     * no-track message, followed by a remote item's URI; else the screen's current item; else the
     * app title. The result is a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.isRemote()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += current.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Reached when every source above gave an empty text.
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * With a refresh item, its action view becomes an indeterminate spinner; without one, the flag
     * is set so onCreateOptionsMenu starts the spinner when the item appears.
     */
    private void showExpandingProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always clears the deferred flag, so a later menu
     * build does not bring it back.
     */
    final void hideExpandingProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * screen's playlist. For a prepared track it sets the maximum, the position and both time
     * texts, treating -1 as unknown and showing 0:00, and schedules the next tick while playing.
     * It also attaches a fresh seek listener and syncs the play/pause buttons.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only after the cached title view was cleared, by
                    // playTrack or onStop, or never looked up.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // seekUpdater runs a second later and is expected to keep the bar moving.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    // A track that is not prepared yet keeps the bar at zero.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new AudioSeekListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the screen's playlist to the manager through its static setter and asks for a save to
     * the shared file; the answer is the saved broadcast, which the receiver ignores.
     */
    final void savePlaylist()
    {
        Intent saveIntent = new Intent ("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.action.SAVE",
                null, this, Audio63369_PlaylistManager.class);
        saveIntent.putExtra ("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON_FILENAME);
        Audio63369_PlaylistManager.setPlaylist(playlist);
        startService (saveIntent);
    }

    @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
        public void onBackPressed() {
            ActivityTracker.onBackPressed(this);
            super.onBackPressed();
        }

    /**
     * Handles the transport buttons and the two indicator boxes. Play hands the playlist to the
     * service and starts the current index, or 0 without a playlist. Pause and stop send only the
     * action. Previous and next go to the service when it plays this playlist; otherwise they only
     * move the screen's selection and redraw rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is false without a service, so audioService is non-null
                // inside this branch.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                else if (playlist != null) {
                    // Moves the selection as a manual step; nothing plays until the user starts a
                    // track.
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Reads the stored mode, so the toggle works even before a playlist exists.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();

                // Each tap advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                // naming the new mode.
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id holds the raw list row and the group id selects the action. Groups 1–4, 6, 12,
     * 18 and 19 come from onCreateContextMenu. Unknown groups go to super. An id of -1 is never treated as a
     * row.
     */
    @Override
        public boolean onContextItemSelected(android.view.MenuItem item) {
            int position = item.getItemId();
            boolean result = false;

            if (position != -1) {
                // The menu item ids hold list rows, as onCreateContextMenu adds them, and become
                // playlist indexes here.
                position += playlistOffset;
                switch (item.getGroupId()) {
                case 1:
                    // The feature flags are checked again, so turning one off also blocks an
                    // already-open menu.
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Shares the chosen item rather than the playing one; an empty text falls back
                    // to the app title as createShareIntent does.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);

                            if (selected != null) {
                                String shareText = buildNowPlayingText(selected);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActionBarHelper.getAppTitle(this, themeId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only stores the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch for pendingTrackInfoItem.
                case 6:
                {
                    if (playlist != null) {
                        AudioItem pendingTrackInfoItem =
                            playlist.getItem(position);
                        if (pendingTrackInfoItem != null) {
                            pendingTrackInfoItem.getType().isLiveStream();
                            this.pendingTrackInfoItem = pendingTrackInfoItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                }
                break;
                // Only downloadable items that are not live streams are downloaded, and nothing
                // happens for the rest. With the cache service bound it is called directly,
                // otherwise the same request goes out as a DOWNLOAD intent.
                case 11:
                {
                    // download and play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable()) {
                            if (!selected.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    // The third argument matches the AUTOPLAY extra of the intent
                                    // branch: true here, false for the download-only case.
                                    audioCacheService.download(
                                            selected.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selected.getUri());
                                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                // Same as the case above, but the download does not start playback.
                case 12:
                {
                    // download only
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable()) {
                            if (!selected.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            selected.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selected.getUri());
                                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                {
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.getUri());
                        }
                    }
                }
                break;
                case 14:
                {
                    playTrack(position);
                    result = true;
                }
                break;
                case 15:
                    playTrack(position);
                    break;
                // Acts only when the chosen row is the current track of the playlist the service
                // holds; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist =
                            audioService.getPlaylist();

                        if ((playlist.isSamePlaylist(servicePlaylist)) &&
                                playlist.isCurrentIndex(position)) {
                            // Pause the current track
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist =
                            audioService.getPlaylist();

                        if ((playlist.isSamePlaylist(servicePlaylist)) &&
                                playlist.isCurrentIndex(position)) {
                            // Stop the current track
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the service's current track this seeks to the start and resets the cached
                // progress. On any other row it resets only the cached progress, and only while
                // the cache service is bound. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshView = false;
                        Playlist servicePlaylist =
                            audioService.getPlaylist();

                        if ((playlist.isSamePlaylist(servicePlaylist)) &&
                                playlist.isCurrentIndex(position)) {
                            // Stop current song and rewind it to the beginning
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setProgress(uri, 0);
                            }
                            refreshView = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                            refreshView = true;
                        }

                        if (refreshView) {
                            BaseAdapter adapter =
                                (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached copy, directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.getUri());
                            } else {
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selected.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass's answer at once, skipping the result =
                // true below.
                default:
                    return super.onContextItemSelected(item);
                }
                result = true;
            } else {
                result = super.onContextItemSelected(item);
            }
            return result;
        }

    @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The layout must contain the list view that this list activity requires, plus the
            // stub and ids looked up below.
            setContentView(R.layout.audio_list);

            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                // NO_ID keeps the id set in the controls layout on the inflated view, so the
                // lookups by id below still find the views.
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(android.view.View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    // Inflating failed, so hide the stub
                    stub.setVisibility(View.GONE);
                } else {
                    TextView nowPlaying = (TextView) inflated.findViewById(R.id.track_title);
                    if (nowPlaying != null) {
                        try {
                            int color = ColorParser.parse("#dedede");
                            nowPlaying.setTextColor(color);
                        } catch (IllegalArgumentException e) {
                            // Intentionally do nothing; use the default color
                        }
                    }
                }
            }

            // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
            // later.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
                playButton.setOnClickListener(this);
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
                pauseButton.setOnClickListener(this);

            ImageButton button = (ImageButton) findViewById(R.id.prev);
            if (button != null)
                button.setOnClickListener(this);
            button = (ImageButton) findViewById(R.id.next);
            if (button != null)
                button.setOnClickListener(this);

            View box = findViewById(R.id.indicator_shuffle_box);
            if (box != null) {
                ((View) box).setOnClickListener(this);
            }

            box = findViewById(R.id.indicator_repeat_box);
            if (box != null) {
                ((View) box).setOnClickListener(this);
            }

            // The theme id is resolved only once per instance.
            if (themeId == -1) {
                themeId = ActionBarHelper.getThemeStyle((Context) this);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                boolean useHomeAsUp = themeProvider.shouldUseHomeAsUp(this, CLASSIC_THEME_NAME);

                ActionBarHelper.setupActionBar(actionBar, false, useHomeAsUp);
                ActionBarHelper.applyTheme(this, actionBar, themeId);
            }

            ListView list = getListView();

            // Long presses on rows now open the menu built in onCreateContextMenu.
            registerForContextMenu(list);

            backgroundImage = (ImageView) findViewById(R.id.background_image);
            if (backgroundImage != null) {
                ImageLoader.load(backgroundImage, getResources(), R.drawable.audio63369_background_image);
            }
            View frosting = findViewById(R.id.background_frosting);
            if (frosting != null) {
                frosting.setBackgroundColor(0x7F333333);
            }

            boolean mustGetTrackInfo = false;

            // Restores the track info fields and refresh flags saved in onSaveInstanceState; the
            // keys must match those used there.
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_ATTR);
                pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                mustGetTrackInfo = pendingTrackInfoItem != null;
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    // Restores the title view from the saved text at once, before any service
                    // broadcast arrives.
                    setTrackTitle(statusText);
                }
                refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            needsPlaylistSync = false;

            // When the manager is idle, an expandable playlist is loaded asynchronously and the
            // refresh item is enabled. Otherwise the playlist is built at once from the four
            // resource arrays and shown.
            if (!Audio63369_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63369_track_types,
                        R.array.Audio63369_track_files);
                if (playlistExpandable) {
                    refreshPending = true;

                    // Reload right away when track info has to be restored,
                    // otherwise accept a saved playlist up to a day old
                    long maxAge = showingTrackInfo || mustGetTrackInfo ? 0 :
                        86400000L;
                    loadPlaylist(maxAge);
                } else {
                    playlist = new PlaylistBuilder(this)
                    .setId(PLAYLIST_NAME)
                    .setTrackResources(this,
                            R.array.Audio63369_track_files,
                            R.array.Audio63369_track_titles,
                            R.array.Audio63369_track_descriptions,
                            R.array.Audio63369_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                    updateListAdapter(list);
                }
            } else {
                // The manager is already loading or expanding, so no second job is started; its
                // result broadcast reaches the receiver that onStart registers.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio63369_track_types,
                            R.array.Audio63369_track_files);

                    // On recreation refreshPending keeps the value restored from the bundle.
                    refreshPending = playlistExpandable;
                }
                if (Audio63369_PlaylistManager.isExpanding(this)) {
                    showExpandingProgress();
                }
            }

            // The volume keys then control the music stream while this screen is in front.
            setVolumeControlStream (AudioManager.STREAM_MUSIC);

            ActivityTracker.onCreate(this);
            LifecycleTracker.track(this);

            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                displayRotation = display.getRotation();
            }
        }

    @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo)
        {
            super.onCreateContextMenu(menu, v, menuInfo);

            // Rows of the list view supply AdapterContextMenuInfo, so this cast holds for menus
            // opened on the list.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The playlist index is used for the lookup, while each entry stores the raw row,
            // converted back in onContextItemSelected.
            int position = info.position + playlistOffset;

            // An invalid index adds nothing beyond what the superclass adds.
            if (playlist != null && playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is hidden on devices without a phone; setAsRingtone checks
                // this again.
                if (ringtoneEnabled && (isPhoneCapable())) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
                if (item != null) {
                    // A remote file is offered for download until it is cached, then for removal
                    // from the cache (groups 12 and 19); any track can be rewound (group 18).
                    if (item.isDownloadable()) {
                        if (isCached(item.getUri())) {
                            menu.add(19, info.position, 0, R.string.audio_context_menu_delete_cached);
                        } else {
                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Rewind is offered for every item; onContextItemSelected decides whether it
                    // seeks the service or only resets cached progress.
                    menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                }
            }
        }

    /**
     * Dialogs are created once per id and filled in onPrepareDialog before each showing. The track
     * info view is kept in a field so later code can fill and read it, and the progress dialog's
     * cancel listener handles abandoning the fetch.
     */
    @Override
        protected Dialog onCreateDialog(int id)
        {
            Dialog dialog = null;

            switch (id) {
            case ABOUT_DIALOG_ID:
            {
                dialog = AboutDialogFactory.createAboutDialog(this);
            }
            break;
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogClickListenerB(this))
                .setOnCancelListener(new DialogCancelListenerB(this))
                .create();
            }
            break;
            case GET_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new TaskCancelListenerB(this));
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
            }
            return dialog;
        }

    /**
     * Fills the share provider with an intent built at this moment, so the shared text reflects
     * the state when the menu was created. The refresh entry stays only for expandable playlists,
     * and a spinner deferred by showExpandingProgress is started now.
     */
    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getSupportMenuInflater();

            inflater.inflate(R.menu.audio_list_options_menu, menu);

            if (shareMenuEnabled) {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    ShareActionProvider actionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                    if (actionProvider != null) {
                        actionProvider.setShareHistoryFileName("share_history.xml");
                        actionProvider.setShareIntent(createShareIntent());
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            inflater.inflate(R.menu.default_options_menu, menu);

            if (refreshPending) {
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (refreshInProgress) {
                    showExpandingProgress();
                }
            } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(menu);
        }

    /**
     * Cancels a running info fetch and drops the service reference and the background image's
     * drawables.
     */
    @Override
        protected void onDestroy()
        {
            ActivityTracker.onDestroy(this);
            super.onDestroy();

            AudioService player = audioService;

            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
            pendingTrackInfoItem = null;
            audioService = null;

            if (backgroundImage != null) {
                backgroundImage.setImageDrawable(null);
                backgroundImage.setBackgroundDrawable(null);
                backgroundImage = null;
            }
        }

    /**
     * Maps the row to a playlist index and plays it; a negative index is ignored.
     */
    @Override
        protected void onListItemClick (ListView list, View view, int position, long id)
        {
            int playlistPosition = position + playlistOffset;
            if (playlistPosition >= 0) {
                playTrack(playlistPosition);
            }
            super.onListItemClick(list, view, position, id);
        }

    /**
     * Items whose branch leaves wasHandled false, such as the shuffle items and the repeat items
     * when there is no playlist, also go on to ActionBarHelper and the superclass.
     */
    @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // Handle item selection
            int itemId = item.getItemId();
            boolean wasHandled = false;

            switch(itemId) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                }
                wasHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so updateListAdapter can restore it
                // when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                wasHandled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                wasHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService player = audioService;
                }
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
            }
            break;
            default:
                break;
            }
            return wasHandled || ActionBarHelper.handleOptionsItem(this, item)
                    || super.onOptionsItemSelected(item);
        }

    @Override
        protected void onPause()
        {
            ActivityTracker.onPause(this);
            super.onPause();

            // Saved on every pause so the row position and track survive leaving the screen.
            saveListPosition();

            retainingConfiguration = false;
        }

    /**
     * For the track info dialog, each of the five fields shows its heading, divider and text only
     * when non-empty, and an empty title shows a placeholder instead. For the fetch dialog, the
     * kind of item chooses the task: remote metadata for live streams, an asset descriptor for
     * bundled files, or the URI for other files. Results return through the listener objects
     * passed to each task.
     */
    @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
            super.onPrepareDialog (id, dialog);

            if (id == TRACK_INFO_DIALOG_ID) {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to run later on the UI thread, after the texts set here,
                                // to put back the saved scroll offset.
                                scrollView.post(new ScrollPositionRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (id == GET_TRACK_INFO_DIALOG_ID) {
                AudioItem selected = pendingTrackInfoItem;

                if (selected != null) {
                    if (selected.getType().isLiveStream()) {
                        pendingTrackInfoItem = selected;
                        MetadataLoadedHandler metadataListener =
                            new MetadataLoadedHandler(this, selected);
                        RemoteTrackInfoTask remoteTask =
                            new RemoteTrackInfoTask(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(selected.getUri());
                    } else {
                        pendingTrackInfoItem = selected;
                        TrackInfoLoadedHandlerB trackInfoListener =
                            new TrackInfoLoadedHandlerB(this, selected);
                        if (selected.isAsset()) {
                            AssetLoadTask assetTask =
                                new AssetLoadTask(trackInfoListener);
                            trackInfoTask = assetTask;
                            try {
                                String audioName = selected.getUri();
                                String audioFolder = playlist != null ? playlist.getFolder() : null;
                                // Example: folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder keeps the bare URI.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioName = audioFolder + "/" + audioName;
                                }
                                assetTask.execute(getAssets().openFd(audioName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoUpdaterB(this, selected));
                                }
                            }
                        } else {
                            FileLoadTask fileTask =
                                new FileLoadTask(trackInfoListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(selected.getUri());
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item no task starts, and an error toast is posted.
                    handler.post(new TrackInfoErrorToastB(this));
                }
            }
        }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks the off entry.
     */
    @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();

                if (subMenu != null) {
                    int id = getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem mode = subMenu.findItem(id);

                    if (mode != null) {
                        mode.setChecked(true);
                    }
                }
            }
            item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();

                if (subMenu != null) {
                    RepeatMode repeatMode = getRepeatMode();
                    int id = R.id.repeat_mode_off;

                    switch (repeatMode) {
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
                    MenuItem mode = subMenu.findItem(id);

                    if (mode != null) {
                        mode.setChecked(true);
                    }
                }
            }

            return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Only expandable playlists are reloaded: a status of EXPANDED runs the expansion again and
     * SAVED reloads the stored file with the 24-hour limit used in onCreate.
     */
    @Override
        protected void onRestart() {
            super.onRestart();

            if (playlistExpandable) {
                ActivityTracker.onRestart();
                PlaylistStatus status = Audio63369_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }

        }

    @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
            super.onRestoreInstanceState(savedInstanceState);

            // Applied to the list and cleared in onResume, once the list has its rows.
            listState = savedInstanceState.getParcelable("listState");
        }

    @Override
        protected void onResume()
        {
            super.onResume();
            if (listState != null) {
                getListView ().onRestoreInstanceState(listState);
                listState = null;
            }
            ActivityTracker.onResume(this);
        }

    @Override
        public Object onRetainNonConfigurationInstance()
        {
            // Sets the flag that onPause clears, and returns the superclass's object.
            retainingConfiguration = true;
            return super.onRetainNonConfigurationInstance();
        }

    @Override
        public void onSaveInstanceState(Bundle savedInstanceState)
        {
            super.onSaveInstanceState(savedInstanceState);

            // The list's own scroll state is saved as well; onRestoreInstanceState and onResume
            // put it back.
            listState = getListView ().onSaveInstanceState();
            savedInstanceState.putParcelable("listState", listState);

            if (pendingTrackInfoItem != null) {
                savedInstanceState.putParcelable("GettingTrackInfo",
                        pendingTrackInfoItem);
            }

            savedInstanceState.putBoolean(SHOWING_TRACK_INFO_ATTR, showingTrackInfo);

            // The scroll offset is read from the live dialog view only while the dialog is
            // showing; otherwise the bundle has no TrackInfoScrollY and onCreate falls back to 0.
            if (showingTrackInfo && trackInfoView != null) {
                View scrollView =
                    (View) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }

            savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
            savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
            savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
            savedInstanceState.putString("TrackInfoYear", trackInfoYear);
            savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

            savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
            savedInstanceState.putBoolean("NeedRefreshAction",
                    refreshPending);
            savedInstanceState.putBoolean("PlaylistIsExpandable",
                    playlistExpandable);

            savedInstanceState.putString("StatusText", statusText);

        }

    /**
     * Binds the audio service unless a bind is done or pending, binds the cache service while it
     * is not marked active, and registers the four receivers that onStop unregisters. It ends by
     * syncing the seek bar with whatever service is already connected.
     */
    @Override
        protected void onStart()
        {
            super.onStart();
            ActivityTracker.onStart(this);
            ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);

            playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE is always sent as 0, as the play button in onClick also does.
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceActive)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new
                IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter alongside its actions.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio63369$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new
                IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio63369$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new
                IntentFilter("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio63369$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            // Rows are drawn again when the cache loads, gets or loses a track.
            IntentFilter cacheIntentFilter = new
                IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new Audio63369$AudioCacheServiceReceiver();
            cacheServiceReceiver.activity = this;
            registerReceiver(cacheServiceReceiver, cacheIntentFilter);
        }

        // Runs even before the connection arrives; without a service it only disables the seek
        // bar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the service bindings and receivers that onStart made. The cached views are dropped
     * so onStart and the update methods look them up again.
     */
    @Override
        protected void onStop()
        {
            super.onStop();

            if (playlistExpandable && !Audio63369_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }

            if (backgroundTask != null) {
                backgroundTask.cancel(true);
                backgroundTask = null;
            }

            if (serviceBound) {
                unbindService(playerConnection);
                // Both flags are cleared so the next onStart binds again.
                serviceBound = false;
                bindRequested = false;
            }
            if (serviceActive) {
                unbindService(cacheConnection);
                serviceActive = false;
            }

            if (audioServiceReceiver != null) {
                unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }

            if (ringtoneReceiver != null) {
                unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }

            if (playlistManagerReceiver != null) {
                unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }

            if (cacheServiceReceiver != null) {
                unregisterReceiver(cacheServiceReceiver);
                cacheServiceReceiver = null;
            }

            // Clearing the title view makes updateSeekBar set the title again after a restart.
            trackTitleView = null;
            seekBar = null;

            hideExpandingProgress();
            ActivityTracker.onStop(this);
        }

    @Override
        protected void onUserLeaveHint()
        {
            AudioService player = audioService;
        }

    /* Package-private members for the helpers of this screen */

    /**
     * Read where the helpers refresh the progress; it only tells whether playback resumes by
     * itself.
     */
    static boolean resetProgressState() {
        return sAutoResume;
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
     * The pending sync starts the first track.
     */
    void restoreQueue() {
        // playTrack also hands the playlist to the service and binds it if needed.
        playTrack(0);
    }

    /**
     * Clears the pending sync once it has been applied.
     */
    void restoreSelection() {
        needsPlaylistSync = false;
    }

    /**
     * Shows the current shuffle and repeat modes.
     */
    void onConnectionReady() {
        // Both modes are read from the stored preferences, not from the service.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Forgets the cache service once it is gone.
     */
    void clearCacheService() {
        // After this, isCached reports false and the download and delete actions fall back to
        // intents.
        audioCacheService = null;
    }

    /**
     * The item whose info was fetched is done with.
     */
    static void resetTrackInfo(Audio63369 audio) {
        // onDestroy and a failed asset open also clear this field.
        audio.pendingTrackInfoItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    static void updateTrackInfoFields(Audio63369 audio) {
        // onPrepareDialog's posted runnable then scrolls the description back to the top.
        audio.trackInfoScrollY = 0;
    }

    /**
     * The info fetch is over.
     */
    static void hideRefreshProgress(Audio63369 audio) {
        // onDestroy cancels a task that is still set; clearing the field here leaves nothing to
        // cancel.
        audio.trackInfoTask = null;
    }
}
