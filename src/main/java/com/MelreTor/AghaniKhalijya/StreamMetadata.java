/*
 * Immutable record of one reading of a stream server's statistics. Every value is set once by the
 * package-private constructor and is then only read through the getters, so a reading can be
 * handed around without being changed.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * A SHOUTcast-style stream server's statistics: the song now playing, whether the stream is up
 * (status 0 = offline), listener counts and bitrate.
 */
public final class StreamMetadata {

    /**
     * All zeros and an empty title, so this reads as offline. A real offline reading is a
     * different object, so only an identity check tells a failed fetch apart from it.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the server's /7.html line. */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared result of a fetch that failed; callers test for it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }
}
