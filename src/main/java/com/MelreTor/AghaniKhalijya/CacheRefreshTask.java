/*
 * Reconciles the cache entry of each playlist item with the cache service off the UI thread and,
 * when an audio service exists, with the current playback state. doInBackground walks the owner's
 * playlist once, clearing cached flags, starting queued downloads and rewriting playback states,
 * then returns whether anything changed. onPostExecute refreshes the owner's list adapter only
 * after a change. The owner field must be set before the task is executed, since every step reads
 * its playlist and services, and cancellation stops the walk between items.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    /**
     * Must be assigned before execution; it is read on the background thread and again on the UI
     * thread.
     */
    Audio63293 owner;

    // Brings the cache state of every playlist entry in line with the playback service.
    @Override
    protected final Object doInBackground(Object[] params) {
        // With no playlist or cache service there is nothing to reconcile, so the result is no
        // change.
        if (this.owner.playlist == null || this.owner.cacheService == null) {
            return new Boolean(false);
        }
        boolean protectCached = PreferenceUtils.keepCached();
        boolean cacheQueued = PreferenceUtils.isAutoCacheEnabled();
        // With an audio service, playback states are mirrored as well; without one, only the
        // cached-flag pass further down runs.
        if (this.owner.audioService != null) {
            // The current item counts only when the service plays this same playlist; otherwise an
            // empty item is used so that no entry matches.
            boolean hasPlaying = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
            AudioItem playing = hasPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
            boolean modified = false;
            int count = this.owner.playlist.size();
            int i = 0;
            while (i < count && !isCancelled()) {
                AudioItem item = this.owner.playlist.getItem(i);
                if (item != null) {
                    String url = item.getUri();
                    boolean isPlaying = AudioItem.isSameItem(item, playing);
                    if (this.owner.cacheService.contains(url)) {
                        CacheItem cacheItem = this.owner.cacheService.getItem(url);
                        // Cached flags are cleared unless protection is on and the track's
                        // cache file exists.
                        if (cacheItem.isCached()) {
                            boolean protect = protectCached && this.owner.isTrackCached(url);
                            if (!protect) {
                                this.owner.cacheService.setCached(url, false);
                                modified = true;
                            }
                        }
                        CacheState state = cacheItem.getState();
                        // With auto caching on, a queued remote track that has no local file is
                        // passed to download; any other state goes on to the stale-playback check.
                        if (cacheQueued && state == CacheState.QUEUED) {
                            if (item.isRemote() && !item.getLocalFile().exists()) {
                                this.owner.cacheService.download(item.getUri(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!hasPlaying || !isPlaying)) {
                            // An entry still marked playing or streaming that is not the current
                            // item is stale, so it is marked stopped.
                            this.owner.cacheService.setStatus(url, CacheState.STOPPED);
                            modified = true;
                        }
                    }
                    // The current item takes its state from the service: streaming or playing
                    // while audio plays, paused when paused; any other service state leaves the
                    // entry as it is.
                    if (hasPlaying && isPlaying) {
                        if (this.owner.audioService.isPlaying()) {
                            if (this.owner.audioService.isStreaming()) {
                                this.owner.cacheService.setStatus(url, CacheState.STREAMING);
                            } else {
                                this.owner.cacheService.setStatus(url, CacheState.PLAYING);
                            }
                            modified = true;
                        } else if (this.owner.audioService.isPaused()) {
                            this.owner.cacheService.setStatus(url, CacheState.PAUSED);
                            modified = true;
                        }
                    }
                }
                i++;
            }
            return new Boolean(modified);
        }
        // Without an audio service only the cached-flag rule applies, and no playback states are
        // touched.
        boolean modified2 = false;
        int count2 = this.owner.playlist.size();
        int i2 = 0;
        while (i2 < count2 && !isCancelled()) {
            AudioItem item2 = this.owner.playlist.getItem(i2);
            if (item2 != null) {
                String url3 = item2.getUri();
                if (this.owner.cacheService.contains(url3) && this.owner.cacheService.getItem(url3).isCached()) {
                    boolean protect2 = protectCached && this.owner.isTrackCached(url3);
                    if (!protect2) {
                        this.owner.cacheService.setCached(url3, false);
                        modified2 = true;
                    }
                }
            }
            i2++;
        }
        return new Boolean(modified2);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean changed = (Boolean) obj;
        // Cancellation or a false result leaves the list as it is, so the adapter is not redrawn
        // for nothing.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
