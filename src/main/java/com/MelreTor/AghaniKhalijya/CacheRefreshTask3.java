/*
 * Runs off the UI thread for the Audio63325 screen, walking each playlist item to drop stale
 * cached flags, download queued remote tracks and move entry status among STOPPED, PLAYING,
 * STREAMING and PAUSED according to the AudioService. With no AudioService bound, only the
 * cached-flag rule is applied. onPostExecute then runs on the UI thread and redraws the list
 * adapter when the background pass reports a change. The activity field must be set before
 * execute, because the constructor leaves it null.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the playback state; returns whether any entry changed.
final class CacheRefreshTask3 extends AsyncTask {
	/**
	 * Assigned by the caller before execution; both doInBackground and onPostExecute dereference
	 * it without a null check.
	 */
	Audio63325 activity;

	CacheRefreshTask3() {
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		boolean changed;
		if (activity.playlist != null && activity.audioCacheService != null) {
			boolean keepCached = PreferenceUtils.keepCached();
			boolean cacheQueued = PreferenceUtils.isAutoCacheEnabled();
			if (activity.audioService != null) {
				boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service holds another playlist, the current item is AudioItem.empty(),
				// and every item's sameTrack test is made against that value.
				AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				changed = false;
				// isCancelled is checked on each pass, so a cancel ends the walk early and changed
				// reports only the entries touched so far.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioitem = activity.playlist.getItem(i);
					if (audioitem != null) {
						String name = audioitem.getUri();
						boolean sameTrack = AudioItem.isSameItem(audioitem, currentItem);
						if (activity.audioCacheService.contains(name)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(name);
							// The cached flag is dropped unless keepCached is on and its cache
							// file exists.
							if (cacheItem.isCached() && !(keepCached && activity.isTrackCached(name))) {
								activity.audioCacheService.setCached(name, false);
								changed = true;
							}
							CacheState state = cacheItem.getState();
							if (cacheQueued && state == CacheState.QUEUED) {
								// A QUEUED entry is downloaded only when auto-cache is on, the
								// item is remote and its local file is missing.
								if (audioitem.isRemote() && !audioitem.getLocalFile().exists()) {
									activity.audioCacheService.download(audioitem.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
								activity.audioCacheService.setStatus(name, CacheState.STOPPED);
								changed = true;
							}
						}
						// This runs even when the cache holds no entry. The current track becomes
						// STREAMING or PLAYING while playing, or PAUSED when paused; any other
						// state leaves it as is.
						if (samePlaylist && sameTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(name, CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setStatus(name, CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(name, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without an AudioService no playback status can be judged, so entry states are
				// left alone.
				int count = activity.playlist.size();
				changed = false;
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioitem = activity.playlist.getItem(i);
					if (audioitem != null) {
						String name = audioitem.getUri();
						if (activity.audioCacheService.contains(name) && activity.audioCacheService.getItem(name).isCached()
								&& !(keepCached && activity.isTrackCached(name))) {
							activity.audioCacheService.setCached(name, false);
							changed = true;
						}
					}
				}
			}
		} else {
			if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			changed = false;
		}
		// The boxed result is handed to onPostExecute on the UI thread.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// A cancelled task, an unchanged pass or a missing adapter all skip the redraw.
		if (!isCancelled() && changed.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
