/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. LOAD reads a PlaylistFile and, if it is fresh
 * enough, stores the result as the static current playlist. EXPAND rebuilds that current playlist
 * with extra tracks taken from string-array resources and can then save it, while SAVE writes the
 * current playlist to a file. Every step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static helpers. CANCEL is caught
 * in onStartCommand on the main thread and flags the running file task and builder, which the
 * worker then checks.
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

public class Audio65215_PlaylistManager extends IntentService {

    /**
     * Action names carry this class's number, so each PlaylistManager class matches only its own
     * actions. The extra keys below carry no number and are the same strings in each of these
     * classes.
     */
    public static final String LOAD = "com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.action.LOAD";
    public static final String EXPAND = "com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.action.EXPAND";
    public static final String SAVE = "com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.action.SAVE";
    public static final String CANCEL = "com.MelreTor.AghaniKhalijya.Audio65215.PlaylistManager.action.CANCEL";

    private static final String N = "com.MelreTor.AghaniKhalijya."; //$NON-NLS-1$
    public static final String FILENAME = N + "PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    public static final String MAX_AGE_MILLISECS = N + "PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    public static final String PLAYLIST_ID = N + "PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    public static final String FILES_RES_ID = N + "PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    public static final String TITLES_RES_ID = N + "PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    public static final String DESCRIPTIONS_RES_ID = N + "PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    public static final String TRACK_TYPES_RES_ID = N + "PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    public static final String SAVE_AFTER_EXPANDING = N + "PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    public static final String STATUS = N + "PlaylistManager.extra.STATUS"; //$NON-NLS-1$

    /**
     * Every broadcast this service sends has one of these actions and the default category.
     */
    public static final String PLAYLIST_LOADED = N +
        "Audio65215.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    public static final String PLAYLIST_NOT_LOADED = N +
        "Audio65215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    public static final String PLAYLIST_EXPANDED = N +
        "Audio65215.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    public static final String PLAYLIST_SAVED = N +
        "Audio65215.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    public static final String ERROR = N +
        "Audio65215.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 is computed in int arithmetic, which fits below
     * 2,147,483,647 before it is widened to long.
     */
    public static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * The preferences file name includes this class's number, so the status stored here is kept
     * apart from the other PlaylistManager classes.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES =
        N + "Audio65215.PlaylistManager"; //$NON-NLS-1$
    private static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$
    /**
     * The fields are volatile because the worker thread assigns them and onStartCommand and
     * onDestroy read them on the main thread to cancel the running task.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistBuilder expander;
    /**
     * The field is static, so it outlives any one service instance and is shared with
     * setCurrentPlaylist. EXPAND and SAVE act on whatever it holds when their intent is handled.
     */
    private static Playlist currentPlaylist;
    /**
     * Only onStartCommand sets this, and nothing resets it. Once it is set, every later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio65215_PlaylistManager() {
        super("Audio65215_PlaylistManager"); //$NON-NLS-1$
        // Only the field starts as UNKNOWN. The preferences keep the last stored value until
        // setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Intents arrive here one at a time in the order they were started. A SAVE queued after a LOAD
     * therefore sees the playlist that LOAD stored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            boolean saveAfterExpanding = false;
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing extra means one day. Zero or a negative value turns off the age check
                // in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The expander check also covers a builder that an earlier EXPAND left
                    // cancelled.
                    if (!cancelled && (store == null || !store.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent next = new Intent();
                                next.setAction(PLAYLIST_LOADED);
                                next.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is set before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                Audio65215_PlaylistManager.currentPlaylist = playlist;
                                next.putExtra(FILENAME, filename);
                                sendBroadcast(next);
                            }
                        }
                        else {
                            // If nothing was loaded and nothing was cancelled, the STATUS extra
                            // holds whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
                            // or still LOADING when the read failed without throwing.
                            final Intent next = new Intent();
                            next.setAction(PLAYLIST_NOT_LOADED);
                            next.addCategory(Intent.CATEGORY_DEFAULT);
                            next.putExtra(STATUS, status.name());
                            next.putExtra(FILENAME, filename);
                            sendBroadcast(next);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if setCurrentPlaylist replaces the
                // static during the build.
                final Playlist original = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (original != null) {
                    playlistId = original.getId();
                    // Missing ids default to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for any id that names no resource.
                    final int filesResId =
                        intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // An empty filename always turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    saveAfterExpanding =
                        "".equals(filename) ? //$NON-NLS-1$
                            false :
                                intent.getBooleanExtra(
                                    SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.getId());
                        return;
                    }
                    else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistBuilder(original.getId(), original.getTitle());
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(
                                    filesResId);
                                final String[] titles = res.getStringArray(
                                    titlesResId);
                                final String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                                final String[] trackTypes = res.getStringArray(
                                    trackTypesResId);
                                // The builder copies the original's description, times and tracks,
                                // then appends the four resource arrays.
                                playlist = expander.setDescription(original.getDescription()).setCreatedTime(original.getCreatedTime()).setTracks(original.getTracks()).setModifiedTime(original.getModifiedTime()).addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested first, so a playlist built before the cancel arrived
                    // is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent next = new Intent();
                            next.setAction(PLAYLIST_EXPANDED);
                            next.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio65215_PlaylistManager.currentPlaylist = playlist;
                            next.putExtra(PLAYLIST_ID, playlist.getId());
                            sendBroadcast(next);
                        }
                        // Saving comes after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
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
            else if (SAVE.equals(action)) {
                // SAVING is set before writing so that onDestroy leaves the file task running.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING. The writer is kept in store so that
     * onStartCommand can cancel it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);
            if (store == null) {
                return;
            }
            try {
                store.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent next = new Intent();
                next.setAction(PLAYLIST_SAVED);
                next.addCategory(Intent.CATEGORY_DEFAULT);
                next.putExtra(FILENAME, filename);
                sendBroadcast(next);
                return;
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before the read, so age is measured from when loading began.
                // For example, with a maximum of 86,400,000 and a timestamp 90,000,000 ms old, the
                // file is STALE and null is returned. A timestamp ahead of the clock gives a
                // negative age, which is also STALE. A cancelled or failed read sets no status
                // here.
                final long now = System.currentTimeMillis();
                store.readFile(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = now - store.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (final FileNotFoundException fnf) {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so pollers see the new value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
            PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf accepts only PlaylistStatus names,
     * which are the only values setStatus writes.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
            contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                s = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio65215_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent next = new Intent();
        next.setAction(ERROR);
        next.addCategory(Intent.CATEGORY_DEFAULT);
        next.putExtra(STATUS, status.name());
        if (filename != null)
            next.putExtra(FILENAME, filename);
        if (playlistId != null)
            next.putExtra(PLAYLIST_ID, playlistId);
        sendBroadcast(next);
    }

    @Override
    public void onDestroy() {
        // A write in progress is not flagged while status is SAVING. Otherwise a pending or
        // running file task is marked cancelled through its state field.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before super queues the intent, so CANCEL takes effect at once
     * instead of waiting behind queued work. The CANCEL intent is still queued, and its branch in
     * onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
