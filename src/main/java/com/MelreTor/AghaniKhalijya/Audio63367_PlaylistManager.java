/*
 * Runs the LOAD, EXPAND and SAVE requests for one playlist on IntentService's worker thread and
 * answers each with a broadcast whose action names this manager. LOAD reads a file and accepts it
 * only if it is within an age limit. EXPAND rebuilds the loaded playlist with tracks from four
 * string-array resources and can save the result. SAVE writes the current playlist. State is
 * shared in three ways: a static playlist that persists across service instances, volatile fields
 * that onStartCommand and onDestroy use to cancel work from the main thread, and a status
 * committed to this manager's own preferences file for the static query helpers.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63367_PlaylistManager
        extends IntentService
{
    /**
     * The superclass uses this name for the single background thread that processes queued
     * intents.
     */
    public Audio63367_PlaylistManager()
    {
        super("Audio63367_PlaylistManager");
    }

    /**
     * Mirrors the persisted status for this instance; error and not-loaded broadcasts copy it, and
     * onDestroy reads it from the main thread.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever file task is current, load or save, so cancellation from the main thread can
     * set its state.
     */
    private volatile PlaylistFile storage;

    /**
     * Only the most recent expansion's builder is kept; onStartCommand and onDestroy cancel it
     * through this field.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Raised by CANCEL and never reset here, so one CANCEL makes every later load or expansion in
     * this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so a playlist loaded by one run of the service is still there for an EXPAND or SAVE
     * handled by a later instance in the same process.
     */
    private static Playlist playlist;

    static Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Creates a new PlaylistFile, reads it, and builds a playlist only if the read went through
     * and the file's age passes the check. Cancellation or failure without an exception returns
     * null and sets no status here, leaving LOADING for the caller to report.
     */
    private Playlist loadPlaylist(
            final String fileName,
            final long maxAgeMillis)
    {
        Playlist playlist = null;
        storage = new PlaylistFile();
        if (storage != null)  {
            try {
                // The current time is taken first, so a slow read does not add to the file's
                // measured age.
                final long now = System.currentTimeMillis();
                storage.readFile(
                        this, fileName);
                if (!storage.isCancelled() &&
                        !storage.hasFailed()) {
                    // Example: with a 3,600,000 ms limit and a timestamp 5,400,000 ms old, the age
                    // exceeds the limit, so the status becomes STALE and null is returned.
                    final long fileAge =
                            now - storage.timestamp;
                    // maxAgeMillis of 0 or less accepts any age, even a timestamp in the future;
                    // with a positive limit, a negative age is rejected.
                    if ((maxAgeMillis <= 0L)      ||
                            ((fileAge >= 0L)      &&
                                    (fileAge <= maxAgeMillis))) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // Kept apart from general IOException so the caller can report NOT_FOUND instead
                // of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Static query over the persisted status, so callers need only a context. A missing STATUS key
     * gives UNKNOWN, and stored values always come from name(), so they map back through valueOf.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper
                        .getSharedPreferences(
                                "com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager",
                                MODE_PRIVATE);
        if ((preferences != null) &&
                (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences
                    .getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    /**
     * Replaces the shared playlist directly; EXPAND and SAVE then operate on it.
     */
    static void setPlaylist(Playlist playlist) {
        Audio63367_PlaylistManager.playlist = playlist;
    }

    /**
     * The playlist and file name are both required, and an empty name counts as missing. Success
     * commits SAVED and broadcasts PLAYLIST_SAVED; rejection or a write error commits ERROR_SAVING
     * and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        if ((playlist != null) && (fileName != null) &&
                !"".equals(fileName)) {
            // Having SAVING in place during the write keeps onDestroy from marking the file task
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistFile(playlist);
            if (storage == null) {
                return;
            }

            try {
                storage.writeFile(this, fileName);
                // SAVED is persisted before the broadcast goes out, so listeners querying the
                // status see the finished save.
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent =
                        new Intent();
                playlistSavedIntent.setAction(
                        "com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(
                        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                        fileName);
                sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Shared tail for bad arguments and write failures; the name is attached to the error only
        // if non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Each change goes both to the field and to this class's own preferences file, so managers
     * with a different file name keep separate status values.
     */
    private void setStatus(
            final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences preferences =
                getSharedPreferences(
                        "com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null)  {
            final SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null)  {
                editor.putString("STATUS", status.name());
                // Synchronous commit means the new status is durable and visible to readStatus
                // before this method returns.
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field into the broadcast, so the status must be set beforehand;
     * the name and id extras are optional and omitted when null.
     */
    private void broadcastError(
            final String fileName,
            final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null) {
            errorIntent.putExtra(
                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These status checks read preferences, not the service, so they give the last recorded state
     * even when no instance is running.
     */
    static boolean isExpanding(
            final ContextWrapper contextWrapper)
    {
        return(readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(
            final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status =
                readStatus(contextWrapper);
        return(status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(
            final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status =
                readStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is spared; otherwise an active file task is set to CANCELLED. An active
     * builder is cancelled in every case before the superclass shuts down the worker.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                storage != null &&
                (storage.isPending() ||
                        storage.isRunning())) {
            storage.state =
                    TaskState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() ||
                        expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here sequentially on its worker thread; cancellation comes
     * only through the shared volatile fields set by onStartCommand.
     */
    @Override
    protected void onHandleIntent(
            final Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.action.LOAD"
                            .equals(action)) {
                // Stored first so isLoadingOrExpanding reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(
                                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, 24 hours, when the extra is absent.
                final long maxAgeMillis =
                        intent.getLongExtra(
                                "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // An empty or missing file name is an immediate ERROR_LOADING, with no file
                // access.
                if (fileName != null &&
                        !"".equals(fileName)) {
                    final Playlist playlist =
                            loadPlaylist(fileName,
                                    maxAgeMillis);
                    // Any of the flag, a cancelled file task or a cancelled builder marks the load
                    // as cancelled, so a CANCEL that lands after the read finished still discards
                    // its playlist.
                    if (!cancelled &&
                            (storage == null ||
                                    !storage.isCancelled()) &&
                            (expander == null ||
                                    !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent doneIntent = new Intent();
                                doneIntent.setAction(
                                        "com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                doneIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Storing the playlist before the broadcast guarantees getPlaylist
                                // returns it to any PLAYLIST_LOADED receiver.
                                Audio63367_PlaylistManager.playlist = playlist;
                                doneIntent.putExtra(
                                        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                                        fileName);
                                sendBroadcast(
                                        doneIntent);
                            }
                        } else {
                            // The not-loaded broadcast carries the status that explains the null:
                            // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed
                            // read with no exception.
                            final Intent notDoneIntent = new Intent();
                            notDoneIntent.setAction(
                                    "com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notDoneIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            notDoneIntent.putExtra(
                                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS",
                                    status.name());
                            notDoneIntent.putExtra(
                                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME",
                                    fileName);
                            sendBroadcast(notDoneIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.action.EXPAND"
                            .equals(action)) {
                // Set before the playlist is checked, so a missing playlist briefly persists
                // EXPANDING before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on the static playlist rather than on intent data, so it needs an
                // earlier LOAD or setPlaylist.
                final Playlist playlist = Audio63367_PlaylistManager.playlist;
                if (playlist != null) {
                    final String playlistId =
                            playlist.getId();
                    // Each array resource id defaults to 0 when its extra is missing.
                    final int trackFilesResourceId =
                            intent.getIntExtra(
                                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int trackTitlesResourceId =
                            intent.getIntExtra(
                                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int trackDescriptionsResourceId =
                            intent.getIntExtra(
                                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(
                                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String fileName =
                            intent.getStringExtra(
                                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");
                    // Example: SAVE_AFTER_EXPANDING true and FILENAME absent gives null, which is
                    // not equal to "", so saving is attempted and savePlaylist reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(fileName) &&
                                    intent.getBooleanExtra(
                                            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false));
                    Playlist expandedPlaylist = null;
                    // Checking the flag here avoids building at all after a CANCEL; the early
                    // return bypasses the outcome handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources resources  =
                                getResources();
                        if (resources != null) {
                            // Publishing the builder through the volatile field before building
                            // lets a concurrent CANCEL reach it.
                            expander =
                                    new PlaylistBuilder(
                                            playlist.getId(),
                                            playlist.getTitle());
                            if (expander != null) {
                                final String[] trackLocations =
                                        resources.getStringArray(
                                                trackFilesResourceId);
                                final String[] trackTitles =
                                        resources.getStringArray(
                                                trackTitlesResourceId);
                                final String[] trackDescriptions =
                                        resources.getStringArray(
                                                trackDescriptionsResourceId);
                                final String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesResourceId);
                                // Copies the current playlist's metadata onto the builder, adds
                                // tracks from the four parallel arrays, and builds the result.
                                expandedPlaylist =
                                        expander.setId(playlist.getId())
                                                .setTitle(playlist.getTitle())
                                                .setDescription(playlist.getDescription())
                                                .setImage(playlist.getImage())
                                                .addTracks(
                                                        trackLocations,
                                                        trackTitles,
                                                        trackDescriptions,
                                                        trackTypes)
                                                .build();
                            }
                        }
                    }
                    // A cancelled builder wins over any result it produced; otherwise a non-null
                    // playlist is success, and null is ERROR_EXPANDING.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent doneIntent = new Intent();
                            doneIntent.setAction(
                                    "com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            doneIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before receivers of
                            // PLAYLIST_EXPANDED are told.
                            Audio63367_PlaylistManager.playlist = expandedPlaylist;
                            doneIntent.putExtra(
                                    "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(doneIntent);
                        }
                        // The optional save runs only after the expansion is reported, so
                        // listeners receive PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an
                        // error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // The error carries no extras beyond the status because there is neither a
                    // file name nor a playlist to name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.action.SAVE"
                            .equals(action)) {
                // Saves whatever the static playlist currently holds; a missing playlist or file
                // name becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        Audio63367_PlaylistManager.playlist,
                        intent
                                .getStringExtra(
                                        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancelling is handled in onStartCommand
                "com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.action.CANCEL"
                        .equals(action);
            }
        }
    }

    /**
     * Called on the main thread for every incoming intent, so a CANCEL takes effect here while
     * onHandleIntent may still be busy.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int          flags,
                              final int          startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.MelreTor.AghaniKhalijya.Audio63367.PlaylistManager.action.CANCEL"
                            .equals(action)) {
                // Raises the flag and cancels both the file task and the builder, covering work
                // not yet started as well as work in progress.
                cancelled = true;;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which triggers onDestroy and its cancellation checks.
                stopSelf();
            }
        }
        // The superclass still queues the intent; a CANCEL queued this way falls into the last
        // branch of onHandleIntent and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
