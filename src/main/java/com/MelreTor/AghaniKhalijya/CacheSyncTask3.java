/*
 * Background pass that reconciles each playlist item's cache entry with the player. Stale cached
 * flags are cleared, queued downloads may be started, playing or streaming marks on other tracks
 * become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. doInBackground returns
 * whether anything changed, and onPostExecute then refreshes the list adapter. The activity field
 * must be set before execute, since it is not passed in.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask3 extends AsyncTask {
    Audio63375 activity;

    @Override
    protected Object doInBackground(Object... params) {
        boolean hasChanges = false;
        // Without a playlist or a cache service there is nothing to reconcile, so false is
        // returned and the adapter is not refreshed.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(false);
        }

        boolean keepCached = PreferenceUtils.keepCached();
        boolean downloadAll = PreferenceUtils.isAutoCacheEnabled();

        boolean hasCurrentTrack = false;
        AudioItem currentItem = null;
        if (activity.audioService != null) {
            // The current track only counts when the service is playing this same playlist;
            // otherwise the empty item is used, so no row matches.
            hasCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            currentItem = hasCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
        }

        int size = activity.playlist.size();
        // Checking isCancelled on each pass lets a cancel stop the loop early; the partial result
        // is then dropped in onPostExecute.
        for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;

            String url = item.getUri();
            if (activity.audioService == null) {
                // Without the player only stale cache flags are cleared
                if (activity.audioCacheService.contains(url)
                        && activity.audioCacheService.getItem(url).isCached()
                        && !(keepCached && activity.isCached(url))) {
                    activity.audioCacheService.setCached(url, false);
                    hasChanges = true;
                }
                continue;
            }

            boolean isCurrentTrack = AudioItem.isSameItem(item, currentItem);
            if (activity.audioCacheService.contains(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // The cached flag is cleared unless keepCached is on and its cache file exists.
                if (cacheItem.isCached() && !(keepCached && activity.isCached(url))) {
                    activity.audioCacheService.setCached(url, false);
                    hasChanges = true;
                }
                CacheState state = cacheItem.getState();
                // With downloadAll on, a queued remote item whose file is not stored locally is
                // started; other queued entries are left alone.
                if (downloadAll && state == CacheState.QUEUED) {
                    if (item.isRemote() && !item.getLocalFile().exists()) {
                        activity.audioCacheService.download(item.getUri(), false, false);
                    }
                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                        && (!hasCurrentTrack || !isCurrentTrack)) {
                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                    hasChanges = true;
                }
            }

            // Rows other than the current track stop here; only the current one gets a live state
            // below.
            if (!hasCurrentTrack || !isCurrentTrack) {
                continue;
            }

            if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                    hasChanges = true;
                } else {
                    activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                    hasChanges = true;
                }
            } else {
                // A current track that is neither playing nor paused keeps whatever state it had.
                boolean isPlayback = activity.audioService.isPaused();
                if (isPlayback) {
                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                    hasChanges = true;
                }
            }
        }
        return new Boolean(hasChanges);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean Lresult = (Boolean) result;
        // Cancelled runs and runs with no changes skip the refresh. The Boolean is never null
        // because every path above returns one.
        if (isCancelled() || !Lresult) return;
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
