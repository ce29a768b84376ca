/*
 * Describes one track for playlists, the player and parcels. Its type decides how AudioService
 * opens the track and whether a cached copy applies. The local copy's path comes from
 * AudioCacheMap's naming, so it matches where downloads are written.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track: an asset file in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;
    /**
     * The track arrays carry no tags, so the tagged name, album, artist, year and composer stay
     * unset.
     */
    private String name;
    private String album;
    private String artist;
    private String year;
    private String composer;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no uri, the same track as no playlist entry.
     */
    public static AudioItem empty() {
        // With a null type, isAsset, isRemote and isDownloadable all return false.
        return new AudioItem("", "", "", null);
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public String getComposer() {
        return composer;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for tracks fetched from the web, whose URI is worth sharing.
     */
    public boolean isRemote() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /**
     * Only remote files can be downloaded; live streams never end.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * The file the audio cache downloads this item to; it exists once the item is stored locally.
     */
    public File getLocalFile() {
        // Only the uri feeds the path, so this is the same file AudioService checks before
        // playing.
        return new File(AudioCacheMap.EMPTY.getTempPath(uri));
    }

    /**
     * Two items are the same track when both are missing, or when their URIs and titles match.
     */
    public static boolean isSameItem(AudioItem first, AudioItem second) {
        // Two nulls give true; exactly one null gives false.
        if (first == null || second == null) {
            return first == second;
        }
        // URIs must match exactly. Titles go through String.valueOf, so two null titles still
        // match.
        return first.uri.equals(second.uri) && String.valueOf(first.title).equals(String.valueOf(second.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Tags are not written, so a parcelled copy has them unset. The order must match
        // createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
