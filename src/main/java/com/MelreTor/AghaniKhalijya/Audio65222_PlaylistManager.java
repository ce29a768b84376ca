/*
 * Runs playlist requests on a background worker thread, dispatching on the intent action. LOAD
 * reads a saved playlist file and checks its age. EXPAND builds a new playlist from the current
 * one plus track arrays taken from app resources, and can save it afterwards. SAVE writes the
 * current playlist, and CANCEL is caught early in onStartCommand. The one shared playlist lives in
 * a static field, and each status change is mirrored into private SharedPreferences so static
 * helpers can query progress from other components. Outcomes go out as broadcasts.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio65222_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers; it is replaced only after a successful load
     * or expand, and SAVE writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown resets it within an instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields, not locals, so onStartCommand and onDestroy can reach the task that is
     * currently running and cancel it.
     */
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so setStatus must come first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio65222_PlaylistManager() {
        super("Audio65222_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns null unless the read was not cancelled, did not fail and the file is fresh enough.
     * When the read is cancelled or fails without throwing, no status is set and it stays LOADING.
     * Example: with maxAgeMillis 86,400,000 and a file written two hours ago, ageMillis is
     * 7,200,000, so the status is FRESH and a playlist is built.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        // attempt to load serialised playlist
        this.playlistFile = new PlaylistFile();

        if (this.playlistFile != null) {
            try {
                // The clock is read before the file, so time spent reading does not add to the
                // measured age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.readFile(this, filename);

                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {

                    long ageMillis = currentTimeMillis - this.playlistFile.timestamp;

                    // A maxAgeMillis of zero or less turns off the age check. Otherwise a negative
                    // age, from a timestamp later than now, counts as STALE.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {

                        loadedPlaylist = this.playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from a read error, and no
                // stack trace is printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    /**
     * Works from any ContextWrapper because it reads the persisted value rather than an instance
     * field. It returns UNKNOWN when no status has been stored; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING. On
     * success, PLAYLIST_SAVED is broadcast with the filename, and the early return keeps the error
     * path for failures only.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.playlistFile = new PlaylistFile(playlist);

            if (this.playlistFile != null) {
                try {
                    this.playlistFile.writeFile(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // broadcast saved playlist
                    Intent broadcastIntent = new Intent();
                    // The action string includes Audio65222, but the extra keys below do not;
                    // receivers must use exactly these strings.
                    broadcastIntent.setAction("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" + ".extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);

                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit() writes synchronously, so a readStatus call from elsewhere sees the new value as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Always includes the current status name, so callers set the failure status first. Filename
     * and playlist ID are added only when non-null, letting receivers tell which request failed.
     */
    private void broadcastError(final String filename, final String playlistId) {

        // broadcast error with the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelreTor.AghaniKhalijya.Audio65222" + ".PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" + ".extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" +
                    ".extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" + ".extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }


    /**
     * Relies on the persisted status, which keeps its last value until the next setStatus call.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // The file task is not cancelled while SAVING, so a write in progress is left to finish.
        // The expander is cancelled in every status.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistFile != null) && (this.playlistFile.isPending() || playlistFile.isRunning())) {
                this.playlistFile.state = TaskState.CANCELLED;
            }
        }

        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");
                // The default age limit is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                if ((filename != null) && !"".equals(filename)) {
                    // load serialised playlist

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked only after loadPlaylist returns; any of the three
                    // flags turns the result into CANCELLED_LOADING, even when a playlist was
                    // read.
                    if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {

                            if (playlist != null) {

                                // broadcast playlist as loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.MelreTor.AghaniKhalijya.Audio65222" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers reading getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" + ".extra.FILENAME", filename);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // broadcast playlist as failed
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: NOT_FOUND, STALE
                            // or ERROR_LOADING, or still LOADING if the read failed without an
                            // exception.
                            broadcastIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" + ".extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" + ".extra.FILENAME", filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // Reached for a null or empty filename; no file access is tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // create expanded playlist

                Playlist playlist = null;
                Playlist expandedPlaylist = null;

                // use the current playlist
                playlist = currentPlaylist;

                // EXPAND always starts from the shared playlist; if none is loaded, it ends in
                // ERROR_EXPANDING with neither filename nor ID attached.
                if (playlist != null) {

                    final String playlistId = playlist.getId();

                    // get resource IDs
                    int filesResId = intent.getIntExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId = intent.getIntExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra" + ".TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");

                    // A null filename passes the empty-string test, so saving may still be
                    // requested; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before the resources are read so a cancel that arrived early skips
                    // the building work.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {

                        // get resources
                        Resources resources = getResources();

                        if (resources != null) {
                            // expand playlist with the track data from resources

                            this.playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());

                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The builder is seeded with the original ID, title, description,
                                // category, creation time and tracks, then appends the four
                                // resource arrays, so the result keeps the same ID as the current
                                // playlist.
                                expandedPlaylist = this.playlistExpander.setDescription(playlist.getDescription()).setCategory(playlist.getCategory()).setCreatedTime(playlist.getCreatedTime()).setTracks(playlist.getTracks()).addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder's cancel flag is checked after build returns, so a cancelled
                    // expansion is reported as CANCELLED_EXPANDING and the result is not used.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            // broadcast playlist as expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.MelreTor.AghaniKhalijya.Audio65222" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" + ".extra.PLAYLIST_ID", expandedPlaylist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the PLAYLIST_EXPANDED broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist ends this request in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager" +
                        ".extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
            else if (("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager" + ".action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so the flags set
            // here reach a request already running on the worker thread. The CANCEL intent is
            // still passed on to super and later reaches onHandleIntent, where nothing is done
            // with it.
            if ("com.MelreTor.AghaniKhalijya.Audio65222.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.playlistFile != null) {
                    this.playlistFile.state = TaskState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Ends the service, which leads to onDestroy; there the expander is cancelled
                // again if it is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
