/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by each Intent's action and reporting each outcome as a broadcast with
 * CATEGORY_DEFAULT. Every status change is mirrored into private SharedPreferences by setStatus,
 * so the static query helpers can read it from any ContextWrapper. The playlist itself lives in a
 * static field shared by all instances. A load fills that field, an expand replaces it with a
 * builder-made copy that adds tracks from string-array resources, and a save writes it to a file.
 * Cancel intents are acted on in onStartCommand on the main thread, which flags the instance and
 * cancels the running file or builder task.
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

public class Audio63343_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS";
    public static final String INTENT_PLAYLIST_SAVED = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String INTENT_PLAYLIST_LOADED = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_PLAYLIST_NOT_LOADED = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_PLAYLIST_EXPANDED = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_ERROR = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager.broadcast.ERROR";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum file age used when a load intent
     * carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    private static final String PLAYLIST_MANAGER_PREFS = "com.MelreTor.AghaniKhalijya.Audio63343.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
    /**
     * Static, so the loaded or expanded playlist outlives the service instance and stays visible
     * to getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread creates these tasks while onStartCommand and onDestroy
     * read them on the main thread to cancel them; they hold the last task started and are not
     * cleared when it ends.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * it, and onDestroy checks it so a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset here, so every later request handled by this same
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Audio63343_PlaylistManager() {
        super("Audio63343_PlaylistManager");
    }

    // Load the playlist synchronously, called from onHandleIntent()
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long curTimeMillis = System.currentTimeMillis();
                playlistFile.readFile(this, filename);
                // A read that is cancelled or fails without throwing leaves the status at LOADING
                // and returns null.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // We're done loading. Check the file age
                    long fileLifespan = curTimeMillis - playlistFile.timestamp;
                    // A max age of zero or less turns the age check off. Example: a max age of
                    // 86,400,000 and a timestamp 1,000 ms before now give a lifespan of 1,000,
                    // which is in range, so the status is FRESH. A timestamp later than now gives
                    // a negative lifespan and counts as STALE.
                    if ((maxAgeMillisecs <= 0) || ((fileLifespan >= 0) && (fileLifespan <= maxAgeMillisecs))) {
                        loadedPlaylist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        /* playlist is stale, needs to be up-dated */
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file is kept apart from other I/O errors, so the not-loaded broadcast
                // carries NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Get the status of the playlist manager
     *
     * @param context
     * @return The stored status, or <code>UNKNOWN</code> if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns the name stored by setStatus; Enum.valueOf throws IllegalArgumentException if
        // the stored string is not a PlaylistStatus constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREF_NAME_STATUS))
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get the current playlist
     *
     * @return The current playlist if one was previously loaded or expanded, or
     * <code>null</code> if there is no current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     *
     * @param playlist The playlist to set as current play list.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Expand the given playlist synchronously, called from onHandleIntent()
    private Playlist expandPlaylist(Playlist sourcePlaylist,
            int filesResourceId, int titlesResourceId, int descriptionsResourceId, int trackTypesResourceId) {
        Playlist expandedPlaylist = null;

        if (sourcePlaylist != null) {
            Resources r = getResources();

            if (r != null) {
                // Stored in a field, not a local, so onStartCommand and onDestroy can cancel the
                // builder while build runs.
                playlistExpander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getTitle());

                if (playlistExpander != null) {
                    // Each id comes from an intent extra that defaults to 0, which is not a valid
                    // resource id, so all four extras must be supplied.
                    String[] filePathNames = r.getStringArray(filesResourceId);
                    String[] titles = r.getStringArray(titlesResourceId);
                    String[] descriptions = r.getStringArray(descriptionsResourceId);
                    String[] trackTypes = r.getStringArray(trackTypesResourceId);

                    // The copy keeps the source's id, title, description, author, created time and
                    // version and gets the four arrays through addTracks. A null result is
                    // reported by the caller as ERROR_EXPANDING.
                    expandedPlaylist = playlistExpander.setDescription(sourcePlaylist.getDescription())
                            .setAuthor(sourcePlaylist.getAuthor())
                            .setCreatedTime(sourcePlaylist.getCreatedTime())
                            .setVersion(sourcePlaylist.getVersion())
                            .addTracks(filePathNames, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }

        return expandedPlaylist;
    }

    // Save the given playlist to a file
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // A null playlist, a null or empty name, or an IOException from writeFile all fall through
        // to ERROR_SAVING and an error broadcast carrying the name, which may be null.
        if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field with a writer means a cancel now targets this write rather than
            // any earlier read.
            playlistFile = new PlaylistFile(currentPlaylist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.writeFile(this, filename);
                // The saved broadcast goes out only after SAVED is stored, and the return skips
                // the error status below.
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedNotification(filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void sendPlaylistSavedNotification(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio63343_PlaylistManager.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Determines if an expand task is in progress, according to the stored status.
     *
     * @param context the context whose preferences hold the status
     * @return <code>true</code> if the expand task is in progress, or
     * <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the instance field, so they work
        // from any component even when no service is running. SAVED and EXPANDED count as
        // finished.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts sent right after this call carry the new value.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_STATUS, status.name());
                // commit writes synchronously, so getStatus on another thread sees the new status
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller must set the status before this call, because the intent reports whatever
        // this.status holds at send time.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running read is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = TaskState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to do our
     * work, but it will not affect the UI responsiveness.
     *
     * @param intent The Intent that started the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch stores a working status first, so the is...ing helpers report the
            // request while it runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default; zero or less disables the age
                // check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        Audio63343_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name skips the read and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks any result. The flag, the read task, or a builder left
                    // from an earlier expand on this instance each turn the outcome into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
                                  || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(INTENT_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful, fresh load;
                            // loadPlaylist has already stored FRESH.
                            currentPlaylist = loadedPlaylist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // Covers stale, missing, unreadable and silently failed reads; the status
                        // extra (STALE, NOT_FOUND, ERROR_LOADING or still LOADING) tells receivers
                        // which one.
                        Intent i = new Intent();
                        i.setAction(INTENT_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The static field is read once, so the whole request works on one source even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = sourcePlaylist.getId();
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The same filename extra names the file the expanded playlist is saved to.
                    final String postExpandSaveFile = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveToFile = false;

                    // An absent name is null, which is not equal to "", so the save flag is still
                    // read; savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(postExpandSaveFile))
                        saveToFile = intent.getBooleanExtra(Audio63343_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion, and the return
                    // leaves currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else
                        expandedPlaylist = expandPlaylist(sourcePlaylist,
                                filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);

                    // Catches a cancel that landed while the builder was running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(INTENT_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded copy becomes current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast, so receivers get the
                        // expanded broadcast first and then a saved or error broadcast.
                        if (saveToFile) {
                            savePlaylist(expandedPlaylist, postExpandSaveFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds; if nothing was loaded or expanded, the
                // request ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (Audio63343_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread when the intent arrives, ahead of queued work, so it
            // can reach a load or expand already running on the worker thread.
            if (Audio63343_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                // The flag, the read-task state and the builder are all set, so the work stops at
                // whichever stage it has reached.
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Asks the service to stop; onDestroy then cancels any task still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService and queued, and onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
