/*
 * Runs on a background thread to bring the cache service's per-track records in line with the
 * activity's playlist and the playback state, then refreshes the list if any record changed. For
 * every playlist URL the cache service holds, the cached flag may be cleared. With a playback
 * service attached, queued remote tracks without a local file may be downloaded, stale PLAYING or
 * STREAMING records become STOPPED, and the current item of the playing playlist gets its live
 * state. The player field must be set before execute.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheStateSyncTask extends AsyncTask {

    /**
     * Set by the caller before execute; both doInBackground and onPostExecute dereference it with
     * no null check.
     */
    Audio63371 player = null;

    protected final Object doInBackground(Object[] args) {
        boolean synced = false;
        if (player.playlist != null && player.cacheService != null) {
            // Both preferences are read once per run, so a change made while the loop runs applies
            // only on the next execution.
            final boolean markUnused = PreferenceUtils.keepCached();
            final boolean updateStatus = PreferenceUtils.isAutoCacheEnabled();
            boolean playlistActive = false;
            AudioItem currentItem = null;
            if (player.audioService != null) {
                playlistActive = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
                // When a different playlist is playing, the current item is AudioItem.empty()
                // instead of null; isCurrent is only acted on together with playlistActive below.
                currentItem = playlistActive ?
                        player.audioService.getCurrentItem() :
                        AudioItem.empty();
                int len = player.playlist.size();
                // Checking isCancelled on each pass stops the scan between items once the task is
                // cancelled.
                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        boolean isCurrent = AudioItem.isSameItem(item, currentItem);
                        if (player.cacheService.contains(url)) {
                            CacheItem cache = player.cacheService.getItem(url);
                            if (cache.isCached()) {
                                // A cached entry keeps its flag only when markUnused is on and
                                // its cache file exists.
                                boolean trackUnused = markUnused &&
                                        player.isTrackCached(url);
                                if (!trackUnused) {
                                    player.cacheService.setCached(url, false);
                                    synced = true;
                                }
                            }
                            CacheState cacheState = cache.getState();
                            // With auto-cache on, a QUEUED record takes this branch and is not set
                            // to STOPPED here; a download starts only for remote items that have
                            // no local file.
                            if (updateStatus && cacheState == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getLocalFile().exists()) {
                                    player.cacheService.download(item.getUri(),
                                            false, false
                                    );
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!playlistActive || !isCurrent)) {
                                // A PLAYING or STREAMING record that is not the active playlist's
                                // current item is stale, so it becomes STOPPED.
                                player.cacheService.setStatus(url, CacheState.STOPPED);
                                synced = true;
                            }
                        }
                        // Runs whether or not contains(url) was true, so the current item's status
                        // is set even when the record check above was skipped.
                        if (playlistActive && isCurrent) {
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.cacheService.setStatus(url, CacheState.STREAMING);
                                    synced = true;
                                } else {
                                    player.cacheService.setStatus(url, CacheState.PLAYING);
                                    synced = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                // When the service is neither playing nor paused, the current
                                // item's status is left as it was.
                                player.cacheService.setStatus(url, CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service, only the cached-flag pass runs and play states are
                // untouched.
                int len = player.playlist.size();
                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        if (player.cacheService.contains(url)) {
                            CacheItem cache = player.cacheService.getItem(url);
                            if (cache.isCached()) {
                                boolean trackUnused = markUnused &&
                                        player.isTrackCached(url);
                                if (!trackUnused) {
                                    player.cacheService.setCached(url, false);
                                    synced = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(synced);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        Boolean synced = (Boolean) obj;
        // The list refreshes only when the task was not cancelled and a record changed; synced is
        // unboxed from the task result.
        if (!isCancelled() && synced) {
            ListAdapter listAdapter = player.getListAdapter();
            if (listAdapter != null) {
                // The cast requires the list adapter to be a BaseAdapter.
                BaseAdapter baseAdapter = (BaseAdapter) listAdapter;
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
