/*
 * Owns the single MediaPlayer that plays a bound screen's playlist. Actions arrive through
 * onStartCommand, while bound screens call the public methods directly; both lead to play, pause,
 * resume or stop. play() releases any previous player, picks the data source from the track type
 * and prepares asynchronously; onPrepared starts playback, and onCompletion asks the playlist for
 * the next track. Every state change is copied into the playlist and broadcast, and for live
 * streams a separate thread reads in-band titles and posts them back to the main thread.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays the current track of the playlist a screen hands over. The screens bind to it for its
 * state and send it the play, pause, stop, previous and next actions; it tells them what changed
 * through broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.MelreTor.AghaniKhalijya.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.MelreTor.AghaniKhalijya.audio.action.PAUSE";
    static final String ACTION_STOP = "com.MelreTor.AghaniKhalijya.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.MelreTor.AghaniKhalijya.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.MelreTor.AghaniKhalijya.audio.action.NEXT";
    static final String ACTION_PLAY_IF_PAUSED = "com.MelreTor.AghaniKhalijya.audio.action.PLAY_IF_PAUSED";
    /**
     * Prefixes that extra names and broadcast actions are appended to, as in BROADCAST +
     * "STATE_CHANGED".
     */
    private static final String EXTRA = "com.MelreTor.AghaniKhalijya.extra.";
    private static final String BROADCAST = "com.MelreTor.AghaniKhalijya.broadcast.";

    /**
     * Handed over by a bound screen and null until then, so each use checks it first.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only by refresh, to start a stopped player when a playlist arrives.
     */
    private boolean autoPlay;
    /**
     * Main-thread handler that the title thread posts onto, so streamTitle and the broadcasts are
     * touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The live stream's song now playing, as its in-band metadata last named it. */
    private String streamTitle;
    /** The connection that reads the playing live stream's titles; null for other tracks. */
    private volatile HttpURLConnection titleConnection;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The default -1 is never a valid index. For example, while paused on track 2, PLAY
            // with index 2 resumes where it stopped, while index 3 loads track 3 from the start;
            // an invalid index changes nothing.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
                    && AudioItem.isSameItem(currentItem, playlist.getCurrentItem())) {
                resume();
            } else if (playlist != null && playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
                play();
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() and advance() report whether the current index moved, and only then is a
            // track loaded.
            if (playlist != null && playlist.previous()) {
                play();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
                play();
            }
        }
        // If the system kills the service, it is not recreated just to carry on.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player and stops any title reader before the service goes away.
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Brings a newly handed playlist up to date with the player: it takes the player's state, and
     * with auto-play set a stopped player starts its current track.
     */
    public void refresh() {
        if (playlist == null) {
            return;
        }
        playlist.setPlaybackState(state);
        // Requires a current track, since play() reads it without checking.
        if (autoPlay && state == PlaybackState.Stopped && playlist.getCurrentItem() != null) {
            play();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public void setPlaylistMode(PlaylistMode mode) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the current track is a remote one that plays from the network, not from the
     * audio cache's copy.
     */
    public boolean isStreaming() {
        // A downloadable track whose cached file exists counts as local; live streams always count
        // as streaming.
        return currentItem != null && currentItem.isRemote()
                && !(currentItem.isDownloadable() && currentItem.getLocalFile().exists());
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True until the first track is played.
     */
    public boolean isIdle() {
        return currentItem == null;
    }

    /**
     * True while a track is loaded in the player, playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title, or for a live stream the song it plays now once the stream has named it.
     */
    public String getNowPlayingText() {
        // Empty with no track; otherwise a stream title, once one has been read, takes the place
        // of the track title.
        return currentItem == null ? "" : streamTitle != null ? streamTitle : currentItem.getTitle();
    }

    /**
     * @return the position in milliseconds, or -1 with no track loaded
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track length in milliseconds, or -1 with no track loaded
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Ignored before preparation; a seek also broadcasts POSITION_CHANGED with the requested
     * position.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * Loads the playlist's current track: an asset from the playlist's folder, a cached remote
     * file from the cache, anything else by its URI.
     */
    private void play() {
        // Releases first so the previous player and any title reader stop before the new track
        // loads. Callers guarantee a non-null playlist with a current item.
        release();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.getFolder();
                // Assets are opened inside the playlist's folder: folder "songs" and uri "a.mp3"
                // give "songs/a.mp3", while an empty folder uses the uri alone.
                AssetFileDescriptor asset = getAssets().openFd(
                        folder.length() > 0 ? folder + "/" + currentItem.getUri() : currentItem.getUri());
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The descriptor may be closed once setDataSource has returned.
                asset.close();
            } else {
                // A remote file the audio cache holds plays from its local copy.
                File cached = new File(AudioCacheMap.EMPTY.getTempPath(currentItem.getUri()));
                // Only downloadable files use the cache; the path matches AudioItem.getLocalFile
                // for the same uri.
                player.setDataSource(currentItem.isDownloadable() && cached.exists()
                        ? cached.getPath() : currentItem.getUri());
                if (currentItem.getType().isLiveStream()) {
                    readStreamTitles(currentItem.getUri());
                }
            }
            // Preparation continues in the background and ends in onPrepared or onError; the state
            // stays Preparing until then.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            fail(getString(R.string.unable_to_play_track));
            return;
        }
        // release() cleared streamTitle, so this first text is always the track's own title.
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    private void pause() {
        // Pausing is ignored unless playing, so a track still preparing cannot be paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Callers reach this only while Paused, when a prepared player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    /**
     * Asks the stream for its in-band metadata (ICY: a block after every icy-metaint bytes of
     * audio, holding "StreamTitle='...';") and passes each new title on as the now-playing text,
     * until the track is released.
     */
    private void readStreamTitles(String uri) throws IOException {
        // openConnection does not contact the server; the request goes out on the thread below
        // when the headers are first read, which keeps network work off the main thread.
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        // Marked current before the thread starts, so the loop's first check finds this connection
        // current.
        titleConnection = connection;
        new Thread("StreamTitles") {
            @Override
            public void run() {
                try {
                    // Without an icy-metaint header the interval is 0, so the loop never runs and
                    // the connection is closed.
                    int interval = connection.getHeaderFieldInt("icy-metaint", 0);
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    byte[] audio = new byte[interval];
                    // Runs until release() clears or replaces titleConnection, or the stream ends
                    // or fails.
                    while (interval > 0 && titleConnection == connection) {
                        // The audio bytes between metadata blocks are read and discarded.
                        in.readFully(audio);
                        // The length byte counts 16-byte units: a byte of 2 gives a 32-byte block,
                        // and 0 gives an empty block with no title.
                        byte[] block = new byte[in.readUnsignedByte() * 16];
                        in.readFully(block);
                        String text = new String(block, StandardCharsets.UTF_8);
                        int start = text.indexOf("StreamTitle='");
                        // 13 is the length of "StreamTitle='", so "StreamTitle='Song A';" yields
                        // "Song A". With no start marker, the start >= 0 check skips the block.
                        int end = text.indexOf("';", start + 13);
                        if (start >= 0 && end >= 0) {
                            showStreamTitle(connection, text.substring(start + 13, end));
                        }
                    }
                } catch (IOException e) {
                    // The stream ended, failed, or was released.
                } finally {
                    // Always disconnects, whether the loop ended, failed or was released.
                    connection.disconnect();
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread through the handler. A title from a connection that is no longer
     * current is dropped, as is an empty title or a repeat of the one already shown.
     */
    private void showStreamTitle(final HttpURLConnection connection, final String title) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (titleConnection == connection && title.length() > 0 && !title.equals(streamTitle)) {
                    streamTitle = title;
                    Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
                    text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
                    sendBroadcast(text);
                }
            }
        });
    }

    private void release() {
        streamTitle = null;
        // The field is cleared before disconnecting, so the reader thread sees it is no longer
        // current and any late titles are dropped.
        HttpURLConnection connection = titleConnection;
        titleConnection = null;
        if (connection != null) {
            connection.disconnect();
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts as soon as preparation ends.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist's repeat and order rules pick the next one; without one,
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The TRACK_ENDED reason tells the playlist the track ran out on its own rather than being
        // skipped by the next action.
        if (playlist != null && playlist.advance(AdvanceReason.TRACK_ENDED)) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.unable_to_play_track));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Releases the player, reports Stopped and then broadcasts ERROR with the message.
     */
    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        // Every state change is copied into the playlist and broadcast with the state's name;
        // PLAYER_TYPE is always 0 here.
        state = newState;
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    /**
     * All broadcasts carry the default category, so receiver filters must list it to match.
     */
    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
