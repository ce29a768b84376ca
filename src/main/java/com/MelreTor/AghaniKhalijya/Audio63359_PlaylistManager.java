/*
 * Runs playlist load, expand and save requests on a background worker thread, one intent at a
 * time, and reports each outcome by broadcast. Every step records a PlaylistStatus in a field and
 * in a private SharedPreferences file, so the static status checks can read progress from any
 * context without holding the service. The working playlist lives in a static field. LOAD fills it
 * from a file, EXPAND rebuilds it with extra tracks from string-array resources and may save it,
 * and SAVE writes it out. A CANCEL intent is caught on the main thread in onStartCommand, which
 * flags the running file task or builder and stops the service.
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

public class Audio63359_PlaylistManager extends IntentService
{
    public Audio63359_PlaylistManager()
    {
        //  must invoke superclass constructor (IntentService) to set name of this IntentService
        super("Audio63359_PlaylistManager");
    }
    /**
     * Holds the last value written by setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * File task of the current load or save. Each call to loadPlaylist or savePlaylist replaces
     * it, and onStartCommand or onDestroy may mark it CANCELLED from the main thread.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Builder of the current EXPAND request, kept in a field so a cancel arriving on the main
     * thread can reach it mid-build.
     */
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by
     * this instance report a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, EXPAND
     * and SAVE read it, and other classes reach it through the getter and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the named file and builds a Playlist only when the file's timestamp lies within
     * max_age_millisecs of now. Otherwise it returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING; a max age of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist playlist = null;

        playlistFile = new PlaylistFile();

        if (playlistFile != null)
        {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long current_time = System.currentTimeMillis();
                playlistFile.readFile(this, filename);
                // On cancel or failure the status stays LOADING as the caller set it, and
                // onHandleIntent decides what to report.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return playlist;
                // With the default limit of 86,400,000 ms, a file 90,000,000 ms old gives STALE
                // and no playlist, while one 3,600,000 ms old gives FRESH. A negative age, from a
                // timestamp later than now, also counts as STALE.
                long ages_ago = current_time - playlistFile.timestamp;
                if ((max_age_millisecs > 0) && ((ages_ago < 0) || (ages_ago > max_age_millisecs)))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns the status last committed to this class's preferences file, or UNKNOWN if none was
     * written. valueOf throws on text that is not an enum constant name, but setStatus only stores
     * name(), so stored values round-trip.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager", Context.MODE_PRIVATE);

        // read "STATUS" from private SharedPreferences
        if ((preferences != null) && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * @param filename (name of file within app private data space)
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the write and goes straight to the
        // ERROR_SAVING broadcast below.
        boolean error_saving = ((playlist == null) || (filename == null) || ("".equals(filename)));
        if (!error_saving)
        {
            // Set here as well because EXPAND with save-after-expanding reaches this method
            // without passing through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it. onDestroy leaves the task alone while the
            // status is SAVING.
            playlistFile = new PlaylistFile(playlist);

            if (playlistFile != null)
            {
                try {
                    playlistFile.writeFile(this, filename);
                    // Committed before the broadcast, so a receiver that calls getStatus already
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Skips the shared error path below. That path is reached both by the
                    // validation check and by an IOException from writeFile.
                    return;
                }
                catch (IOException e) { e.printStackTrace(); }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Sets instance variable status and saves it to private SharedPreferences.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // commit() writes synchronously, so the static getStatus reads the new value as soon as
        // this returns. The preferences file name keeps this status apart from the one
        // Audio63362_PlaylistManager stores.
        this.status = status;

        // save "status" to private SharedPreferences

        SharedPreferences preferences = getSharedPreferences(
                "com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Copies the current status into the STATUS extra, so callers set the error status first. The
     * filename and playlist_id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            intent.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, so they reflect the last committed step even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // The file task is marked cancelled only when the status is not SAVING, so a write under
        // way is not cut off by destruction. The builder is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = TaskState.CANCELLED;

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on IntentService's worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within one instance. Other actions, CANCEL included, match no branch and do
     * nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. An extra of 0 or
                // less disables the age check in loadPlaylist.
                long max_age_millisecs = intent.getLongExtra(
                        "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // Cancellation is checked first, so a load cut short reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if (    cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentBroadcast);
                        }
                    }
                    else
                    {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, plus a failed read that left
                        // LOADING. The STATUS extra tells receivers which one applies.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.STATUS", status.name());
                        intentBroadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intentBroadcast);
                    }
                }
            }
            else if ("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever LOAD or setCurrentPlaylist left here. With none, the
                // request ends in ERROR_EXPANDING with no id.
                Playlist tracksOnly = currentPlaylist;

                if (tracksOnly != null)
                {
                    Playlist playlist = null;

                    String id = tracksOnly.getId();

                    // Each id names a string-array resource; an absent extra reads as 0.
                    int files_res_id = intent.getIntExtra(
                            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra(
                            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra(
                            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int types_res_id = intent.getIntExtra(
                            "com.MelreTor.AghaniKhalijya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here. A null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A cancel that arrived before building began skips the build entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, tracksOnly.getId());

                        playlist = null;
                        return;
                    }
                    else if (tracksOnly != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Starts from the existing tracks under the same id and copies title,
                            // category, description and image. It then appends the four resource
                            // arrays as further tracks.
                            playlistExpander = new PlaylistBuilder(
                                    tracksOnly.getId(), tracksOnly.getTracks());
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] types = resources.getStringArray(types_res_id);
                                playlist = playlistExpander
                                        .setTitle(tracksOnly.getTitle()).setCategory(tracksOnly.getCategory())
                                        .setDescription(tracksOnly.getDescription())
                                        .setImage(tracksOnly.getImage()).addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // if expansion has been cancelled meanwhile
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers read the expanded
                            // version.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intentBroadcast);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers get a separate
                        // PLAYLIST_SAVED or ERROR broadcast afterward.
                        if (save_after_expanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, tracksOnly.getId());
                    }
                }
                else // (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.MelreTor.AghaniKhalijya.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Called from the main thread after calling startService(Intent intent) successfully.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Handled here on the main thread rather than queued, so a cancel can reach a request
            // the worker thread is still running.
            if ("com.MelreTor.AghaniKhalijya.Audio63359.PlaylistManager.action.CANCEL".equals(action))
            {
                // Sets the flag and cancels whichever file task or builder is current at this
                // moment.
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping leads to onDestroy, which cancels again any task still pending or
                // running.
                stopSelf();
            }
        }

        // The intent is still passed on, so CANCEL is also queued for onHandleIntent, where no
        // branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
