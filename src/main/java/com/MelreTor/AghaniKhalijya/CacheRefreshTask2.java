/*
 * Walks the Audio63296 playlist in the background and brings each cache service entry in line with
 * the preferences and with what the audio service is playing. The activity field must be set
 * before execute(), since nothing else assigns it here. The loop checks isCancelled() before each
 * item. onPostExecute calls notifyDataSetChanged only when the returned Boolean is true and the
 * task was not cancelled. A missing playlist or cache service makes the run return false without
 * any work.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
    Audio63296 activity;

    protected final Object doInBackground(Object[] params) {
        boolean needsUpdate = false;
        if (activity.playlist != null && activity.cacheService != null) {
            boolean keepCached = PreferenceUtils.keepCached();
            boolean prefetchEnabled = PreferenceUtils.isAutoCacheEnabled();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds a different playlist, currentItem is AudioItem.empty(),
                // so sameTrack is computed against that rather than a real track.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        boolean sameTrack = AudioItem.isSameItem(item, currentItem);
                        // Only entries the cache service holds are uncached, prefetched or stopped.
                        if (activity.cacheService.contains(id)) {
                            CacheItem ci = activity.cacheService.getItem(id);
                            if (ci.isCached()) {
                                // A cached entry keeps its cache only when caching is kept and the
                                // track's cache file exists.
                                boolean keep = keepCached && activity.isTrackCached(id);
                                if (!keep) {
                                    activity.cacheService.setCached(id, false);
                                    needsUpdate = true;
                                }
                            }
                            CacheState cacheState = ci.getState();
                            // Prefetch downloads a QUEUED entry only for a remote item whose local
                            // file does not exist yet.
                            if (prefetchEnabled && cacheState == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getLocalFile().exists()) {
                                    activity.cacheService.download(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                                    (!samePlaylist || !sameTrack)) {
                                // Example: after the service moves from track 2 to track 3, track
                                // 2's PLAYING entry becomes STOPPED here, and track 3 is marked in
                                // the block below.
                                activity.cacheService.setStatus(id, CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        // This update does not depend on contains(id). It also sets needsUpdate on
                        // every run while the track plays or is paused, even when the state was
                        // already right.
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
                // Without an audio service only the uncaching rule is applied.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        if (activity.cacheService.contains(id) &&
                                activity.cacheService.getItem(id).isCached()) {
                            boolean keep = keepCached && activity.isTrackCached(id);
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

    protected final void onPostExecute(Object result) {
        Boolean needsUpdate = (Boolean) result;
        // A cancelled task leaves the list untouched even if it found changes.
        if (!isCancelled() && needsUpdate.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
