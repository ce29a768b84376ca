/*
 * Runs off the UI thread to bring the cache service's per-item flags and states in line with the
 * playlist and, when bound, the playback service. For each playlist item it may clear the cached
 * flag, start a download for a queued item, stop stale PLAYING or STREAMING states, and set the
 * current item's state from the player. The Boolean result says whether anything was written.
 * onPostExecute uses it to refresh the list adapter.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask7 extends AsyncTask {

    /**
     * Must be assigned before execute: there is no constructor, and doInBackground reads it
     * without a null check.
     */
    Audio63367 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated = false;
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean keepCache = PreferenceUtils.keepCached();
            boolean queueCache = PreferenceUtils.isAutoCacheEnabled();
            if (activity.audioService != null) {
                // The current item is only meaningful if the service plays this same playlist.
                // Otherwise AudioItem.empty() is used, so no item counts as current.
                boolean playlistAtService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = playlistAtService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                // isCancelled is checked on each pass, so a cancel stops partway and leaves later
                // items unprocessed.
                for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = AudioItem.isSameItem(item, currentItem);
                        // Only items known to the cache service get these checks. The current-item
                        // status below is set even for items the cache does not yet contain.
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // Clears the cached flag on the cache's items, except while keep-cache
                            // is on and the item's cache file exists.
                            if (cacheItem.isCached() && !(keepCache && Audio63367.isCached(activity, key))) {
                                activity.audioCacheService.setCached(key, false);
                                updated = true;
                            }
                            CacheState state = cacheItem.getState();
                            // With queue caching on, a queued remote item whose file is not
                            // stored locally is started downloading.
                            if (queueCache && state == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getLocalFile().exists()) {
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!playlistAtService || !isCurrent)) {
                                // Example: an item left PLAYING from another playlist, or one that
                                // is no longer current, is set to STOPPED. PAUSED and other states
                                // are not touched here.
                                activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current item mirrors the player: playing and streaming gives
                        // STREAMING, playing a local source gives PLAYING, and paused gives
                        // PAUSED. Any other player state leaves the status as it was.
                        if (playlistAtService && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service bound, only the cached-flag pass runs; statuses are
                // left alone.
                for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.isCached() && !(keepCache && Audio63367.isCached(activity, key))) {
                                activity.audioCacheService.setCached(key, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
        // no cleanup needed
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // A cancelled task, or one that changed nothing, does not refresh the list. The adapter
        // must be a BaseAdapter for the cast.
        if (!isCancelled() && updated) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
