/*
 * Mutable builder for TrackInfo. Each setter stores one tag and returns the same builder, so calls
 * chain, and build() copies the current values into a new TrackInfo.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Collects the tags of one file, one chained call each, and makes the TrackInfo.
 */
public final class TrackInfoBuilder {

    /**
     * Fields start null, so any tag that is never set stays null in the built TrackInfo. Setting a
     * tag twice keeps the last value.
     */
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public TrackInfoBuilder title(String title) {
        this.title = title;
        return this;
    }

    public TrackInfoBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    public TrackInfoBuilder album(String album) {
        this.album = album;
        return this;
    }

    public TrackInfoBuilder year(String year) {
        this.year = year;
        return this;
    }

    public TrackInfoBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    public TrackInfoBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * The builder is not reset. Each call makes a new TrackInfo, and a later build repeats the
     * earlier values unless they are overwritten.
     */
    public TrackInfo build() {
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
