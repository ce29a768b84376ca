/*
 * Uses AsyncTask with raw types, so parameters and result are cast by hand. doInBackground passes
 * params[0] to loadTrackInfo, which reads the tags with MediaMetadataRetriever, and onPostExecute
 * casts the result back to TrackInfo for TrackInfoCallback5. A late result is stopped twice: by
 * isCancelled and by the nulled callback.
 */
package com.MelreTor.AghaniKhalijya;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL, on a background thread. The result goes
 * to the callback on the main thread unless the task was cancelled.
 */
public final class FileLoadTask
        extends AsyncTask
        implements MetadataTask {

    private TrackInfoCallback5 callback;

    public FileLoadTask(TrackInfoCallback5 callback) {
        this.callback = callback;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo((TrackInfo) result);
        }
    }

    @Override
    protected final void onCancelled() {
        // The callback is dropped on cancel so a late result is never delivered.
        callback = null;
    }

    /**
     * Reads the same keys as AssetLoadTask. Any failure while reading yields TrackInfo.empty().
     * The retriever is released in every case.
     */
    private static TrackInfo loadTrackInfo(String url) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The empty header map opens the URL as the source with no extra request headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            // The artist falls back to the album artist when the file has no artist tag.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Tags the file lacks reach the builder as null, because extractMetadata returns null
            // for a missing key.
            return new TrackInfoBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // params[0] must be a String URL, or the cast throws on the background thread.
        return loadTrackInfo((String) params[0]);
    }
}
