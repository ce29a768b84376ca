/*
 * Reads an audio asset's metadata off the UI thread. doInBackground wraps its first parameter, an
 * AssetFileDescriptor, and loadTrackInfo turns it into a TrackInfo, which onPostExecute hands to
 * the callback on the UI thread. Cancelling drops the callback, so a cancelled task delivers
 * nothing.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AssetLoadTask
        extends AsyncTask
        implements MetadataTask {

    private TrackInfoCallback5 callback;

    public AssetLoadTask(TrackInfoCallback5 callback) {
        this.callback = callback;
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackInfo info = (TrackInfo) result;
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo(info);
        }
    }

    @Override
    protected final void onCancelled() {
        callback = null;
    }

    /**
     * Only the first descriptor is used, and a null one or an extraction that throws yields
     * TrackInfo.empty(). The artist falls back to a second metadata key when the first returns
     * null.
     */
    private static TrackInfo loadTrackInfo(AssetFileDescriptor[] descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (descriptors[0] != null) {
            try {
                AssetFileDescriptor descriptor = descriptors[0];
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                TrackInfo trackinfo = (new TrackInfoBuilder()).title(retriever.extractMetadata(7)).artist(retriever.extractMetadata(2) != null ? retriever.extractMetadata(2) : retriever.extractMetadata(13)).album(retriever.extractMetadata(1)).year(retriever.extractMetadata(8)).duration(retriever.extractMetadata(9)).genre(retriever.extractMetadata(6)).build();
                return trackinfo;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // The finally block releases the retriever on the success return and on both error
                // paths.
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadTrackInfo(new AssetFileDescriptor[]{(AssetFileDescriptor) params[0]});
    }
}
