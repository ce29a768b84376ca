package com.MelreTor.AghaniKhalijya;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from an album's four parallel track arrays (files, titles, descriptions and
 * type tokens). Entries of type "playlist" are M3U files fetched from their URL and expanded into
 * their tracks; that is the playlist manager's work, off the main thread.
 */
public class PlaylistBuilder {
    private String id;
    private String title;
    private String description;
    private String category;
    private String language;
    private String image;
    private String owner;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistBuilder(Context context) {
        title = context.getString(R.string.app_name);
    }

    public PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public PlaylistBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public PlaylistBuilder setImage(String image) {
        this.image = image;
        return this;
    }

    public PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode mode) {
        expandMode = mode;
        return this;
    }

    /**
     * Starts the track list over with the given tracks.
     */
    public PlaylistBuilder setTracks(List<AudioItem> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        return this;
    }

    public PlaylistBuilder setTrackResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
        Resources res = context.getResources();
        return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    /**
     * Adds one track per array entry; a "playlist" entry adds the tracks its M3U file lists, or
     * none when it cannot be fetched.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        state = TaskState.RUNNING;
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            TrackType type = TrackType.fromToken(types[i]);
            if (type != TrackType.PLAYLIST) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            } else if (expandMode == ExpandMode.AUTOMATIC) {
                try {
                    expand(files[i], titles[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    /**
     * An "#EXTINF:-1,Title" line names the next entry a live stream with that title; other
     * entries are files titled after the playlist entry.
     */
    private void expand(String url, String title, String description) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String entryTitle = title;
            TrackType entryType = TrackType.FILE;
            for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    entryType = line.startsWith("#EXTINF:-1") ? TrackType.STREAM : TrackType.FILE;
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : title;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(new AudioItem(new URL(new URL(url), line).toString(), entryTitle, description, entryType));
                    entryTitle = title;
                    entryType = TrackType.FILE;
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the playlist, or null once cancelled
     */
    public Playlist build() {
        if (isCancelled()) {
            return null;
        }
        Playlist playlist = new Playlist(id, title);
        playlist.description = description;
        playlist.category = category;
        playlist.language = language;
        playlist.image = image;
        playlist.owner = owner;
        for (AudioItem item : tracks) {
            playlist.add(item);
        }
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        if (playlistMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
        state = TaskState.FINISHED;
        return playlist;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }
}
