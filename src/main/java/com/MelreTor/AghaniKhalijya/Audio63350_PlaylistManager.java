/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A load reads a PlaylistFile, checks its age and puts
 * the result in the static currentPlaylist. An expand takes that playlist, adds tracks from four
 * string-array resources through a PlaylistBuilder and replaces currentPlaylist. A save writes
 * currentPlaylist through a new PlaylistFile. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so other components can poll it through the static helpers, while a
 * cancel intent caught on the main thread flags the running task and stops the service.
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
 * Expand and save both work on currentPlaylist, so one of a successful load, an expand or
 * setCurrentPlaylist must come first or they end in ERROR_EXPANDING or ERROR_SAVING.
 */
public class Audio63350_PlaylistManager extends IntentService {

    /////// Constants ///////

    private static final String TAG = "Audio63350_PlaylistManager";

    /**
     * This preferences file holds only the persisted status under PREF_STATUS; getStatus reads the
     * same file from any context, so renaming it hides every status stored earlier.
     */
    private static final String SHARED_PREFERENCES =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager";

    /**
     * The four action strings pick the branch in onHandleIntent; only the CANCEL action is also
     * acted on in onStartCommand.
     */
    public static final String ACTION_LOAD_PLAYLIST =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL_PLAYLIST_MANAGER =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts: LOADED and SAVED carry the filename, EXPANDED the playlist id, NOT_LOADED
     * the status and filename, and ERROR the status plus whichever of filename or id is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.MelreTor.AghaniKhalijya.Audio63350.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys serve both directions: requests carry filename, age limit, resource ids and the
     * save flag, while broadcasts carry filename, playlist id and status.
     */
    public static final String EXTRA_FILENAME =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS";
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
    /**
     * Key under which setStatus stores the status enum's name.
     */
    private static final String PREF_STATUS = "STATUS";

    /////// Fields ///////

    private static Playlist currentPlaylist;
    /**
     * Holds the PlaylistFile of the latest load or save so cancel and onDestroy can reach it;
     * volatile because those run on the main thread while onHandleIntent replaces it on the worker
     * thread.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * Builder of the latest expand, kept in a field for the same cross-thread cancel.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never cleared, so every later request handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status set; broadcastError and the NOT_LOADED broadcast read it, so it has
     * to be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /////// IntentService Overrides ///////

    public Audio63350_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Allows a clean shutdown to occur, e.g., cancelling blocking operations
        // and cleaning up.
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches a load
            // or expand already running on the worker instead of waiting behind it.
            if (action != null && ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Marking the store cancelled makes the check after readFile in loadPlaylist
                    // skip building a playlist.
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy also cancels whatever store or builder is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the expand branch can turn this on.
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 86,400,000 ms, one day; a value of zero or below turns
                // the age check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; a null
                // filename is left out of the error extras.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Results go out only if no cancel arrived, the store did not report failure
                    // and no builder was cancelled; any other case, including a failed store, sets
                    // CANCELLED_LOADING and broadcasts an error.
                    if (!cancelled && (playlistStore == null || !playlistStore.hasFailed()) &&
                            (expander == null || !expander.isCancelled())) {
                        // Broadcast results
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Failed.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is the one loadPlaylist set, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on currentPlaylist; with none present it fails at once with
                // ERROR_EXPANDING and an error holding neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    // All four array resource ids must be supplied: 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename leaves the choice to the
                    // extra, and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(filename)) {
                        // Filename not specified
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before building returns early with the playlist id in
                    // the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building so a cancel from
                            // the main thread can stop it mid-build.
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the source's id, title, image,
                                // description and url and gains the tracks from the four parallel
                                // arrays.
                                expandedPlaylist = expander
                                        .setId(playlist.getId())
                                        .setImage(playlist.getImage())
                                        .setDescription(playlist.getDescription())
                                        .setUrl(playlist.getUrl())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The cancel check comes first, so a build cancelled part way is reported as
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast result
                        if (expandedPlaylist != null) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist becomes the expanded playlist before the broadcast,
                            // so a later save request writes the expanded one.
                            currentPlaylist = expandedPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(intentBroadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED and
                        // then SAVED or an error, and the stored status ends as SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left as it is so its write is not marked
        // cancelled; otherwise a pending or running store is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }
        // A builder still pending or running is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /////// Static Methods ///////

    static Playlist getCurrentPlaylist() {
        // currentPlaylist is static, so it outlives this service instance and is shared by every
        // caller in the process.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        // Lets other components supply the playlist that expand and save work on.
        currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status from any context and returns UNKNOWN when none is stored; a
        // stored name that PlaylistStatus lacks makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they reflect the last setStatus call even
        // after the service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /////// Private Methods ///////

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                // now is taken before the read, so age is measured from its start; for example a
                // timestamp one hour earlier gives age 3,600,000 ms, within the one-day default,
                // so the playlist is built and status becomes FRESH.
                long now = System.currentTimeMillis();
                playlistStore.readFile(this, filename);
                // When the store is marked failed or cancelled without throwing, no status is
                // set here and null is returned.
                if (!playlistStore.hasFailed() && !playlistStore.isCancelled()) {
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless the limit is zero or below.
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);  // Playlist too old to use
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, with no stack trace; other IO
                // errors are printed and give ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on every path except a fresh playlist.
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename and a failed write all fall through to
        // ERROR_SAVING and an error broadcast; success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store wraps the playlist and replaces any load store, so the saving check in
            // onDestroy applies to this one.
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                // Status becomes SAVED only after writeFile returns without throwing.
                playlistStore.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves it out.
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status name, so callers set the status first; a null
        // filename or id is left out of the extras.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the write so any broadcast sent next reads the new value.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows.
                editor.commit();
            }
        }
    }
}
