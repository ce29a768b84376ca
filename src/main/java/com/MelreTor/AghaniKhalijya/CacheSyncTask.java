/*
 * Background pass over an Audio63350 playlist that reconciles each item's entry in the audio cache
 * service with the keep-cached and auto-cache preferences and with the player's current track. The
 * Boolean it returns says whether any flag or status was written. onPostExecute uses that flag to
 * decide whether to redraw the list. The owner must be assigned before the task is executed.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheSyncTask extends AsyncTask {
	/**
	 * The task reads and writes this activity's playlist, audioCacheService, audioService and list
	 * adapter. It has no default value.
	 */
	Audio63350 owner;

	// Clears stale cache flags and syncs the play state of the playlist items
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		if (owner.playlist != null && owner.audioCacheService != null) {
			boolean keepCached = PreferenceUtils.keepCached();
			boolean cacheSync = PreferenceUtils.isAutoCacheEnabled();
			if (owner.audioService != null) {
				// The current item counts only when the activity shows the same playlist as the
				// service. Otherwise the empty item matches nothing.
				boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService
						.getPlaylist());
				AudioItem currentItem = isCurrentPlaylist ? owner.audioService
						.getCurrentItem() : AudioItem.empty();
				int i = owner.playlist.size();
				int j = 0;
				// The loop stops between items once the task is cancelled.
				while (j < i && !isCancelled()) {
					AudioItem playlistItem = owner.playlist.getItem(j);
					if (playlistItem != null) {
						String s = playlistItem.getUri();
						boolean isCurrentItem = AudioItem.isSameItem(playlistItem, currentItem);
						if (owner.audioCacheService.contains(s)) {
							CacheItem cacheitem = owner.audioCacheService
									.getItem(s);
							// A cached flag stays only when keepCached is set and its cache
							// file exists.
							if (cacheitem.isCached()
									&& (!keepCached || !owner.isTrackCached(s))) {
								owner.audioCacheService.setCached(s, false);
								changed = true;
							}
							CacheState status = cacheitem.getState();
							// A QUEUED entry with auto-cache on starts a download, but only for a
							// downloadable item that has no local file yet.
							if (status == CacheState.QUEUED) {
								if (cacheSync) {
									if (playlistItem.isDownloadable()
											&& !playlistItem.getLocalFile().exists()) {
										owner.audioCacheService.download(
												playlistItem.getUri(), false, false);
									}
								}
							} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
								// A stale PLAYING or STREAMING mark on any item other than the
								// service's current one is reset here.
								owner.audioCacheService.setStatus(s, CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item gets STREAMING, PLAYING or PAUSED from the service even
						// when it had no cache entry. When the service is neither playing nor
						// paused, the status is left alone.
						if (isCurrentPlaylist && isCurrentItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(s,
											CacheState.STREAMING);
									changed = true;
								} else {
									owner.audioCacheService.setStatus(s,
											CacheState.PLAYING);
									changed = true;
								}
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(s, CacheState.PAUSED);
								changed = true;
							}
						}
					}
					j++;
				}
			} else {
				// Without a player service, only the cached flags are checked.
				int count = owner.playlist.size();
				int index = 0;
				while (index < count && !isCancelled()) {
					AudioItem playlistItem = owner.playlist.getItem(index);
					if (playlistItem != null) {
						String id = playlistItem.getUri();
						if (owner.audioCacheService.contains(id)) {
							CacheItem cacheitem = owner.audioCacheService
									.getItem(id);
							if (cacheitem.isCached()
									&& (!keepCached || !owner.isTrackCached(id))) {
								owner.audioCacheService.setCached(id, false);
								changed = true;
							}
						}
					}
					index++;
				}
			}
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// The list is redrawn only for a true result on a task that was not cancelled. The adapter
		// must be a BaseAdapter.
		if (!isCancelled() && changed.booleanValue()) {
			ListAdapter listadapter = owner.getListAdapter();
			if (listadapter != null) {
				((BaseAdapter) listadapter).notifyDataSetChanged();
			}
		}
	}
}
