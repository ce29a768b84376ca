/*
 * Background pass over an Audio63343 playlist that brings each item's cache-service entry in line
 * with the preferences and with the player service's current track, then refreshes the list if
 * anything changed. doInBackground reads the owner's fields off the UI thread and returns a
 * Boolean change flag. onPostExecute, back on the UI thread, calls notifyDataSetChanged only when
 * that flag is true and the task was not cancelled. The owner field has no default and every step
 * dereferences it, so it must be set before execute.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheRefreshTask4 extends AsyncTask {
    /**
     * Activity whose playlist, cacheService, audioService and list adapter the task reads and
     * writes; it must be non-null when the task runs.
     */
    Audio63343 owner;

    // Clears stale cache flags and syncs the play state of the playlist items
    @Override
    protected final Object doInBackground(Object[] params) {
        // Any cache-flag or status write below sets this. For example, clearing one stale cached
        // flag makes the result Boolean.TRUE.
        boolean changed = false;
        if (owner.playlist != null && owner.cacheService != null) {
            boolean keepCached = PreferenceUtils.keepCached();
            boolean cacheSync = PreferenceUtils.isAutoCacheEnabled();
            boolean inputIsRemote = false;

            int i;
            if (owner.audioService != null) {
                // Items are compared with the service's current item only when both use the same
                // playlist. Otherwise an empty item is used, so no entry counts as the current
                // one.
                inputIsRemote = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem item = inputIsRemote ? owner.audioService.getCurrentItem() : AudioItem.empty();
                i = owner.playlist.size();
                // Checking isCancelled before each item lets a cancel stop the scan partway
                // through.
                for (int j = 0; j < i && !isCancelled(); j++) {
                    AudioItem playlistItem = owner.playlist.getItem(j);
                    if (playlistItem == null) {
                        continue;
                    }
                    String s = playlistItem.getUri();
                    boolean is_playing = AudioItem.isSameItem(playlistItem, item);
                    if (owner.cacheService.contains(s)) {
                        CacheItem cacheitem = owner.cacheService.getItem(s);
                        // A cached flag survives only when keepCached is on and its cache
                        // file exists.
                        if (cacheitem.isCached() && (!keepCached || !Audio63343.isCached(owner, s))) {
                            owner.cacheService.setCached(s, false);
                            changed = true;
                        }
                        CacheState status = cacheitem.getState();
                        // A queued entry is downloaded only when auto-cache is on, the item is
                        // downloadable and its local file does not exist yet.
                        if (status == CacheState.QUEUED) {
                            if (cacheSync) {
                                if (playlistItem.isDownloadable() && 
                                        !playlistItem.getLocalFile().exists()) {
                                    owner.cacheService.download(playlistItem.getUri(), false, false);
                                }
                            }
                        } else {
                            // An entry still marked PLAYING or STREAMING is reset to STOPPED
                            // unless it is the service's current item on the same playlist.
                            if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                if (!inputIsRemote || !is_playing) {
                                    owner.cacheService.setStatus(s, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    // The current item's status then follows the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and unchanged otherwise. This step runs
                    // whether or not the cache service had an entry for the URI.
                    if (inputIsRemote && is_playing) {
                        if (owner.audioService.isPlaying())
                            if (owner.audioService.isStreaming()) {
                                owner.cacheService.setStatus(s, CacheState.STREAMING);
                                changed = true;
                            } else {
                                owner.cacheService.setStatus(s, CacheState.PLAYING);
                                changed = true;
                            }
                        else if (owner.audioService.isPaused()) {
                            owner.cacheService.setStatus(s, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }  else {
                // With no player service, only stale cached flags are cleared and play statuses
                // are left as they are.
                i = owner.playlist.size();
                for (int j = 0; j < i && !isCancelled(); j++) {
                    AudioItem playlistItem = owner.playlist.getItem(j);
                    if (playlistItem == null) {
                        continue;
                    }
                    String s = playlistItem.getUri();
                    if (owner.cacheService.contains(s)) {
                        CacheItem cacheitem = owner.cacheService.getItem(s);
                        if (cacheitem.isCached() && (!keepCached || !Audio63343.isCached(owner, s))) {
                            owner.cacheService.setCached(s, false);
                            changed = true;
                        }
                    }
                }

            }
        }
        return new Boolean(changed);
    }

    /**
     * A cancelled task ends here without touching the list.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The list adapter must be a BaseAdapter for this cast. A false flag skips the redraw
        // altogether.
        if (!isCancelled() && changed.booleanValue()) {
            ListAdapter listadapter = owner.getListAdapter();
            if (listadapter != null) {
            	((BaseAdapter) listadapter).notifyDataSetChanged();
            }
        }
    }
}
