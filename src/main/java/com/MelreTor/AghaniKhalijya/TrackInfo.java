/*
 * Immutable set of six tags from one audio file. It is made only through TrackInfoBuilder. Only
 * artist, album and year have getters.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Tags read from an audio file. A tag the file does not carry is null. Built by TrackInfoBuilder.
 */
public final class TrackInfo {

    /**
     * Built once from a builder on which nothing was set, so every tag is null. empty() always
     * returns this same instance.
     */
    private static final TrackInfo EMPTY = new TrackInfoBuilder().build();

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    /**
     * Package-private, so instances come from this package, such as TrackInfoBuilder.build. The
     * argument order must match the order used in that call.
     */
    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The shared result of a read that failed: every tag is null. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
