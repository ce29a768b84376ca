/*
 * Background task for Audio63369 that reconciles the audio cache service's records with the
 * player's playlist and playback state, and refreshes the list when anything changed. For each
 * playlist URL the cache service knows, the cached flag may be cleared. With a playback service
 * attached, queued remote tracks that have no local file may be downloaded, leftover PLAYING or
 * STREAMING records are set to STOPPED, and the current item of the playing playlist receives its
 * live status. Assign player before calling execute.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheStateUpdateTask extends AsyncTask {

    /**
     * Must be assigned before execute; it is dereferenced in both callbacks without a null check.
     */
    Audio63369 player = null;

    protected final Object doInBackground(Object[] args) {
        boolean updated = false;
        if (player.playlist != null && player.audioCacheService != null) {
            // Preferences are sampled once at the start, so changes during the loop only affect
            // the next run.
            final boolean removeUnused = PreferenceUtils.keepCached();
            final boolean updateQueued = PreferenceUtils.isAutoCacheEnabled();
            boolean activePlaylist = false;
            AudioItem currentTrack = null;
            if (player.audioService != null) {
                activePlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
                // If another playlist is active, currentTrack is AudioItem.empty(), not null;
                // theTrack is only used alongside activePlaylist.
                currentTrack = activePlaylist ?
                        player.audioService.getCurrentItem() :
                        AudioItem.empty();
                int len = player.playlist.size();
                // The isCancelled test in the loop condition lets a cancel stop the scan between
                // items.
                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem curItem = player.playlist.getItem(i);
                    if (curItem != null) {
                        String url = curItem.getUri();
                        boolean theTrack = AudioItem.isSameItem(curItem, currentTrack);
                        if (player.audioCacheService.contains(url)) {
                            CacheItem cacheItem = player.audioCacheService.getItem(url);
                            if (cacheItem.isCached()) {
                                // A cached entry keeps its flag only when removeUnused is on and
                                // its cache file exists; otherwise the flag is cleared.
                                boolean tracked = removeUnused && player.isCached(url);
                                if (!tracked) {
                                    player.audioCacheService.setCached(url, false);
                                    updated = true;
                                }
                            }
                            CacheState cacheState = cacheItem.getState();
                            // A QUEUED record with auto-cache enabled goes here and is not reset
                            // to STOPPED; download is requested only for remote items whose local
                            // file is missing.
                            if (updateQueued && cacheState == CacheState.QUEUED) {
                                if (curItem.isRemote() && !curItem.getLocalFile().exists()) {
                                    player.audioCacheService.download(curItem.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!activePlaylist || !theTrack)) {
                                // A record still marked PLAYING or STREAMING but not the active
                                // playlist's current track is reset to STOPPED.
                                player.audioCacheService.setStatus(url, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // This does not depend on contains(url), so the current track's status is
                        // set even when no record check ran above.
                        if (activePlaylist && theTrack) {
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    player.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                // If the service is neither playing nor paused, the current track
                                // keeps whatever status it had.
                                player.audioCacheService.setStatus(url, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service, only cached flags are reconciled and play states
                // stay as they are.
                int len = player.playlist.size();
                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem curItem = player.playlist.getItem(i);
                    if (curItem != null) {
                        String url = curItem.getUri();
                        if (player.audioCacheService.contains(url)) {
                            CacheItem cacheItem = player.audioCacheService.getItem(url);
                            if (cacheItem.isCached()) {
                                boolean tracked = removeUnused && player.isCached(url);
                                if (!tracked) {
                                    player.audioCacheService.setCached(url, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(updated);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        Boolean updated = (Boolean) obj;
        // Refresh happens only for an uncancelled run that changed something; updated is unboxed
        // from the result.
        if (!isCancelled() && updated) {
            ListAdapter listAdapter = player.getListAdapter();
            if (listAdapter != null) {
                // Assumes the list adapter is a BaseAdapter; the cast fails otherwise.
                BaseAdapter baseAdapter = (BaseAdapter) listAdapter;
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
