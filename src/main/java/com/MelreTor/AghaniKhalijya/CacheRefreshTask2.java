package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Walks the activity's playlist off the UI thread and brings each track's cache flag and state in
 * line with the audio service. The activity field must be set before execute.
 */
final class CacheRefreshTask2 extends AsyncTask {
    Audio63296 activity;

    protected final Object doInBackground(Object[] params) {
        boolean needsUpdate = false;
        // Without a playlist or a cache service there is nothing to reconcile, so the result is
        // false and the list is not redrawn.
        if (activity.playlist != null && activity.cacheService != null) {
            boolean keepCached = AudioPrefs.isCacheKept();
            boolean prefetchEnabled = AudioPrefs.isPrefetchEnabled();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service is playing another playlist, the empty item matches no entry,
                // so no track here counts as current.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                int count = activity.playlist.getSize();
                // Cancellation is checked before each item, so a cancelled run stops partway and
                // its result is discarded.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getId();
                        boolean sameTrack = item.isSameItem(currentItem);
                        // Only entries the cache service reports as downloading are uncached,
                        // prefetched or stopped.
                        if (activity.cacheService.isDownloading(id)) {
                            CacheItem ci = activity.cacheService.getItem(id);
                            if (ci.isCached()) {
                                // A cached entry keeps its cache only when caching is kept and the
                                // track is protected.
                                boolean keep = keepCached && Audio63296.isTrackProtected(activity, id);
                                if (!keep) {
                                    activity.cacheService.setCached(id, false);
                                    needsUpdate = true;
                                }
                            }
                            CacheState cacheState = ci.getState();
                            // Prefetch starts a download only for a queued remote item whose
                            // source is not ready yet.
                            if (prefetchEnabled && cacheState == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getSource().isReady()) {
                                    activity.cacheService.download(item.getId(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                                    (!samePlaylist || !sameTrack)) {
                                // A PLAYING or STREAMING mark on any track that is not the one now
                                // playing is reset to STOPPED.
                                activity.cacheService.setStatus(id, CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        // The current track's state comes from the service. When it is neither
                        // playing nor paused, the state is left as it was.
                        if (samePlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(id, CacheState.STREAMING);
                                    needsUpdate = true;
                                } else {
                                    activity.cacheService.setStatus(id, CacheState.PLAYING);
                                    needsUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(id, CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only the cache-flag pass runs and no states change.
                int count = activity.playlist.getSize();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getId();
                        if (activity.cacheService.isDownloading(id) &&
                                activity.cacheService.getItem(id).isCached()) {
                            boolean keep = keepCached && Audio63296.isTrackProtected(activity, id);
                            if (!keep) {
                                activity.cacheService.setCached(id, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(needsUpdate);
    }

    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread. The list is redrawn only when something changed and the task was not
     * cancelled.
     */
    protected final void onPostExecute(Object result) {
        Boolean needsUpdate = (Boolean) result;
        if (!isCancelled() && needsUpdate.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
