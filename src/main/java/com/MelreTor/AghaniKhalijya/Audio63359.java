/*
 * Plays a fixed list of tracks on one screen: list rows, a control bar with seek bar and times,
 * shuffle and repeat indicators, and a per-track context menu for ringtones, sharing, caching and
 * track info. The Playlist is built straight from the track resource arrays or, when expandable,
 * obtained through the Audio63359_PlaylistManager service, whose broadcasts come back through
 * Audio63359$PlaylistManagerReceiver. Playback runs in the bound AudioService; onStart binds it
 * and the cache service and registers four receivers, and onStop undoes all of it. Receivers and
 * helpers reach package-private fields such as playlist, audioService and seekBar directly.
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
import android.widget.ListAdapter;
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

public class Audio63359 extends SherlockListActivity implements
        View.OnClickListener
{
    /**
     * Text shown for elapsed and total time when no position or duration is known; the service
     * receiver uses it as well.
     */
    final static String ZERO_TIME = "0:00";

    /**
     * File name the playlist manager loads from and saves to; the same name goes on the LOAD, SAVE
     * and EXPAND intents.
     */
    private final static String PLAYLIST_FILENAME = "Audio63359_playlist.json";

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position and playback
     * state go instead to the activity's own getPreferences file.
     */
    private final static String SETTINGS_NAME = "com.MelreTor.AghaniKhalijya.AudioActivity";
    private final static String SETTINGS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String SETTINGS_REPEAT_MODE = "REPEAT_MODE";
    private final static String SETTINGS_LISTINDEX_KEY = "listIndex";
    private final static String SETTINGS_LISTTOP_KEY = "listTop";
    private final static String SETTINGS_PLAYERSTATE_KEY = "playerState";
    private final static String SETTINGS_CURRENTTRACK_KEY = "currentTrack";

    /**
     * Dialog ids for showDialog; id 0 is the about box built in onCreateDialog.
     */
    final static private int TRACKINFO_DIALOG = 2;
    final static private int TRACKINFO_PROGRESS_DIALOG = 3;

    /**
     * Static, so it is shared by every instance of this screen; refreshPlaybackUi reports it.
     */
    private static boolean firstRunDone = true;

    /**
     * Static and shared, consulted once in onCreate to decide whether the action bar shows home as
     * up.
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();

    private Audio63359$PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask2 backgroundTask;

    private View trackInfoView;

    /**
     * Restored in onCreate, captured from the dialog's scroll view in onSaveInstanceState and
     * reset to 0 by formatTrackInfo.
     */
    int trackInfoScrollY;  // saved location of description scrollbar
    /**
     * Texts that onPrepareDialog puts in the track info dialog; a null or empty one hides its
     * heading, rule and text, and all are carried across recreation in the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; its presence in the saved bundle makes onCreate reload the
     * playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem = null;
    MetadataTask trackInfoTask = null;

    /**
     * True when the track resources need expanding through the playlist manager; it decides
     * whether onRestart refreshes the list and whether onStop saves it.
     */
    private boolean playlistExpandable = false;
    /**
     * When true, bindListAdapter may start track 0 once both the list and the service exist; the
     * check clears it either way.
     */
    boolean pendingPlaylistSync = false;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance = false;

    /**
     * List view state taken from the restored bundle, applied once in onResume and then dropped.
     */
    private Parcelable listState = null;

    /**
     * Refresh action item, null until the options menu exists; refreshInProgress records a spinner
     * request made before then, so onCreateOptionsMenu can start it.
     */
    private MenuItem refreshMenuItem = null;
    private boolean refreshInProgress = false;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item or removes it; set for expandable lists
     * and carried in the saved bundle.
     */
    private boolean needRefreshAction = false;
    boolean showingTrackInfo = false;

    /**
     * Added to list positions to get playlist indices in clicks, context menu building and context
     * menu selection.
     */
    private int listOffset = 0;

    Playlist playlist = null;
    MetadataTask playlistLoader = null;
    SeekBar seekBar = null;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton, pauseButton;
    /**
     * Last text given to setTrackTitle, saved in the bundle and compared with the no-track string
     * by the service receiver.
     */
    String statusText = null;

    AudioService audioService = null;
    private Audio63359$AudioServiceReceiver audioServiceReceiver;

    /**
     * True while the cache service is bound: onStart binds it only when false, and onStop unbinds
     * only when true and then clears it.
     */
    boolean serviceReady;

    AudioCacheService audioCacheService = null;

    private Audio63359$SetRingtoneReceiver setRingtoneReceiver;
    private Audio63359$AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * -1 until onCreate asks ActionBarHelper for the theme; it is then used for the action bar and
     * the share fallback text.
     */
    int themeStyle = -1;

    /**
     * Player type read from the preferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Created on first use by showStatus and reused after that, so repeated messages share one
     * toast.
     */
    private Toast statusToast = null;

    /**
     * serviceBound drives unbinding in onStop; bindRequested keeps onStart from asking for a
     * second bind while one is pending, and onStop clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The first four switches are checked both when the context menu is built and when an entry is
     * chosen; shareMenuEnabled decides whether the action bar keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    boolean resultPending = false;

    /**
     * Posts the track info fallback runnables from onPrepareDialog to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * The same connection objects must be passed to bindService and unbindService, so each is
     * created once per activity.
     */
    private ServiceConnection playerConnection = new SecondaryAudioServiceConnection(this);
    private ServiceConnection cacheConnection = new SecondaryCacheServiceConnection(this);

    /**
     * progressUpdater blinks the elapsed time while paused; progressRunnable is posted by
     * updateSeekBar one second after a playing track is shown.
     */
    ProgressTicker progressUpdater = new ProgressTicker(new SecondaryBlinkIndicatorTask(this));
    Runnable progressRunnable = new SecondaryPlaybackProgressTask(this);

    /**
     * Returns a human-readable description of the specified {@link AudioItem}.
     *
     * @param item The {@link AudioItem} to describe.
     */
    private String describeItem(AudioItem item)
    {
        // Built as the title, then the present parts of album, artist and composer in brackets,
        // then the URI for a remote item; without a title the URI alone is used. Example: title
        // Song, no album, artist Ann, composer Bo, remote item at u gives Song (Ann, Bo) u, which
        // is then wrapped by the listening_to string.
        String description = "";

        if (item != null)
        {
            description = item.getTitle();
            if (description == null
                || description.length() <= 0)
            {
                // With no title the URI stands in; a null or empty URI leaves the description
                // empty.
                description = item.getUri();
                if (description != null
                    && description.length() > 0)
                {
                    description = item.getUri();
                }
                else {
                    description = "";
                }
            }
            else {
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String composer = item.getComposer();

                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasComposer = (composer != null) && (composer.length() > 0);

                // Brackets are added only when at least one of the three parts is non-empty, so a
                // bare title gets no empty ().
                if (hasAlbum
                    || hasArtist
                    || hasComposer)
                {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }

                        if (hasComposer)
                        {
                            description += ", " + composer;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasComposer)
                        {
                            description += ", " + composer;
                        }
                    }
                    else if (hasComposer)
                    {
                        description += composer;
                    }

                    description += ")";
                }

                // Only remote items get their URI appended, separated by a space when something
                // precedes it.
                if (item.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.getUri();
                }
            }
        }

        // Every path, a null item included, goes through the listening_to format string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets the specified track as the ringtone, notification, or alarm.
     *
     * @param trackIndex The index of the track in the playlist.
     *
     * @param ringtoneType The type of ringtone to set: RingtoneManager.TYPE_RINGTONE,
     *                     RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setAsRingtone(int trackIndex,
                               int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, then a phone or a type other than ringtone; each failure shows a long toast
        // explaining what stopped it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the type; its result broadcasts go to
                        // Audio63359$SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads a previously-saved {@link Playlist} from internal storage.
     */
    private void loadPlaylist(long maxAge)
    {
        // maxAge travels as MAX_AGE_MILLISECS; callers here pass 0 when track info is being
        // restored and 86400000 ms, one day, otherwise, and the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.action.LOAD", null, this, Audio63359_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * restores the scroll position stored by savePlaybackState; a null list view does nothing at
     * all.
     */
    void bindListAdapter(ListView list)
    {
        if (list != null)
        {
            ListAdapter adapter = getListAdapter();
            if (adapter == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63359));
            }
            else {
                // The cast holds because this class only ever sets a PlaylistAdapter as the list
                // adapter.
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // With nothing saved both keys default to 0, which shows the first row at the top.
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                final int index = settings.getInt(SETTINGS_LISTINDEX_KEY, 0);
                final int top = settings.getInt(SETTINGS_LISTTOP_KEY, 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Auto-play starts from track 0 when the service is stopped, or idle on a different
            // list. A paused service is left alone. The flag is cleared either way so this runs at
            // most once per request.
            if (pendingPlaylistSync
                && playlist != null
                && audioService != null)
            {
                // Compared before deciding on auto-play, so an idle service on this same list is
                // not restarted from the first track.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isIdle()
                        && !sameList))
                {
                    playTrack(0);
                }

                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Updates the shuffle indicator.
     *
     * @param mode The {@link PlaylistMode} mode.
     */
    private void updateShuffleIndicator(PlaylistMode mode)
    {
        // SEQUENTIAL and any unknown mode show the off image; a layout without the indicator is
        // skipped.
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }

                case SHUFFLE:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                }
            }
        }
    }

    /**
     * Returns a human-readable name for {@link RingtoneManager} type.
     *
     * @param type The type to look up.
     * @return The human-readable name.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            default:
            {
                // Any value other than the three RingtoneManager types throws
                // IllegalArgumentException naming the value.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Sets the shuffle mode for the local and the service's {@link Playlist} and stores it in the settings.
     *
     * @param _mode The {@link PlaylistMode} to set.
     * @param status A status message to show, or {@code null} for none.
     */
    private void setPlaylistMode(PlaylistMode _mode, String status)
    {
        // The local list is reshuffled each time SHUFFLE is set, even if it was already shuffled.
        if (playlist != null)
        {
            playlist.setPlaylistMode(_mode);
            if (_mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list is shuffled only when hasSameOrder says it differs from the freshly
        // shuffled local list; with no local list it is always shuffled.
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(_mode);
            if (_mode == PlaylistMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(_mode);

        // Stored in the named settings file so getPlaylistMode prefers it next time; commit writes
        // synchronously before the status toast appears.
        final SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(SETTINGS_PLAYLIST_MODE, _mode.name());
                editor.commit();
            }
        }

        if (status != null
            && status.length() > 0)
        {
            showStatus(status);
        }
    }

    /**
     * Updates the repeat indicator.
     *
     * @param mode The {@link RepeatMode} mode.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        // Update the repeat indicator button
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        // ALL_TRACKS, OFF and ONE_TRACK each have their own image; a layout without the indicator
        // is skipped.
        if (indicator != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }

                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                }
            }
        }
    }

    /**
     * Sets the repeat mode for the service and the {@link Playlist} and stores it in the settings.
     *
     * @param _mode The {@link RepeatMode} to set.
     * @param status A status message to show, or {@code null} for none.
     */
    private void setRepeatMode(RepeatMode _mode, String status)
    {
        // Unlike setPlaylistMode, the mode goes to the service object itself rather than to its
        // playlist, and nothing is reordered.
        if (audioService != null)
        {
            audioService.setRepeatMode(_mode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(_mode);
        }

        updateRepeatIndicator(_mode);

        // Stored in the named settings file so getRepeatMode prefers it on the next read.
        final SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(SETTINGS_REPEAT_MODE, _mode.name());
                editor.commit();
            }
        }

        if (status != null
            && status.length() > 0)
        {
            showStatus(status);
        }
    }

    /**
     * Shows a status message.
     *
     * @param status The message to show.
     */
    private void showStatus(String status)
    {
        // Null or empty messages are dropped, so callers may pass null to mean no message.
        if (status != null
            && status.length() > 0)
        {
            // The toast is built once with empty text and then only has its text replaced, so a
            // quick second message updates the shown toast.
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }

    /**
     * Updates the play and pause buttons.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the caller says playing and the service plays this
        // screen's list; otherwise play shows. Example: playing true while the service holds
        // another list leaves play visible and pause hidden.
        boolean _playing = false;
        if (playing
            && isPlayingPlaylist())
        {
            _playing = true;
        }

        // The buttons are looked up lazily and cached, since a missing control bar leaves them
        // null and both branches tolerate that.
        if (playButton == null)
        {
            playButton = ((ImageButton)findViewById(R.id.play));
        }

        if (playButton != null)
        {
            if (_playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }

        if (pauseButton != null)
        {
            if (_playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns {@code true} if the audio cache holds a local file for the specified URI.
     */
    boolean isCached(String uri)
    {
        // A URI counts as cached only when the cache service is bound and the file at the path it
        // maps the URI to exists; while unbound, every URI is reported uncached.
        return audioCacheService != null
                && uri != null
                && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Plays the {@link AudioItem} at the specified index off the {@link Playlist}.
     *
     * @param trackIndex The index of the track to play.
     */
    void playTrack(int trackIndex)
    {
        // The local current index moves even when no service is bound, so the choice is kept for a
        // later play.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read from the list adapter, so bindListAdapter must have set one before
        // tracks can be played.
        final AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if (item != null
            && audioService != null)
        {
            // The service is given this list and auto-play is switched off before the explicit
            // play intent carrying TRACK_INDEX is sent.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar look it up again and reset the
            // title from the service's now-playing text.
            trackTitleView = null;
            // While unbound, the same play intent is used for binding; once bound, the seek bar is
            // refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the specified {@link Playlist} to the audio service, keeping the service's current track.
     *
     * @param p The {@link Playlist} to set.
     */
    void syncPlaylist(Playlist p)
    {
        // Gives p to the service while keeping the service's current track. If the service holds a
        // different instance of a list isSamePlaylist calls different, the method returns without
        // touching the service.
        if (audioService != null
            && p != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareSync();

                // Compared against the playlist field, which the playlist manager receiver sets to
                // p before calling here; on the same instance only the playback state is copied.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (servicePlaylist.isSamePlaylist(p))
                    {
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only while p's item at it is the
                        // service's current item. Otherwise the item is looked up in p, first as
                        // an item, then by its URI.
                        if (!p.isValidIndex(currentIndex)
                            || !AudioItem.isSameItem(p.getItem(currentIndex), audioService.getCurrentItem()))
                        {
                            // Look up the service's current item in the new playlist
                            final AudioItem serviceCurrentItem = audioService.getCurrentItem();
                            if (serviceCurrentItem != null)
                            {
                                // Example: the service is at index 3 on item X. If p holds X at
                                // index 5, p's index becomes 5; if neither indexOf nor indexOfUri
                                // finds X, currentIndex is -1 and p keeps its own index.
                                currentIndex = p.indexOf(serviceCurrentItem);
                                if (currentIndex == -1)
                                {
                                    currentIndex = p.indexOfUri(serviceCurrentItem.getUri());
                                }
                            }
                            else {
                                currentIndex = -1;
                            }
                        }

                        if (p.isValidIndex(currentIndex))
                        {
                            p.setCurrentIndex(currentIndex);
                        }
                    }
                    else {
                        return;
                    }
                }

                // p takes the service's playback state before it replaces the service's list.
                p.setPlaybackState(audioService.getState());
            }

            // Also reached when the service had no list at all, which simply gives it p.
            audioService.setPlaylist(p);
            audioService.refresh();
        }
    }

    /**
     * Sets the TextView for the total time.
     *
     * @param time The value to set.
     */
    private void setTotalTime(String time)
    {
        // The view is looked up lazily and cached; a layout without it makes the call do nothing.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the TextView for the current time.
     *
     * @param time The value to set.
     */
    void setCurrentTime(String time)
    {
        // Looked up lazily and cached; the service receiver calls this with ZERO_TIME or a
        // formatted position.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the TextView for the track title, caching it for future use. Also saves the text in a local member
     * var for use when restoring state.
     *
     * @param title The value to set.
     */
    final void setTrackTitle(String title)
    {
        // Stored before any view lookup, so titles set during onCreate restoration are kept for
        // the saved bundle even if the view is missing.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    final void expandPlaylist()
    {
        // Builds an empty playlist with this screen's id and current modes, publishes it as the
        // manager's current playlist, then asks the manager to fill it from the four track
        // resource arrays and save it to PLAYLIST_FILENAME. The result arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast, either of which stops the spinner started here.
        final Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63359_PlaylistManager.class);
        final Playlist newList = new PlaylistBuilder(this)
            .setId("Audio63359/playlist_470092_499528_63359")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (newList != null)
        {
            Audio63359_PlaylistManager.setCurrentPlaylist(newList);

            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63359_track_files);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63359_track_titles);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63359_track_descriptions);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63359_track_types);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Gets the repeat mode, preferring the stored setting.
     */
    final RepeatMode getRepeatMode()
    {
        // The stored name defaults to OFF. valueOf either returns a constant or throws on an
        // unknown name, so the playlist and service fallbacks below run only when
        // getSharedPreferences returns null.
        RepeatMode mode = null;

        final SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            mode = RepeatMode.valueOf(settings.getString(SETTINGS_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the shuffle mode, preferring the stored setting.
     */
    final PlaylistMode getPlaylistMode()
    {
        // Same order as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
        // valueOf throw.
        PlaylistMode mode = null;

        final SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            mode = PlaylistMode.valueOf(settings.getString(SETTINGS_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the list position and the playlist state in the preferences.
     */
    private void savePlaybackState()
    {
        // Records the first visible row and its pixel offset so bindListAdapter can restore them
        // with setSelectionFromTop. Example: row 12 scrolled 30 px above the top stores 12 and
        // -30.
        final int firstVisible = getListView().getFirstVisiblePosition();
        final View firstChild = getListView().getChildAt(0);
        int top = 0;
        if (firstChild != null)
        {
            top = firstChild.getTop();
        }

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt(Audio63359.SETTINGS_LISTINDEX_KEY, firstVisible);
                editor.putInt(Audio63359.SETTINGS_LISTTOP_KEY, top);

                // Playback state and current index are written only when a playlist exists;
                // otherwise earlier values stay in the file.
                if (playlist != null)
                {
                    editor.putString(Audio63359.SETTINGS_PLAYERSTATE_KEY, playlist.getPlaybackState().name());
                    editor.putInt(Audio63359.SETTINGS_CURRENTTRACK_KEY, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns {@code true} if the audio service is playing the playlist we are managing.
     */
    final boolean isPlayingPlaylist()
    {
        // Uses isSamePlaylist rather than isSameInstance, and is false while either the service or
        // the playlist is missing.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Starts progress updates on the UI thread.
     */
    void startProgressUpdates()
    {
        // Ends the paused blink and makes the time visible again; nothing happens before
        // currentTimeView has been looked up.
        if (progressUpdater != null
            && currentTimeView != null)
        {
            progressUpdater.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles Activity results.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if the app is being run on a device with a phone capability.
     */
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
        // is refused the ringtone entry.
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns an {@link Intent} for sharing what is being listened to.
     */
    private Intent createShareIntent()
    {
        // With a prepared service, its now-playing text (unless it is the no-track string) plus
        // the URI of a remote item is shared; otherwise the playlist's current item is described
        // when it has one.
        String songInfo = "";

        if (audioService != null
            && audioService.isPrepared())
        {
            final String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null
                && trackTitle.length() > 0
                && !trackTitle.equals(getString(R.string.no_track)))
            {
                songInfo = getString(R.string.listening_to, trackTitle);
            }

            final AudioItem trackInfoItem2 = audioService.getCurrentItem();
            if (trackInfoItem2 != null)
            {
                if (trackInfoItem2.isRemote())
                {
                    if (songInfo.length() > 0)
                    {
                        songInfo += " ";
                    }

                    songInfo += trackInfoItem2.getUri();
                }
            }
        }
        else {
            if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    songInfo = describeItem(playlist.getCurrentItem());
                }
            }
        }

        // An empty message falls back to the listening_to string around the app title for the
        // current theme.
        String message = songInfo;
        if (message.length() == 0)
        {
            message = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
        }

        final Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        return shareIntent;
    }

    /**
     * Starts a repeating refresh animation.
     */
    private void showRefreshProgress()
    {
        // Before the menu item exists, refreshInProgress remembers the request;
        // onCreateOptionsMenu calls back here once it has the item, which sets the spinner and
        // clears the flag.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Resets the seekbar.
     */
    void resetSeekBar()
    {
        // Looks the seek bar up if onStop cleared it, then puts the bar and the elapsed time back
        // to zero.
        if (seekBar == null)
        {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime(ZERO_TIME);
    }

    /**
     * Stops the refresh progress animation.
     */
    final void hideRefreshProgress()
    {
        // The flag is cleared even without a menu item, so a pending spinner request is also
        // dropped.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        refreshInProgress = false;
    }

    /**
     * Adjusts the seekBar.
     */
    final void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop clears the field. It stays
        // disabled unless the service plays this screen's list; otherwise max, position and both
        // times come from the service, and a position or duration of -1 is shown as 0:00.
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null)
        {
            if (audioService == null
                || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                final int totalPosition = audioService.getDuration();
                seekBar.setMax(totalPosition);

                // A cleared title view, as playTrack leaves it, makes the title come from the
                // service's now-playing text.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime(Audio63359.ZERO_TIME);
                }

                final int total = audioService.getDuration();
                if (total != -1)
                {
                    setTotalTime(TimeFormatter.format(total));
                }
                else {
                    setTotalTime(Audio63359.ZERO_TIME);
                }

                // Only a playing track schedules progressRunnable, one second later through the
                // seek bar's message queue.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A fresh change listener replaces the old one on every call that gets this far.
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener2(this));
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to save the current {@link Playlist}.
     */
    final void savePlaylist()
    {
        // The list travels through the manager's static current playlist rather than the intent,
        // which carries only the file name, so the slot is set before the service is started.
        final Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.action.SAVE", null, this, Audio63359_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", Audio63359.PLAYLIST_FILENAME);
        Audio63359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops progress updates on the UI thread.
     */
    void stopProgressUpdates()
    {
        // A pause shows by blinking the elapsed time rather than stopping a timer here.
        if (progressUpdater != null)
        {
            progressUpdater.startBlinking();
        }
    }

    /**
     * Updates all indicators.
     */
    void updateIndicators()
    {
        // Both indicators read the stored modes, so they match what the menus and next playback
        // use.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handles back key events.
     */
    @Override
    public void onBackPressed()
    {
        // The tracker is told before the superclass may finish the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles click events for the player buttons.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            // Play sends the playlist's current index, or 0 without a playlist, with player type 0
            // after giving the service this list.
            if (id == R.id.play)
            {
                // Play the last playlist
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                // Pause / resume playback
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                // Stops playback
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous track
                if (isPlayingPlaylist())
                {
                    // When the service plays this list, moving is left to the service and its
                    // broadcasts update the screen.
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Otherwise prev and next only move the local current index and redraw the
                    // rows, without starting playback.
                    if (playlist != null)
                    {
                        playlist.previous();
                        final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Next track
                if (isPlayingPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);
                        final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Shuffle on or off
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    // The toggle reads the stored mode, so any mode other than SEQUENTIAL switches
                    // back to sequential.
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Cycle through the repeat modes
                final RepeatMode mode = getRepeatMode();
                // The order is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a status
                // toast.
                switch (mode)
                {
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles Activity context menu item selections.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // The item id is the row position from onCreateContextMenu and the group id names the
        // action; listOffset turns the position into a playlist index. Each handled group returns
        // true even when its action was skipped.
        boolean handled = false;
        final int itemId = item.getItemId();
        // An item without an id is left to the superclass.
        if (itemId != -1)
        {
            final int realId = listOffset + itemId;
            switch (item.getGroupId())
            {
                case 1:
                {
                    // Ringtone
                    if (ringtoneEnabled)
                    {
                        setAsRingtone(realId, RingtoneManager.TYPE_RINGTONE);
                    }

                    handled = true;
                    break;
                }

                case 2:
                {
                    // Notification sound
                    if (notificationEnabled)
                    {
                        setAsRingtone(realId, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    handled = true;
                    break;
                }

                case 3:
                {
                    // Alarm sound
                    if (alarmEnabled)
                    {
                        setAsRingtone(realId, RingtoneManager.TYPE_ALARM);
                    }

                    handled = true;
                    break;
                }

                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14:
                {
                    // Play
                    playTrack(realId);
                    handled = true;
                    break;
                }

                case 15:
                {
                    playTrack(realId);
                    handled = true;
                    break;
                }

                // Pause and stop act only on the track the service is currently playing from this
                // list; any other row is consumed with no effect.
                case 16:
                {
                    // Pause / resume
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(realId))
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                    break;
                }

                case 17:
                {
                    // Stop
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(realId))
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                    break;
                }

                // Rewinding the playing track seeks the service to 0 and clears its stored cache
                // progress; any other track only has its cache progress cleared, which needs the
                // bound cache service before the rows are redrawn.
                case 18:
                {
                    // Start over
                    boolean refreshList = false;
                    if (audioService != null
                        && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(realId))
                        {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(realId), 0);
                            }

                            refreshList = true;
                        }
                        else {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(realId), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList)
                        {
                            final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                // Deletion uses the bound cache service when present and otherwise sends a DELETE
                // intent to AudioCacheService with the URI.
                case 19:
                {
                    // Delete the cached file
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(realId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                final Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                // Groups 11 and 12 differ only in the autoplay flag, true for 11 and false for 12,
                // passed either to the bound service or as the AUTOPLAY extra. Live streams and
                // items that are not downloadable are skipped.
                case 11:
                {
                    // Download and play
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(realId);
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);

                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case 12:
                {
                    // Download in background
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(realId);
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);

                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case 13:
                {
                    // Cancelling the download needs the bound cache service; there is no intent fallback.
                    if (playlist != null
                        && audioCacheService != null)
                    {
                        final AudioItem cacheItem = playlist.getItem(realId);
                        if (cacheItem != null)
                        {
                            audioCacheService.cancelDownload(cacheItem.getUri());
                        }
                    }

                    handled = true;
                    break;
                }

                // Storing the item and showing the progress dialog is all that happens here;
                // onPrepareDialog then starts the metadata task for trackInfoItem.
                case 6:
                {
                    // Show track info
                    if (playlist != null)
                    {
                        final AudioItem trackInfoItem2 = playlist.getItem(realId);
                        if (trackInfoItem2 != null)
                        {
                            trackInfoItem2.getType().isLiveStream();
                            trackInfoItem = trackInfoItem2;
                            showDialog(TRACKINFO_PROGRESS_DIALOG);
                        }
                    }

                    handled = true;
                    break;
                }

                // Share describes the chosen row through describeItem, unlike the action bar
                // share, which prefers the track the service is playing.
                case 4:
                {
                    // Share
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(realId);
                            if (audioItem != null)
                            {
                                String songInfo = describeItem(audioItem);
                                if (songInfo.length() == 0)
                                {
                                    songInfo = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
                                }

                                shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles Activity creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Set up the UI
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids of the inflated layout's root, so the controls can be found by
            // id below.
            stub.setInflatedId(ViewStub.NO_ID);
            final View mainView = stub.inflate();
            if (mainView == null)
            {
                stub.setVisibility(View.GONE);
            }
            else {
                // The title colour is parsed at run time; a parse failure keeps the layout's
                // default colour.
                final TextView trackInfoTextView = (TextView)mainView.findViewById(R.id.track_title);
                if (trackInfoTextView != null)
                {
                    try
                    {
                        final int color = ColorParser.parse("#dedede");
                        trackInfoTextView.setTextColor(color);
                    }
                    catch (IllegalArgumentException e)
                    {
                        ;  // ignore -- keep the default text color
                    }
                }
            }
        }

        // Each control that exists gets this activity as its click listener, and onClick
        // dispatches on the view id.
        if (playButton == null)
        {
            playButton = ((ImageButton)findViewById(R.id.play));
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        final ImageButton next_btn = (ImageButton)findViewById(R.id.next);
        if (next_btn != null)
        {
            next_btn.setOnClickListener(this);
        }

        View indicator = findViewById(R.id.indicator_shuffle_box);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat_box);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        // themeStyle is fetched only once, while it still holds its initial -1.
        if (themeStyle == -1)
        {
            themeStyle = ActionBarHelper.getThemeStyle((Context)this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, false, homeUpChecker.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeStyle);
        }

        // Register the context menu
        registerForContextMenu(getListView());

        backgroundImage = ((ImageView)findViewById(R.id.background_image));
        if (backgroundImage != null)
        {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio63359_background_image);
        }

        final View backgroundFrostingView = findViewById(R.id.background_frosting);
        if (backgroundFrostingView != null)
        {
            backgroundFrostingView.setBackgroundColor(0x7f333333);
        }

        // Now that we've loaded the UI, see if there's any saved instance state to restore
        boolean forceReloadPlaylist = false;
        // A pending track info request or an open track info dialog sets forceReloadPlaylist,
        // which later loads the playlist with a maximum age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                forceReloadPlaylist = true;
            }
            else {
                forceReloadPlaylist = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A spinner that was running before recreation is restarted by onCreateOptionsMenu
            // through refreshInProgress.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the playlist
        pendingPlaylistSync = false;
        // While the manager is still loading or expanding, nothing new is requested here; only the
        // refresh flags and spinner are set.
        if (!Audio63359_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63359_track_types, R.array.Audio63359_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist; force a reload when restoring track info
                needRefreshAction = true;
                // The maximum age is 0 when restoring track info and 86400000 ms, 24 × 60 × 60 ×
                // 1000, otherwise.
                loadPlaylist((forceReloadPlaylist || showingTrackInfo) ? 0L : 86400000L /* millisecs */);
            }
            else {
                // A list that needs no expansion is built straight from the four resource arrays
                // with the stored modes and bound at once.
                playlist = new PlaylistBuilder(this)
                    .setId("Audio63359/playlist_470092_499528_63359")
                    .setTrackResources(this,
                                  R.array.Audio63359_track_files,
                                  R.array.Audio63359_track_titles,
                                  R.array.Audio63359_track_descriptions,
                                  R.array.Audio63359_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                bindListAdapter(getListView());
            }
        }
        else {
            // After recreation the restored flags stand; only a fresh start computes them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63359_track_types, R.array.Audio63359_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio63359_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Route volume keys to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Register our UI state tracker
        ActivityTracker.onCreate(this);
        LifecycleTracker.track(this);

        // Make a note of the rotation
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Handles creation of the context menu for a track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds for the ListView registered in onCreate. Each item's id is the row
        // position, which onContextItemSelected turns back into a track index with listOffset.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int trackIndex = info.position + listOffset;

        // Rows beyond the playlist get no menu entries at all.
        if (playlist != null
            && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());

                // Track info
                menu.add(6,
                         info.position,
                         0,
                         R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, while notification and alarm entries do
            // not.
            if (ringtoneEnabled
                && hasTelephony())
            {
                menu.add(1,
                         info.position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2,
                         info.position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3,
                         info.position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4,
                         info.position,
                         0,
                         R.string.audio_context_menu_share);
            }

            if (item != null)
            {
                // A remote file is offered for download until it is cached, then for removal
                // from the cache (groups 12 and 19); any track can be rewound (group 18).
                if (item.isDownloadable())
                {
                    if (isCached(item.getUri()))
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

    /**
     * Handles requests for new dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are built once per id by the framework's managed dialog calls and then reused;
        // onPrepareDialog fills them on each showing.
        Dialog dialog = null;

        switch (id)
        {
            case 0:
            {
                // About box
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }

            case TRACKINFO_DIALOG:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
                break;
            }

            case TRACKINFO_PROGRESS_DIALOG:
            {
                // Indeterminate while the info task runs; cancelling it goes to
                // TaskCancelListener2.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TaskCancelListener2(this));
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Handles creation of the Action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets a snapshot of the share text when the menu is built, not when
        // the item is pressed.
        if (shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                final ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Get the refresh menu item
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles Activity destruction by null'ing out references.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        final AudioService tempAudioService = audioService;

        // A running info task is cancelled with interruption allowed. The service reference is
        // dropped here, while unbinding is left to onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // The background drawables are released from the image view before the reference is
        // dropped.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Handles click events on the main ListView by playing the selected audio.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int trackIndex = listOffset + position;
        // Negative indices are ignored, but the superclass is still told about the click.
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles Activity options item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                startActivity(createShareIntent());
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so the rebuilt list can return to it, then
                // the list is expanded again.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }

            // Shuffle choices leave handled false, so they also reach ActionBarHelper and the
            // superclass.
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
                // Repeat choices need a playlist; without one they stay unhandled here.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    final AudioService tempAudioService = audioService;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
            {
                ; // ignore
            }
        }

        // Unhandled items try ActionBarHelper first and then the superclass.
        return (handled ||
                ActionBarHelper.handleOptionsItem(this, item) ||
                super.onOptionsItemSelected(item));
    }

    /**
     * Handles Activity pause events by storing the list position.
     */
    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();

        // The list position and playback state are saved on every pause, before stop or destroy
        // can follow.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Handles requests to prepare a dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The track info dialog is filled only while showingTrackInfo is set; each optional field
        // shows its heading, rule and text when non-empty and hides all three otherwise.
        if (id == TRACKINFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title string instead of leaving
                        // the field blank.
                        if (trackInfoTitle == null
                            || trackInfoTitle.length() <= 0)
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0)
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
                    else {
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

                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                        && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll to trackInfoScrollY is posted to the UI thread so it
                                // runs after the new description has been laid out.
                                scrollView.post(new ScrollToPositionRunnable3(this, scrollView));
                            }
                        }
                    }
                    else {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == TRACKINFO_PROGRESS_DIALOG)
        {
            // The progress dialog starts the fetch: live streams go to RemoteTrackInfoTask with
            // the URI, assets to AssetLoadTask with a descriptor, other files to FileLoadTask. The
            // running task is kept in trackInfoTask so onDestroy can cancel it.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    trackInfoItem = item;

                    final SecondaryMetadataCallback streamCallback = new SecondaryMetadataCallback(this, item);
                    final RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(streamCallback);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.getUri());
                }
                else {
                    trackInfoItem = item;

                    final TrackMetadataCallback callback = new TrackMetadataCallback(this, item);

                    if (item.isAsset())
                    {
                        final AssetLoadTask assetTask = new AssetLoadTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String _uri = item.getUri();
                            final String path = playlist != null ? playlist.getFolder() : null;
                            if (path != null
                                && !"".equals(path))
                            {
                                // Example: folder audio and URI a.mp3 open audio/a.mp3; a null or
                                // empty folder opens the URI unchanged.
                                _uri = path + "/" + _uri;
                            }

                            assetTask.execute(getAssets().openFd(_uri));
                        }
                        catch (final IOException e)
                        {
                            // When the asset cannot be opened, the task and item are cleared and
                            // ApplyTrackInfoRunnable is posted with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new ApplyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        final FileLoadTask fileTask = new FileLoadTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.getUri());
                    }
                }
            }
            else if (handler != null)
            {
                // Without an item to fetch, UnableToGetTrackInfoRunnable is posted instead.
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Called when the options menu is about to be shown.
     *
     * @param menu The options menu in question.
     * @return Return false to not display the menu, true to continue displaying it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        final MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null)
        {
            final SubMenu submenu = shuffleSubmenuItem.getSubMenu();
            if (submenu != null)
            {
                final PlaylistMode currentShuffleMode = getPlaylistMode();
                final MenuItem shuffleItem = submenu.findItem((currentShuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
        {
            final SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                final RepeatMode currentRepeatMode = getRepeatMode();
                // OFF is both the start value and the default, so any unmatched mode checks the
                // off entry.
                int itemId = R.id.repeat_mode_off;

                switch (currentRepeatMode)
                {
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                    }
                }

                final MenuItem repeatItem = submenu.findItem(itemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a request to restart the Activity.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable list is refreshed after a restart according to the manager's last status:
        // EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
        // does nothing.
        if (playlistExpandable)
        {
            ActivityTracker.onRestart();

            PlaylistStatus status = Audio63359_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L /* millisecs */);
            }
        }
    }

    /**
     * Restores the saved list state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // The state is applied in onResume, once the list view is in place.
        listState = state.getParcelable("listState");
    }

    /**
     * Handles resuming the Activity, restoring the listview's position.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null)
        {
            // Applied once and then dropped, so a later resume keeps the list's current position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    /**
     * Notes that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Sets retainingInstance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Persists the list state and the track info state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The list state is kept in the field as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is read only while the dialog is showing with its view;
        // otherwise no offset is written.
        if (showingTrackInfo
            && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles Activity start events.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityTracker.onStart(this);

        // Apply the theme
        ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);

        // Read the player type preference
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service to get the status updates
        if (!serviceBound && !bindRequested)
        {
            // The bind uses the START action with player type 0; bindRequested blocks a second
            // request until onStop resets it.
            bindRequested = true;
            final Intent intent = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever serviceReady is false; onStop unbinds it only when
        // the flag is set.
        if (!serviceReady)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so every registration is paired with one
        // unregistration.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio63359$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio63359$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio63359$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null)
        {
            // Rows are drawn again when the cache loads, gets or loses a track.
            final IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // This receiver has no constructor argument, so its activity field is set before
            // registration, before any broadcast can reach it.
            cacheServiceReceiver = new Audio63359$AudioCacheServiceReceiver();
            cacheServiceReceiver.activity = this;
            registerReceiver(cacheServiceReceiver, filter);
        }

        // The seek bar is refreshed last, once the receivers are in place.
        updateSeekBar();
    }

    /**
     * Stops any background tasks.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable
            && !Audio63359_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (backgroundTask != null)
        {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Both bindings and all four receivers are released here, matching what onStart set up.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReady) {
            unbindService(cacheConnection);
            serviceReady = false;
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

        // The cached views are dropped; updateSeekBar and setTrackTitle look them up again next
        // time.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped and its pending request cleared, so a hidden screen keeps no
        // running animation.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    /**
     * We're being hidden.
     */
    @Override
    protected void onUserLeaveHint()
    {
        final AudioService tempAudioService = audioService;
    }

    /* Members the helpers of this screen call */

    /**
     * Read where the helpers refresh the player state; it only tells whether the first run is done.
     */
    boolean refreshPlaybackUi()
    {
        // Returns the static firstRunDone, which starts true.
        return firstRunDone;
    }

    /**
     * The pending sync starts the first track.
     */
    static void restorePendingState(Audio63359 audio)
    {
        // Starts track 0 of the given screen through playTrack, with all of its checks.
        audio.playTrack(0);
    }

    /**
     * Clears the pending sync once it has been applied.
     */
    static void refreshPendingPlaylist(Audio63359 audio)
    {
        // Clears the request that bindListAdapter checks before starting track 0.
        audio.pendingPlaylistSync = false;
    }

    /**
     * Forgets the cache service once it is gone.
     */
    static void resetCacheState(Audio63359 audio)
    {
        // Only the reference is dropped; isCached then reports every URI as uncached.
        audio.audioCacheService = null;
    }

    /**
     * The info task is over.
     */
    void clearTrackTask()
    {
        // Clears the task reference so onDestroy has nothing left to cancel.
        trackInfoTask = null;
    }

    /**
     * New track info is shown from its top.
     */
    void formatTrackInfo()
    {
        // The next track info dialog opens its description at the top.
        trackInfoScrollY = 0;
    }

    /**
     * The item whose info was fetched is done with, so a rotation fetches nothing again.
     */
    void clearTrackInfoScrollPosition()
    {
        // With no item left, onSaveInstanceState stores none and the next onCreate does not force
        // a reload for it.
        trackInfoItem = null;
    }
}
