/*
 * Runs in the background to reconcile each track of the activity's playlist with the cache
 * service's records. When an audio service is bound, it also applies that service's playback
 * state. It returns a Boolean telling whether any record changed, and onPostExecute refreshes the
 * list adapter only then. The activity field must be set before execute, because doInBackground
 * reads it without a check.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheRefreshTask5 extends AsyncTask {
	// instance fields
	Audio63354 activity;

	// constructors
	CacheRefreshTask5() {
	}

	// extensions of the AsyncTask class
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean shouldReset = false;
		if (activity.playlist != null && activity.audioCacheService != null) {
			boolean keepCached = PreferenceUtils.keepCached();
			boolean autoCache = PreferenceUtils.isAutoCacheEnabled();
			if (activity.audioService != null) {
				// A track counts as current only if the activity's playlist is the one the service
				// is playing; otherwise an empty item matches nothing.
				boolean contains = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem item = contains ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int qty = activity.playlist.size();
				// Checks for cancellation before each track, so a cancelled task stops partway
				// through a long playlist.
				for (int i = 0; (i < qty) && !isCancelled(); i++) {
					AudioItem curItem = activity.playlist.getItem(i);
					if (curItem != null) {
						String key = curItem.getUri();
						boolean curTrack = AudioItem.isSameItem(curItem, item);
						if (activity.audioCacheService.contains(key)) {
							CacheItem stateItem = activity.audioCacheService.getItem(key);
							// Cached flags are cleared unless keepCached is on and the track's
							// cache file exists.
							if (stateItem.isCached() && !(keepCached && activity.isCached(key))) {
								activity.audioCacheService.setCached(key, false);
								shouldReset = true;
							}
							CacheState stateVal = stateItem.getState();
							// Queued entries start caching only with auto-cache on, and only for
							// remote items with no local file.
							if (autoCache && (stateVal == CacheState.QUEUED)) {
								if (curItem.isRemote() && !curItem.getLocalFile().exists()) {
									activity.audioCacheService.download(curItem.getUri(), false, false);
								}
							} else if ((stateVal == CacheState.PLAYING) || (stateVal == CacheState.STREAMING)) {
								// A playing or streaming status on any track other than the
								// service's current one is reset to STOPPED.
								if (!contains || !curTrack) {
									activity.audioCacheService.setStatus(key, CacheState.STOPPED);
									shouldReset = true;
								}
							}
						}
						// The current track gets STREAMING, PLAYING or PAUSED from the service; a
						// stopped service leaves the status untouched.
						if (contains && curTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(key, CacheState.STREAMING);
									shouldReset = true;
								} else {
									activity.audioCacheService.setStatus(key, CacheState.PLAYING);
									shouldReset = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(key, CacheState.PAUSED);
								shouldReset = true;
							}
						}
					}
				}
			} else {
				// Without an audio service only the cached flags are reconciled; statuses are left
				// alone.
				int qty = activity.playlist.size();
				for (int i = 0; (i < qty) && !isCancelled(); i++) {
					AudioItem curItem = activity.playlist.getItem(i);
					if (curItem != null) {
						String key = curItem.getUri();
						if (activity.audioCacheService.contains(key)) {
							CacheItem stateItem = activity.audioCacheService.getItem(key);
							if (stateItem.isCached() && !(keepCached && activity.isCached(key))) {
								activity.audioCacheService.setCached(key, false);
								shouldReset = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(shouldReset);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object resultObj) {
		Boolean result = (Boolean) resultObj;
		// No refresh happens after cancellation or when no record changed.
		if (!isCancelled() && result) {
			ListAdapter adapter = activity.getListAdapter();
			if (adapter != null)
				((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
}
