/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a broadcast using the action strings below. Every step records its
 * progress as a PlaylistStatus, both in a field and in a private preferences file, so static
 * helpers can query the state from any context without a service instance. The playlist itself
 * lives in a static field that load and expand replace and save reads. A cancel request is caught
 * in onStartCommand on the calling thread, and flags the running file or builder task so the
 * worker notices it after its current step.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues requests and handles them strictly in arrival order, so a second load or
 * save waits until the current one returns from onHandleIntent.
 */
public class Audio63369_PlaylistManager extends IntentService {
    // Intent Actions
    public static final String ACTION_LOAD =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.action.CANCEL";

    // Broadcast Actions
    public static final String BCAST_ERROR =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.ERROR";
    public static final String BCAST_PLAYLIST_LOADED =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Intent/Broadcast Data Type Extras
    public static final String EXTRA_FILENAME =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID";

    // Preference names
    public static final String PREFS_NAME =
            "com.MelreTor.AghaniKhalijya.Audio63369.PlaylistManager";
    /**
     * The status name is stored under this key in a preferences file scoped to this class, so
     * readStatus and the isExpanding, isLoadingOrExpanding and isSavingOrExpanding helpers see
     * only this service's progress.
     */
    public static final String PREFS_KEY_STATUS = "STATUS";

    // Current playlist, status and running tasks
    private static Playlist playlist;
    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent read or write task; each load and save replaces it, and a cancel
     * request flags it CANCELLED.
     */
    private volatile PlaylistFile file;
    /**
     * Holds the builder of the most recent expand, so cancel and onDestroy can stop it while build
     * runs.
     */
    private volatile PlaylistBuilder expander;

    // Other data members
    private volatile boolean cancelled;

    /**
     * Returns whatever load or expand last published, or null before the first success in this
     * process.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns a playlist only when the file is fresh. A stale, missing or unreadable file yields
     * null with status STALE, NOT_FOUND or ERROR_LOADING; a cancelled or failed read returns null
     * and leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist returnValue = null;
        file = new PlaylistFile();
        PlaylistStatus newStatus;

        if (file != null) {
            try {
                // The clock is read before the file, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                file.readFile(this, filename);
                if (file.isCancelled() || file.hasFailed()) {
                    return null;
                }
                long last = file.timestamp;
                long age = now - last;
                // A max age of zero or less turns the check off, and a negative age (stored
                // timestamp in the future) also counts as stale. With the default of 86,400,000
                // ms, a file written 90,000,000 ms ago is STALE and no playlist is built.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                } else {
                    returnValue = file.createPlaylist(this);
                    newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);
                }
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return returnValue;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            returnValue = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    /**
     * The field is static, so the playlist outlives this service instance and is shared with every
     * caller in the process.
     */
    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Writes the playlist to filename and broadcasts SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException from the write sets ERROR_SAVING and broadcasts an
     * error instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        file = new PlaylistFile(playlist);
        if (file == null) {
            return;
        }
        try {
            file.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent saved = new Intent();
            saved.setAction(BCAST_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(saved);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name. commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREFS_KEY_STATUS, newStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * The status extra carries the current status name, so setStatus must run before this for
     * receivers to see the right failure.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent error = new Intent();
        error.setAction(BCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(error);
    }

    /**
     * These helpers read the persisted value rather than the field, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public Audio63369_PlaylistManager() {
        super("Audio63369_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A task still pending or running is flagged CANCELLED, unless the status is SAVING, in
        // which case the save in progress is left unflagged.
        if (status != PlaylistStatus.SAVING && file != null && (file.isPending() || file.isRunning())) {
            // Check that the file is not currently being saved by making sure the status is not set
            // to SAVING
            file.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop the builder if it is still working
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Every branch except cancel sets a status
     * and sends a broadcast describing the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // This is persisted first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, computed as
                // an int and widened to long.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority over any result. Even a playlist that loaded
                // successfully is dropped, and CANCELLED_LOADING is broadcast.
                if (cancelled || (file != null && file.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent loaded = new Intent();
                        loaded.setAction(BCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so a receiver that calls
                        // getPlaylist sees the new one.
                        setPlaylist(loadedPlaylist);
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loaded);
                    }
                } else {
                    // EXTRA_STATUS tells receivers whether the file was STALE, NOT_FOUND or
                    // unreadable. After a read that reported failure without throwing, it still
                    // says LOADING.
                    final Intent notLoaded = new Intent();
                    notLoaded.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the current static playlist and rebuilds its track list
                // from four string-array resources named by the intent's extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = playlist;
                final String playlistId;
                if (newPlaylist != null) {
                    // The id is captured up front, so the error broadcasts below can still name
                    // the playlist after newPlaylist is set to null.
                    playlistId = newPlaylist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the flag is true and the filename is not
                    // empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterCreate = !"".equals(savedFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // At this point we need to check if this task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylist.getId());
                        newPlaylist = null;
                        return;
                    } else if (newPlaylist != null) {
                        // Load the list of media files for this playlist
                        Resources res = getResources();
                        if (res != null) {
                            // Reconstruct track list
                            expander = new PlaylistBuilder(newPlaylist.getId(), newPlaylist.getTitle());
                            if (expander == null) {
                                newPlaylist = null;
                            } else {
                                // Resource ids default to 0 when an extra is missing.
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no array.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] mimeTypes = res.getStringArray(types);
                                // The builder copies the id, title, description, image, category
                                // and language of the current playlist, then adds the tracks from
                                // the four resource arrays.
                                newPlaylist = expander
                                        .setDescription(newPlaylist.getDescription())
                                        .setImage(newPlaylist.getImage())
                                        .setCategory(newPlaylist.getCategory())
                                        .setLanguage(newPlaylist.getLanguage())
                                        .addTracks(files, titles, descriptions, mimeTypes).build();
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // A cancel that reached the builder during build wins over its result, which
                    // is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction(BCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(newPlaylist);
                            expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                            sendBroadcast(expanded);
                        }
                    }
                    // This runs after EXPANDED is broadcast, so receivers get the expanded notice
                    // first and then a SAVED or error broadcast.
                    if (saveAfterCreate) {
                        savePlaylist(newPlaylist, savedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently published. If there is none, savePlaylist
                // turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Nothing here resets this flag, so once set it also stops later load and expand
                // requests handled by this instance.
                cancelled = true;
                if (file != null) {
                    file.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its cleanup of
                // any task still running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
