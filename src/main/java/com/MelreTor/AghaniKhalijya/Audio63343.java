/*
 * Shows one fixed playlist, built from the R.array track resources, with a control bar. Playback
 * goes through a bound AudioService and downloads through a bound AudioCacheService. onStart binds
 * both services and registers four receivers; onStop saves, unbinds and unregisters. An expandable
 * playlist is loaded or expanded by Audio63343_PlaylistManager, whose broadcasts return the result
 * through that class's static slot. Shuffle and repeat modes live in shared preferences and are
 * reapplied to each new playlist. Track details go through progress dialog 3, then info dialog 2.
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

public class Audio63343 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean logEnabled = true;
    /**
     * Shared by every instance; onCreate asks it whether the action bar's home button should act
     * as up for "classic".
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();
    
    /**
     * -1 means the theme style has not been resolved yet. onCreate fills it once, and it is then
     * used for theming and for the app title in share texts.
     */
    int actionBarStyle = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Stops onStart and playTrack from binding a second time while a bind is already requested.
     * onStop clears it together with isBound.
     */
    private boolean startRequested = false;
    /**
     * These feature flags are all true here. The first four decide which context-menu groups are
     * added and acted on; shareMenuEnabled decides whether the options menu keeps its share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and both receivers compare
     * it with the no-track string to decide whether to blank the title.
     */
    String statusText;
    boolean skipStateSync = false;
    /**
     * Null until built in onCreate or delivered by the playlist receiver, which replaces it
     * wholesale. Many actions test for null first.
     */
    Playlist playlist;
    /**
     * When true, the next refreshListAdapter call with a bound service may start track 0, and then
     * clears the flag. onCreate resets it to false.
     */
    boolean pendingAutoPlay;

    // Offset added to list positions to get playlist indices.
    private int listOffset;
    
    /**
     * Looked up again on every updateSeekBar call and nulled in onStop, so a stopped activity
     * never writes to an old view.
     */
    SeekBar seekBar;
    /**
     * Cached on first use by setCurrentTime. stopBlinking does nothing while it is still null.
     */
    TextView currentTimeView;
    
    /**
     * Used by onPrepareDialog to post error handling for later on the main thread, instead of
     * doing it while the dialog is being prepared.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Inflated once, by onCreateDialog for dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown by track-info dialog 2. A null or empty value hides that section. All are saved
     * and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A single toast is reused, so quick taps on shuffle or repeat replace the text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;
    
    private ImageView backgroundImage;
    private TextView totalTimeView;    
    private TextView trackTitleView;
    /**
     * Play and pause share one slot: updatePlayPauseButtons always shows exactly the one whose
     * view is found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    AudioItem trackInfoItem;
    /**
     * Holds the list's saved scroll state from onRestoreInstanceState until onResume applies it
     * once and clears it.
     */
    private Parcelable listState;
    /**
     * Null when the options menu is not built yet or has had its refresh item removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh began before the menu existed, so onCreateOptionsMenu must still switch
     * the spinner on.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh action; it is true only for playlists that need
     * expanding.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    boolean showingTrackInfo;
    private int lastRotation = -1;
    
    /**
     * The metadata task started for dialog 3; onDestroy cancels it.
     */
    MetadataTask loadTask;
    /**
     * Each connection is created once per activity, so the same object goes to bindService and
     * unbindService, as Android requires for the calls to match.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection4(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask4 progressTask;
    /**
     * Receivers exist only between onStart and onStop; null means the receiver is not registered.
     */
    private Audio63343$AudioServiceReceiver audioServiceReceiver;
    private Audio63343$PlaylistManagerReceiver playlistReceiver;
    private Audio63343$SetRingtoneReceiver ringtoneReceiver;
    private Audio63343$AudioCacheServiceReceiver cacheServiceReceiver;
    MetadataTask infoTask;
    
    // Services.
    AudioService audioService;
    /**
     * Null until the cache connection delivers it. Download and delete actions then fall back to
     * starting AudioCacheService with an intent.
     */
    AudioCacheService cacheService;
    /**
     * onStop unbinds the audio service only while this is true, then resets it.
     */
    boolean isBound = false;
    /**
     * Same role as isBound, for the cache service connection.
     */
    boolean connected;
    
    /**
     * Blinks the current-time label while playback is paused, started and stopped through
     * startBlinking and stopBlinking.
     */
    ProgressTicker periodicTimer = new ProgressTicker(new TimerTick(this));
    // Updates the seek bar position while playing.
    Runnable positionUpdater = new PositionUpdater(this);
    
    static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }
    
    /**
     * Builds the "listening to" text for one item. Example: title "Song", name "Intro", no album,
     * artist "Band" gives "Song (Intro, Band)". A remote item also gets a space and its URI.
     * Without a title the URI is used alone, or an empty string if there is none.
     */
    private String describeItem(AudioItem item)
    {
        String description;
        
        if (item != null)
        {
            description = item.getTitle();
            
            if ((description != null) && (description.length() > 0))
            {
                String trackTitle = item.getName();
                String album = item.getAlbum();
                String artist = item.getArtist();
                boolean has_title = (trackTitle != null) && (trackTitle.length() > 0);
                boolean has_album = (album != null) && (album.length() > 0);
                boolean has_artist = (artist != null) && (artist.length() > 0);
                
                if (has_title || has_album || has_artist)
                {
                    // We have title, album, and/or artist metadata to use.
                    String title = description + " (";
                    
                    // The present parts keep the order name, album, artist, joined by ", ", so
                    // there is never a leading comma.
                    if (has_title)
                    {
                        title += trackTitle;
                        
                        if (has_album)
                        {
                            title += ", " + album;
                        }
                        
                        if (has_artist)
                        {
                            title += ", " + artist;
                        }
                    }
                    else if (has_album)
                    {
                        title += album;
                        
                        if (has_artist)
                        {
                            title += ", " + artist;
                        }
                    }
                    else if (has_artist)
                    {
                        title += artist;
                    }
                    
                    description = title + ")";
                }
                
                // The URI is appended only in the titled branch; the untitled branch below already
                // uses the URI as the whole description.
                if (item.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    
                    description += item.getUri();
                }
            }
            else
            {
                String location = item.getUri();
                
                if ((location != null) && (location.length() > 0))
                {
                    description = item.getUri();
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
        
        // The description always passes through the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, description);
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone when the type is a ringtone. Each failure shows its own toast. On success the work
     * goes to SetRingtoneService in the background, whose broadcasts reach the ringtone receiver.
     */
    private void setAsRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        // Unable to set live streams as ringtones.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Attempting to set the ringtone on a wireless-only device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Send an Intent to set up the ringtone in the background.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder goes with the item, so the service can resolve an item stored
                        // under the playlist's folder.
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_TYPE", type);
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager to read the saved playlist file, if it is no older than expiry
     * milliseconds. The playlist receiver then handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast that follows.
     */
    private void loadPlaylist(long expiry)
    {
        // Get the playlist from storage (if it's not too old).
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.action.LOAD", null, this, Audio63343_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63343_playlist.json");
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist, which
     * may still be null. Then it scrolls to the position savePosition stored and may start
     * auto-play. A null list view skips all of this.
     */
    private void refreshListAdapter(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63343));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Scroll to the correct position if we've been here before.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null)
            {
                // Both values come from savePosition and default to 0, so a first visit starts at
                // the top.
                int position = prefs.getInt("listIndex", 0);
                int offset = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(position, offset);
            }
            
            // If we have just started up, now's the time to start playing if appropriate.
            if (pendingAutoPlay && (playlist != null) && (audioService != null))
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Auto-plays track 0 only if the service is idle or stopped on another playlist, so
                // a track already playing or paused is not restarted. pendingAutoPlay is
                // cleared either way, so auto-play fires at most once.
                if (audioService.isIdle() || (audioService.isStopped() && ! isThisPlaylist))
                {
                    playTrack(0);
                }
                
                pendingAutoPlay = false;
            }
        }
    }
    
    /**
     * Static wrappers like this one let the receivers in this package reach private members of the
     * activity.
     */
    static void refreshListAdapter(Audio63343 audio, ListView listView)
    {
        audio.refreshListAdapter(listView);
    }
    
    private void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (imageView != null)
        {
            // Any mode other than SHUFFLE, including ones added later, falls back to the "off"
            // icon.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                    
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the icon and
     * stores the mode under PLAYLIST_MODE. The toast appears only for non-empty text; the options
     * menu passes null.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
            
            if (mode == PlaylistMode.SHUFFLE)
            {
                // Shuffle the list.
                playlist.shuffle();
            }
        }
        
        Playlist currentPlaylist = null;
        
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        
        if (currentPlaylist != null)
        {
            currentPlaylist.setPlaylistMode(mode);
            
            if (mode == PlaylistMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // If the service holds the very same object, it was already shuffled above.
                    // Shuffling it again would reorder it twice.
                    if (! currentPlaylist.isSameInstance(playlist))
                    {
                        // Shuffle the list.
                        currentPlaylist.shuffle();
                    }
                }
                else
                {
                    // Shuffle the list.
                    currentPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        // This preferences file holds the shuffle and repeat modes for getPlaylistMode and
        // getRepeatMode. It is separate from getPreferences, which holds the list scroll position.
        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call, for example in
                // onPrepareOptionsMenu, already sees the new mode.
                prefsEditor.commit();
            }
        }
        
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }
    
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                    
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                    
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                    
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Pushes the repeat mode to the service and the playlist, then stores it under REPEAT_MODE,
     * where getRepeatMode reads it back.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }
    
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // The toast is created once with empty text and then re-texted, so a second tap
            // replaces the message on screen.
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }
    
    /**
     * Pause shows only when playing is true and the service holds this activity's playlist. For
     * example, while the service plays another playlist the play button stays visible even if the
     * caller passes true.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Only show the pause button while this playlist is the one being played.
        boolean showPause = playing && isPlayingThisPlaylist();
        
        // The buttons are looked up only when not cached, since the layout keeps the same views
        // for the activity's life.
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
    
    static boolean access$3200()
    {
        return true;
    }
    
    /**
     * True only when the cache service is bound, the location is non-empty, and the file at the
     * cache's path for that location exists. onCreateContextMenu uses it to choose between
     * offering download and offering removal.
     */
    static boolean isCached(Audio63343 audio, String location)
    {
        return (audio.cacheService != null) && (location != null) && (location.length() > 0)
                && new File(audio.cacheService.getPath(location)).exists();
    }
    
    /**
     * Marks position as current in the playlist, then hands the playlist to the service and starts
     * playback of that index. The adapter must already be set, since the selection is read from
     * it. Without a service or an item at that row, only the playlist's current index changes.
     */
    private void playTrack(int position)
    {
        // Start playback.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        
        AudioItem selection = (AudioItem) getListAdapter().getItem(position);
        
        if ((selection != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();        // Make sure the button gets updated properly.
            audioService.setAutoPlay(false);  // Make sure we won't immediately save this position into the cache.
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the index explicitly, alongside the playlist whose current
            // index was just set.
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Dropping the cached title view makes the next updateSeekBar write the service's
            // now-playing text, since it sets the title only while this is null.
            trackTitleView = null;
            
            // When not yet bound, the start intent is also used to bind, and startRequested stops
            // onStart from binding again. When bound, the seek bar is updated at once.
            if (! isBound)
            {
                startRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    
    /**
     * Gives the service newPlaylist while keeping its place. Example: the service plays item X at
     * index 3, and in newPlaylist X sits at index 5. Index 3 then holds another item, so X is
     * found by identity, or else by URI, and 5 becomes current. If X is in neither, the index
     * stays as it was. A service on an unrelated playlist keeps it.
     */
    static void syncServicePlaylist(Audio63343 audio, Playlist newPlaylist)
    {
        if ((audio.audioService != null) && (newPlaylist != null))
        {
            Playlist serviceList = audio.audioService.getPlaylist();
            
            if (serviceList != null)
            {
                Playlist.prepareSync();
                
                // When the service already holds the activity's own object, the index lookup is
                // skipped; only the playback state is copied below.
                if (! serviceList.isSameInstance(audio.playlist))
                {
                    if (! serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    
                    int trackNumber = serviceList.getCurrentIndex();
                    
                    // The service's own index is kept unless newPlaylist has no item at it or a
                    // different item than the one playing. In that case the playing item is looked
                    // up in newPlaylist by item, then by location.
                    if ((! newPlaylist.isValidIndex(trackNumber)) || (! AudioItem.isSameItem(newPlaylist.getItem(trackNumber), audio.audioService.getCurrentItem())))
                    {
                        // Look the current item up in the new list, first by item and then by location.
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            trackNumber = newPlaylist.indexOf(currentItem);
                            
                            if (trackNumber == -1)
                            {
                                trackNumber = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            trackNumber = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(trackNumber))
                    {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                
                // Copying the service's state lets the rows of the new list show whether the track
                // is playing or paused.
                newPlaylist.setPlaybackState(audio.audioService.getState());
            }
            
            // Reached too when the service has no playlist yet; it then simply adopts newPlaylist.
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.refresh();
        }
    }
    
    static void updatePlayPauseButtons(Audio63343 audio, boolean playing)
    {
        audio.updatePlayPauseButtons(playing);
    }
    
    private void setTotalTime(String str)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(str);
        }
    }
    
    static boolean access$3900()
    {
        return false;
    }
    
    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel = null;
        
        if (type == RingtoneManager.TYPE_RINGTONE)
        {
            typeLabel = getString(R.string.ringtone);
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            typeLabel = getString(R.string.notification_sound);
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            typeLabel = getString(R.string.alarm_sound);
        }
        else
        {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return typeLabel;
    }
    
    private void setCurrentTime(String str)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(str);
        }
    }
    
    static boolean access$4200()
    {
        return true;
    }
    
    /**
     * These static helpers clear one field and return the cleared value, so a caller can clear and
     * assign in a single expression.
     */
    static AudioItem clearTrackInfoItem(Audio63343 audio)
    {
        audio.trackInfoItem = null;
        return null;
    }
    
    /**
     * statusText is stored even when the view cannot be found yet, so the title survives into
     * onSaveInstanceState and is shown once the view exists.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    static boolean access$4600()
    {
        return false;
    }
    
    static int resetTrackInfoScroll(Audio63343 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }
    
    /**
     * Start the playlist manager service to expand the playlist and save it
     * afterwards.
     */
    final void expandPlaylist()
    {
        // Builds an empty shell with this playlist's id and modes, and leaves it in the manager's
        // static slot. The manager fills it from the four resource arrays, then saves it to the
        // playlist file. The spinner shown here is cleared by the receiver on PLAYLIST_EXPANDED or
        // on an ERROR_EXPANDING status.
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63343_PlaylistManager.class);
        Playlist unexpandedPlaylist = null;
        
        // Unlike the builder in onCreate, this one sets no track resources; the tracks arrive
        // through the extras below.
        unexpandedPlaylist = new PlaylistBuilder(this)
                                .setId("Audio63343/playlist_470092_499528_63343")
                                .setExpandMode(ExpandMode.AUTOMATIC)
                                .setPlaylistMode(getPlaylistMode())
                                .setRepeatMode(getRepeatMode())
                                .setOwner(this.getClass().getName())
                                .build();
        
        if (unexpandedPlaylist != null)
        {
            // Store the playlist in Audio63343_PlaylistManager so the service can get to it.
            Audio63343_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63343_track_files);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63343_track_titles);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63343_track_descriptions);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63343_track_types);
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63343_playlist.json");
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            
            showRefreshProgress();
        }
        else
        {
            // If no shell could be built, the list is still refreshed with whatever playlist the
            // activity already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }
    
    static MetadataTask clearLoadTask(Audio63343 audio)
    {
        audio.loadTask = null;
        return null;
    }
    
    /**
     * The stored preference wins and defaults to OFF. valueOf throws for a stored name that no
     * longer matches a constant, and never returns null, so the fallback chain below is reached
     * only when prefs is null.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.MelreTor.AghaniKhalijya.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null)
        { 
            playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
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
     * Stores the first visible row and how far its top sits from the list's top. For example, row
     * 12 scrolled 30px up gives listIndex 12 and listTop -30, which refreshListAdapter restores
     * through setSelectionFromTop.
     */
    private void savePosition()
    {
        // Save the position in the list.
        int savedPosition = getListView().getFirstVisiblePosition();
        View child = getListView().getChildAt(0);
        // An empty list has no child, so the offset is 0.
        int savedOffset = (child == null) ? 0 : child.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putInt("listIndex", savedPosition);
                editor.putInt("listTop", savedOffset);
                
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    static void setCurrentTime(Audio63343 audio, String str)
    {
        audio.setCurrentTime(str);
    }
    
    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist. The receivers, the control bar and the prev and next buttons use this to
     * decide whether to act on the service.
     */
    final boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Blinking may have left the label hidden, so it is made visible again. Nothing happens until
     * the time view has been cached.
     */
    static void stopBlinking(Audio63343 audio)
    {
        if ((audio.periodicTimer != null) && (audio.currentTimeView != null))
        {
            audio.periodicTimer.stopBlinking();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        if (manager != null)
        {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return hasPhone;
    }
    
    /**
     * With a prepared service, shares its now-playing text (unless it is the no-track text) plus
     * the URI of a remote current item. Otherwise it describes the playlist's current item. If the
     * text is still empty, it falls back to the app title.
     */
    private Intent buildShareIntent()
    {
        String whatShare = "";
        
        if ((audioService != null) && audioService.isPrepared())
        {
            String title = audioService.getNowPlayingText();
            
            // Matching the no-track text would share a message that names no track, so it is
            // treated like no title.
            if ((title != null) && (title.length() > 0) && ! title.equals(getString(R.string.no_track)))
            {
                whatShare = getString(R.string.listening_to, title);
            }
            
            AudioItem currentItem = audioService.getCurrentItem();
            
            if ((currentItem != null) && (currentItem.isRemote()))
            {
                if (whatShare.length() > 0)
                {
                    whatShare += " ";
                }
                
                whatShare += currentItem.getUri();
            }
        }
        else
        {
            if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                whatShare = describeItem(playlist.getCurrentItem());
            }
        }
        
        if (whatShare.length() == 0)
        {
            whatShare = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarStyle));
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, whatShare);
        
        return shareIntent;
    }
    
    /**
     * Without a refresh item yet, it only records the request. onCreateOptionsMenu then calls this
     * again once the item exists, and that call clears the flag.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }
    
    /**
     * Finds the seek bar if onStop or startup left it null, so a stop broadcast still resets the
     * bar as well as the time label.
     */
    static void resetProgress(Audio63343 audio)
    {
        if (audio.seekBar == null)
        {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        
        if (audio.seekBar != null)
        {
            audio.seekBar.setProgress(0);
        }
        
        audio.setCurrentTime("0:00");
    }
    
    /**
     * Clearing the flag even without a menu item stops a later onCreateOptionsMenu from starting
     * the spinner again.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        
        refreshInProgress = false;
    }
    
    final void updateSeekBar()
    {
        // Keep the control bar showing playback status.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            // The bar is enabled only while the service holds this activity's playlist; otherwise
            // it is disabled and keeps its value.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared())
                {
                    // The maximum is the service's duration, so positions from POSITION_CHANGED
                    // and the seek listener use the same units.
                    seekBar.setMax(audioService.getDuration());
                    
                    if (trackTitleView == null)
                    {
                        // The title is written only after the cached view was cleared by playTrack
                        // or onStop, or never set.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    
                    // -1 means the service has no position, so the bar and label show zero.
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
                    
                    int total = audioService.getDuration();
                    
                    if (total != -1)
                    {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // Update the position every second.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener is attached on every call, replacing any earlier one.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Save the current playlist to persistent storage in the background.
     */
    final void savePlaylist()
    {
        // The playlist must be put in the manager's static slot before the service starts, because
        // the save intent carries only the file name.
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.action.SAVE", null, this, Audio63343_PlaylistManager.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", "Audio63343_playlist.json");
        Audio63343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    static void startBlinking(Audio63343 audio)
    {
        if (audio.periodicTimer != null)
        {
            audio.periodicTimer.startBlinking();
        }
    }
    
    /**
     * Both indicators are read from preferences, so they show the stored choice even before a
     * playlist exists.
     */
    static void updateIndicators(Audio63343 audio)
    {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }
    
    static void playFirstTrack(Audio63343 audio)
    {
        audio.playTrack(0);
    }
    
    static boolean clearPendingAutoPlay(Audio63343 audio)
    {
        audio.pendingAutoPlay = false;
        return false;
    }
    
    static MetadataTask clearInfoTask(Audio63343 audio)
    {
        audio.infoTask = null;
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        // The tracker is told before the default back handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * This is just to connect button clicks to a callback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {               
                    // Start background service.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Start background service.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Start background service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    // Start background service.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    // Start background service.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Any mode other than SEQUENTIAL counts as shuffled, so a tap turns shuffle off.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * The item id is the adapter row and the group id the action, as onCreateContextMenu set them.
     * Adding listOffset turns the row into a playlist index. An id of -1, or an unknown group,
     * goes to the default handling.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        int index = item.getItemId();
        
        if (index != -1)
        {
            int position = listOffset + index;
            
            switch (item.getGroupId())
            {
                case 1:     // Ringtone.
                    if (ringtoneEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                    
                case 2:     // Notification sound.
                    if (notificationEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                    
                case 3:     // Alarm sound.
                    if (alarmEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                    
                case 4:     // Share.
                    if (shareEnabled)
                    {
                        Intent intent;
                        
                        if (playlist != null)
                        {
                            // Share builds its text with describeItem and falls back to the app
                            // title. Without a playlist or an item at that index it shows an error
                            // toast and sends nothing.
                            AudioItem selection = playlist.getItem(position);
                            
                            if (selection != null)
                            {
                                String whatShare = describeItem(selection);
                                
                                if (whatShare.length() == 0)
                                {
                                    whatShare = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarStyle));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, whatShare);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                    
                case 6:     // Track info.
                    if (playlist != null)
                    {
                        AudioItem selection = playlist.getItem(position);
                        
                        if (selection != null)
                        {
                            selection.getType().isLiveStream();
                            // Dialog 3 is a progress dialog; its onPrepareDialog reads
                            // trackInfoItem and starts the metadata load.
                            trackInfoItem = selection;
                            showDialog(3);
                        }
                    }
                    break;
                    
                case 11:    // Download and play.
                    
                    if (playlist != null)
                    {
                        AudioItem selection = playlist.getItem(position);
                        
                        // Only downloadable items that are not live streams are fetched. With the
                        // cache service bound the request goes straight to it; otherwise an intent
                        // starts the service. Case 11 passes true where case 12 passes false,
                        // matching the AUTOPLAY extra in the fallback intent.
                        if ((selection != null) && selection.isDownloadable() && ! selection.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selection.getUri(), false, true);
                            }
                            else
                            {
                                // Start background service.
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selection.getUri());
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                    
                case 12:    // Download only.
                    
                    if (playlist != null)
                    {
                        AudioItem selection = playlist.getItem(position);
                        
                        if ((selection != null) && selection.isDownloadable() && ! selection.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selection.getUri(), false, false);
                            }
                            else
                            {
                                // Start background service.
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selection.getUri());
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                    
                case 13:    // Cancel download.
                    
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem selection = playlist.getItem(position);
                        
                        if (selection != null)
                        {
                            // Needs a bound cache service; no intent fallback is used here.
                            cacheService.cancelDownload(selection.getUri());
                        }
                    }
                    
                    break;
                    
                case 14:    // Play.
                    playTrack(position);
                    break;
                    
                case 15:    // Play.
                    playTrack(position);
                    break;
                    
                case 16:    // Pause.
                    
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // Update the play button and seekbar indicators.
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        
                        // Start background service.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    
                    break;
                    
                case 17:    // Stop.
                    
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // Update the play button and seekbar indicators.
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        
                        // Start background service.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    
                    break;
                    
                case 18:    // Reset the saved position.
                    
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean needToRefresh = false;
                        
                        // For the playing row, playback also seeks to 0 and the cached progress is
                        // reset if the cache is bound. For any other row only the cached progress
                        // is reset, and only with a bound cache. Rows are redrawn only when
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            
                            needToRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needToRefresh = true;
                        }
                        
                        if (needToRefresh)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    break;
                    
                case 19:    // Remove from cache.
                    
                    if (playlist != null)
                    {
                        AudioItem selection = playlist.getItem(position);
                        
                        if (selection != null)
                        {
                            if (cacheService != null)
                            {
                                // Removing a cached file goes through the bound service, or
                                // through a DELETE intent when the cache is not bound.
                                cacheService.deleteItem(selection.getUri());
                            }
                            else
                            {
                                // Start background service.
                                Intent intent = new Intent("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", selection.getUri());
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                
                default:
                    
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Steps run in order: the layout and control bar are built, click listeners and the action
        // bar are set up, saved state is restored, then the playlist is built or requested.
        // Restored flags must be in place before playlistExpandable and needRefreshAction are
        // recomputed below.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated control bar keep its own layout id instead of taking the
            // stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            
            if (inflated == null)
            {
                // Hide the whole "control bar".
                musicControls.setVisibility(View.GONE);
            }
            else
            {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                
                if (textView != null)
                {
                    try
                    {
                        // If the colour string is rejected, the title simply keeps its layout
                        // colour.
                        textView.setTextColor(ColorParser.parse("#dedede"));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Nothing to do.
                    }
                }
            }
        }
        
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
        
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        
        btn = (ImageButton) findViewById(R.id.next);
        
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        
        View v = findViewById(R.id.indicator_shuffle_box);
        
        if (v != null)
        {
            v.setOnClickListener(this);
        }
        
        v = findViewById(R.id.indicator_repeat_box);
        
        if (v != null)
        {
            v.setOnClickListener(this);
        }
        
        if (actionBarStyle == -1)
        {
            actionBarStyle = ActionBarHelper.getThemeStyle(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, false, homeUpChecker.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, actionBarStyle);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        // Set the background image.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        if (backgroundImage != null)
        {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio63343_background_image);
        }
            
        v = findViewById(R.id.background_frosting);
        
        if (v != null)
        {
            // In this ARGB colour the top byte 0x7F makes the frosting about half transparent over
            // the background image.
            v.setBackgroundColor(0x7F333333);
        }
        
        boolean attemptedRecovery;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info dialog that was open or loading counts as recovery. The saved playlist
            // is then requested with no age allowance below.
            attemptedRecovery = showingTrackInfo || (trackInfoItem != null); 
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
            
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            attemptedRecovery = false;
        }
        
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, the playlist receiver will deliver the
        // result, so nothing is started here.
        boolean busy = Audio63343_PlaylistManager.isLoadingOrExpanding(this);
        
        if (! busy)
        {
            // Nothing is loading or expanding the playlist yet, so do it here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63343_track_types, R.array.Audio63343_track_files);
            
            if (playlistExpandable)
            {
                // The playlist is just a skeleton, so we need to expand it.
                needRefreshAction = true;
                
                // Start a service to load the playlist.
                long expiry = ((! showingTrackInfo) && (! attemptedRecovery)) ? 86400000L : 0L;
                loadPlaylist(expiry);
            }
            else
            {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                
                // A non-expandable playlist is built directly from the resource arrays, with no
                // service round trip, and shown at once.
                playlist =  builder
                            .setId("Audio63343/playlist_470092_499528_63343")
                            .setTrackResources(this, R.array.Audio63343_track_files, R.array.Audio63343_track_titles, R.array.Audio63343_track_descriptions, R.array.Audio63343_track_types)
                            .setExpandMode(ExpandMode.AUTOMATIC)
                            .setPlaylistMode(getPlaylistMode())
                            .setRepeatMode(getRepeatMode())
                            .setOwner(this.getClass().getName())
                            .build();
                
                refreshListAdapter(listView);
            }
        }
        else
        {
            // After recreation the flags came from the bundle. Only a fresh instance must work out
            // whether the playlist is expandable.
            if (savedInstanceState == null)
            {
                // This is a new instance of the activity, so we don't know whether the
                // playlist was expandable before.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63343_track_types, R.array.Audio63343_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio63343_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        
        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this);
        LifecycleTracker.track(this);
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu items carry the adapter row as their id; onContextItemSelected adds listOffset
        // back to get the playlist index.
        int position = info.position + listOffset;
        
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry is offered only on devices with a phone, matching the check
            // setAsRingtone makes again.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            
            if (audioItem != null)
            {
                // A remote file is offered for download until it is cached, then for removal
                // from the cache (groups 12 and 19); any track can be rewound (group 18).
                if (audioItem.isDownloadable())
                {
                    if (isCached(this, audioItem.getUri()))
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
     * Dialog 0 shows the about box, 2 the track details and 3 the progress spinner while they
     * load. The dialog is created once per id and filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            case 0:     // About.
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
                
            case 2:     // Track info.
                
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView, so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                
                dialog = (new AlertDialog.Builder(this))
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new OkListener(this))
                            .setOnCancelListener(new CancelListener(this))
                            .create();
                break;
                
            case 3:     // Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener63343(this));
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * The share intent is built when the menu is created, so it reflects the track at that moment.
     * The refresh item is kept only when needRefreshAction holds, and a refresh that began earlier
     * gets its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            
            if (item != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The default menu is inflated after the share item is set up, so its items come after
        // this activity's items.
        inflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Cancels any metadata load and drops references to the item, the service and the
        // background image's drawables, so they are not kept alive by this destroyed activity.
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        
        if (loadTask != null)
        {
            // true lets the cancel interrupt the task if it is running.
            loadTask.cancel(true);
            loadTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    /**
     * Handle click on a list item directly (not context menu).
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Negative indices are ignored; any other index is handed to playTrack.
        int index = listOffset + position;
        
        if (index >= 0)
        {
            playTrack(index);
        }
        
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries leave done false, so the item still passes to ActionBarHelper and the
        // default handling. The repeat entries count as handled only when there is a playlist.
        boolean done = false;
        
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    done = true;
                }
                
                break;
                
            case R.id.repeat_mode_single:
                
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                
                break;
                
            case R.id.repeat_mode_all:
                
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                
                break;
                
            case R.id.stop:
                
                if (audioService != null)
                {               
                    // Start background service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                done = true;
                break;
                
            case R.id.share:
                
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                done = true;
                break;

            case R.id.refresh:
                
                // The scroll position is saved first, so the refreshListAdapter call after
                // PLAYLIST_EXPANDED returns the list to the same spot.
                savePosition();
                expandPlaylist();
                done = true;
                break;
                
            case R.id.goto_current_track:
                
                if (playlist != null)
                {
                    AudioService service = audioService;
                }
                
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
        }
        
        return done || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving the scroll position here covers every way the activity is left.
        savePosition();
        retainingConfig = false;
    }
    
    /**
     * For dialog 2 it fills each section from the trackInfo fields, hiding heading, line and text
     * when the value is empty; a missing title gets a placeholder. For dialog 3 it starts a task:
     * stream metadata for live streams, the asset's file descriptor for assets, and the URI for
     * other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                
                if (titleText != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                TextView section = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }
                    
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }
                    
                    if (section != null)
                    {
                        section.setText(trackInfoArtist);
                        section.setVisibility(View.VISIBLE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                section = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }
                    
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }
                    
                    if (section != null)
                    {
                        section.setText(trackInfoAlbum);
                        section.setVisibility(View.VISIBLE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                section = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }
                    
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }
                    
                    if (section != null)
                    {
                        section.setText(trackInfoYear);
                        section.setVisibility(View.VISIBLE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                section = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }
                    
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }
                    
                    if (section != null)
                    {
                        section.setText(trackInfoShoutcast);
                        section.setVisibility(View.VISIBLE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                section = (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }
                    
                    if (section != null)
                    {
                        section.setText(trackInfoDescription);
                        section.setVisibility(View.VISIBLE);
    
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // newly set description.
                            scrollView.post(new ScrollToBottom(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (underline != null)
                    {
                        underline.setVisibility(View.GONE);
                    }
                    
                    if (section != null)
                    {
                        section.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = trackInfoItem;
            
            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    // Get the stream metadata.
                    trackInfoItem = item;
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new ItemCallback(this, item));
                    loadTask = remoteTask;
                    remoteTask.execute(item.getUri());
                }
                else
                {
                    trackInfoItem = item;
                    ItemLoadCallback callback = new ItemLoadCallback(this, item);
                    
                    if (item.isAsset())
                    {
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        loadTask = assetTask;
                        
                        try
                        {
                            String filename = item.getUri();
                            // The playlist folder is a path prefix inside the assets. For example,
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens the URI as given.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            
                            if ((folder != null) && ! "".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            
                            assetTask.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // A failed open clears both the task and the item, so nothing is saved
                            // as still loading.
                            loadTask = null;
                            trackInfoItem = null;
                            
                            if (mainHandler != null)
                            {
                                // The error is posted to run after onPrepareDialog returns rather
                                // than during it.
                                mainHandler.post(new ShowLoadError(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Load the metadata from the file.
                        FileLoadTask fileTask = new FileLoadTask(callback);
                        loadTask = fileTask;
                        fileTask.execute(item.getUri());
                    }
                }
            }
            else if (mainHandler != null)
            {
                // Without an item there is nothing to load; the posted runnable runs after this
                // method returns.
                mainHandler.post(new ShowNoItem(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * never lag behind a button tap.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            
            if (submenu != null)
            {
                MenuItem modeItem = submenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            
            if (submenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                        
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                
                MenuItem modeItem = submenu.findItem(id);
                
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists are reloaded. An EXPANDED status expands again, a SAVED one
        // reloads the file if it is at most 24 hours old, and any other status leaves things as
        // they are.
        if (playlistExpandable)
        {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio63343_PlaylistManager.getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist again.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Get the playlist from storage (if it's not too old).
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied and cleared in onResume, after the list's adapter has been set up.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        // The flag is cleared again in the next onPause.
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * The keys written here are the ones onCreate reads back. The item is stored only when
     * present, and a missing key reads back as null. The scroll position is captured only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Saved under this key so that a refresh still running when the activity is recreated gets
        // its spinner back once the new menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);
        
        ActionBarHelper.applyActionBarTheme(getSupportActionBar(), actionBarStyle);
        
        // Make sure we use the correct player type.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The START intent is used only to bind, and BIND_AUTO_CREATE creates the service if it is
        // not running. startRequested keeps a repeated onStart from binding again before onStop
        // unbinds.
        if (! isBound && ! startRequested)
        {
            startRequested = true;
            
            // Start the audio service in case it hadn't been started before.
            Intent intent  = new Intent("com.MelreTor.AghaniKhalijya.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MelreTor.AghaniKhalijya.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is bound on every start until its connection reports, so download
        // state is available to the rows and the context menu.
        if (! connected)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure we hear about important changes in the audio service.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.broadcast.STATE_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelreTor.AghaniKhalijya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63343$AudioServiceReceiver(this);
            
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Make sure we know when a ringtone is set.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MelreTor.AghaniKhalijya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63343$SetRingtoneReceiver(this);
            
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Pay attention to changes in the playlist manager.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio63343$PlaylistManagerReceiver(this);

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Rows are drawn again when the cache loads, gets or loses a track.
        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The activity is set before registering, so onReceive never sees a null field.
            cacheServiceReceiver = new Audio63343$AudioCacheServiceReceiver();
            cacheServiceReceiver.activity = this;
            registerReceiver(cacheServiceReceiver, filter);
        }
        
        // Keep the control bar showing playback status.
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it, which would write the same file again.
        if (playlistExpandable)
        {
            // See if we need to save the current playlist.  If we've already saved
            // or are in the middle of saving, don't do it again.
            if (! Audio63343_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        
        if (progressTask != null)
        {
            progressTask.cancel(true);
            progressTask = null;
        }
        
        // Services are unbound and receivers unregistered here, mirroring onStart. Each reference
        // is nulled so the next onStart binds and registers afresh.
        if (isBound)
        {
            unbindService(audioConnection);
            isBound = false;
            startRequested = false;
        }
        
        if (connected)
        {
            unbindService(cacheConnection);
            connected = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        if (cacheServiceReceiver != null)
        {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        // Clearing the cached views makes the next start look them up again. The cleared title
        // view also makes updateSeekBar rewrite the now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }
}
