package com.MelreTor.AghaniKhalijya;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * An album's tracks, the current track, and how the album plays: order, repeat and player state.
 * Indexes are list positions; in shuffle mode the play order is a permutation of them.
 */
public class Playlist {
    final String id;
    final String title;
    String description;
    String category;
    String language;
    String image;
    String owner;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    final List<Integer> order = new ArrayList<Integer>();
    int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * True when any entry of the track arrays is a playlist to be fetched and expanded into
     * tracks.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromToken(types[i]) == TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared. Comparisons keep no state, so there is nothing to
     * prepare.
     */
    static void prepareSync() {
    }

    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getLanguage() {
        return language;
    }

    public String getImage() {
        return image;
    }

    /**
     * The assets folder of the album's tracks: the part of the id before its first "/".
     */
    public String getFolder() {
        int slash = id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    public List<AudioItem> getTracks() {
        return items;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    /**
     * Draws a new random play order.
     */
    public void shuffle() {
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. A track that ended plays again under ONE_TRACK; past
     * the last track the order starts over only under ALL_TRACKS.
     *
     * @return false when there is no next track, leaving the current one unchanged
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first only under ALL_TRACKS, to the
     * last.
     */
    public boolean previous() {
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int playPosition() {
        return playlistMode == PlaylistMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * The same album: both playlists carry the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && uris().equals(other.uris()) && order.equals(other.order);
    }

    /**
     * The same tracks, whatever their order.
     */
    public boolean hasSameTracks(Playlist other) {
        return other != null && items.size() == other.items.size()
                && new HashSet<String>(uris()).equals(new HashSet<String>(other.uris()));
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : items) {
            uris.add(item.getUri());
        }
        return uris;
    }
}
