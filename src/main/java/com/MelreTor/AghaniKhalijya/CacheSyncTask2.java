/*
 * Runs in the background over the Audio63359 activity's playlist and brings the
 * AudioCacheService's per-uri records in line with the files kept and the track playing. It then
 * refreshes the list adapter on the UI thread if any record changed. doInBackground returns a
 * Boolean dirty flag, which onPostExecute reads. With an AudioService bound, it updates cached
 * flags, queued downloads and play states; without one, it checks only cached flags.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {

    /**
     * Nothing in this class assigns this field, so it must be set before execute; both
     * doInBackground and onPostExecute dereference it.
     */
    Audio63359 activity;

    @Override
    protected final Object doInBackground (final Object[] params) {
        boolean dirty = false;
        // Without a playlist or a cache service, nothing is touched and the result is false.
        if ((this.activity.playlist != null) &&
          (this.activity.audioCacheService != null)) {
            boolean save = PreferenceUtils.keepCached();
            boolean useAutoCache = PreferenceUtils.isAutoCacheEnabled();
            // Update download states of the Audio Cache Service.
            if (this.activity.audioService != null) {
                // playlistPlaying is true only when the service plays this same playlist;
                // otherwise currentTrack is AudioItem.empty(), and the current-track branch below
                // is skipped anyway because it also needs playlistPlaying.
                boolean playlistPlaying = this.activity.playlist.isSamePlaylist(
                  this.activity.audioService.getPlaylist());
                AudioItem currentTrack = playlistPlaying ?
                  this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                    CacheItem cacheItem;
                    int i;
                i = 0;
                // isCancelled is checked before each item, so a cancel takes effect once the item
                // in progress is done.
                while ((i < count) &&
                  (isCancelled() == false)) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        final String downloadUri = item.getUri();
                        final boolean isCurrentTrack = AudioItem.isSameItem(item, currentTrack);
                        if (this.activity.audioCacheService.contains(downloadUri)) {
                            cacheItem = this.activity.audioCacheService.getItem(downloadUri);
                            // Check if the download item is marked as cached, but not needed.
                            if (cacheItem.isCached()) {
                                // The cached flag is cleared unless keeping is on and this uri's
                                // cache file exists.
                                if (!(save && this.activity.isCached(downloadUri))) {
                                    this.activity.audioCacheService.setCached(downloadUri, false);
                                    dirty = true;
                                }
                            }

                            // Update the status of queued items if we are using auto caching.
                            final CacheState downloadState = cacheItem.getState();
                            // With auto-cache on, a queued item is started only if it is
                            // downloadable and has no local file. This does not set
                            // dirty.
                            if (useAutoCache && (downloadState == CacheState.QUEUED))  {
                                if ((item.isDownloadable()) && (!item.getLocalFile().exists())) {
                                    this.activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            }
                            // Mark playing or streaming items that aren't the current track as stopped.
                            else if ((downloadState == CacheState.PLAYING) ||
                              (downloadState == CacheState.STREAMING)) {
                                // Example: a PLAYING record for item 2 while the service plays
                                // item 5 of this playlist becomes STOPPED; so does every PLAYING
                                // or STREAMING record while another playlist plays.
                                if ((playlistPlaying == false) || (isCurrentTrack == false)) {
                                    this.activity.audioCacheService.setStatus(
                                      downloadUri,
                                      CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // Update the status of the current playing item.
                        if ((playlistPlaying) && (isCurrentTrack)) {
                            // Playing is checked before paused; if the service is neither, the
                            // record keeps its state.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(
                                      downloadUri,
                                      CacheState.STREAMING);
                                    dirty = true;
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(
                                      downloadUri,
                                      CacheState.PLAYING);
                                    dirty = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(
                                  downloadUri,
                                  CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                    i++;
                }
            }
            else {
                // Without an AudioService, play states are left alone and only cached flags are
                // reviewed, by the same keep-cached rule as above.
                int count = this.activity.playlist.size();
                    int i;
                i = 0;
                while ((i < count) &&
                  (isCancelled() == false)) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        final String downloadUri = item.getUri();
                        // Check if the download item is marked as cached, but not needed.
                        if (this.activity.audioCacheService.contains(downloadUri)) {
                            if (this.activity.audioCacheService.getItem(downloadUri).isCached()) {
                                if (!(save && this.activity.isCached(downloadUri))) {
                                    this.activity.audioCacheService.setCached(downloadUri, false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                    i++;
                }
            }
        }
        // The Boolean is passed to onPostExecute as its result argument.
        return (new Boolean(dirty));
    }

    @Override
    protected final void onCancelled() {
        return;
    }

    @Override
    protected final void onPostExecute (final Object result) {
        Boolean cacheChanged = (Boolean)result;
        // Only a finished, uncancelled run that changed at least one record notifies the adapter,
        // so the list redraws with the new cache states.
        if ((isCancelled() == false) && (cacheChanged)) {
            // The cast to BaseAdapter gives access to notifyDataSetChanged; with no adapter set,
            // nothing happens.
            BaseAdapter adapter = (BaseAdapter)
              this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        return;
    }

}
