/*
 * Reconciles the cache service's per-track entries with the Audio63313 playlist and current
 * playback on a background thread, then refreshes the list adapter if anything changed. The
 * activity field has no constructor and must be assigned before execute(), because doInBackground
 * reads it directly. doInBackground returns a Boolean that onPostExecute uses to decide on
 * notifyDataSetChanged. A cancelled run stops between items, and a run without a playlist or cache
 * service reports no change.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshAsyncTask extends AsyncTask {
    Audio63313 activity;

    protected final Object doInBackground(Object[] params) {
        boolean needs_update = false;
        if (activity.playlist != null && activity.cacheService != null) {
            boolean cacheKept = PreferenceUtils.keepCached();
            boolean prefetch = PreferenceUtils.isAutoCacheEnabled();
            if (activity.audioService != null) {
                // The current item is looked up only when the activity and the service share a
                // playlist; otherwise items are compared against AudioItem.empty().
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int index = 0;
                int size = activity.playlist.size();
                while (index < size && !isCancelled()) {
                    AudioItem playlistItem = activity.playlist.getItem(index);
                    if (playlistItem != null) {
                        String itemId = playlistItem.getUri();
                        boolean isSameItem = AudioItem.isSameItem(playlistItem, current);
                        // Uncaching, prefetching and stopping apply only to entries the cache
                        // service holds.
                        if (activity.cacheService.contains(itemId)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                // A cached entry stays cached only if caching is kept and the
                                // track's cache file exists.
                                boolean isProtected = cacheKept && activity.isTrackCached(itemId);
                                if (!isProtected) {
                                    activity.cacheService.setCached(itemId, false);
                                    needs_update = true;
                                }
                            }
                            CacheState cacheState = cacheItem.getState();
                            // With prefetch on, a queued entry starts downloading only when the
                            // item is remote and its local file is missing.
                            if (prefetch && cacheState == CacheState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.getLocalFile().exists()) {
                                    activity.cacheService.download(playlistItem.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                                    (!samePlaylist || !isSameItem)) {
                                // Example: with three items, item 1 current and playing and item 0
                                // still marked PLAYING, item 0 becomes STOPPED here and item 1 is
                                // set to PLAYING below.
                                activity.cacheService.setStatus(itemId, CacheState.STOPPED);
                                needs_update = true;
                            }
                        }
                        // The current track's state is set whether or not contains() reported it.
                        // Each such set counts as a change, so a playing or paused track makes
                        // every run refresh the adapter.
                        if (samePlaylist && isSameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemId, CacheState.STREAMING);
                                    needs_update = true;
                                } else {
                                    activity.cacheService.setStatus(itemId, CacheState.PLAYING);
                                    needs_update = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemId, CacheState.PAUSED);
                                needs_update = true;
                            }
                        }
                    }
                    index++;
                }
            } else {
                // With no audio service only the uncaching rule runs; no state changes and nothing
                // downloads.
                int index = 0;
                int size = activity.playlist.size();
                while (index < size && !isCancelled()) {
                    AudioItem playlistItem = activity.playlist.getItem(index);
                    if (playlistItem != null) {
                        String itemId = playlistItem.getUri();
                        if (activity.cacheService.contains(itemId) &&
                                activity.cacheService.getItem(itemId).isCached()) {
                            boolean isProtected = cacheKept && activity.isTrackCached(itemId);
                            if (!isProtected) {
                                activity.cacheService.setCached(itemId, false);
                                needs_update = true;
                            }
                        }
                    }
                    index++;
                }
            }
        }
        return new Boolean(needs_update);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        Boolean needs_update = (Boolean) obj;
        // A change found by a cancelled task is dropped without touching the adapter.
        if (!isCancelled() && needs_update) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
