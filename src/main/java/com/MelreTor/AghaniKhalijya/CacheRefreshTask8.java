/*
 * Background pass that reconciles cache-service entries with the Audio63374 playlist and returns
 * whether any entry changed, so onPostExecute refreshes the list only when needed. With a playback
 * service, it also auto-downloads queued items, resets stale playing or streaming marks to
 * STOPPED, and mirrors the current item's playing, streaming or paused state. Without a playback
 * service, it only clears cached flags.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask8 extends AsyncTask<Object, Object, Object> {
	Audio63374 activity;

	protected final Object doInBackground(Object aobj[]) {
		boolean flag1;
		AudioItem audioitem;
		flag1 = false;
		// With no playlist or no cache service, nothing is touched and the result is false.
		if(activity.playlist != null && activity.audioCacheService != null) {
			// Preferences are read once per pass, so a change made during the loop applies only on
			// the next run.
			boolean flag2 = PreferenceUtils.keepCached();
			boolean flag3 = PreferenceUtils.isAutoCacheEnabled();
			if(activity.audioService != null) {
				// flag is true when the screen shows the service's playlist. Otherwise the current
				// item is AudioItem.empty(), which no real entry is expected to match.
				boolean flag = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if(flag) {
					audioitem = activity.audioService.getCurrentItem();
				} else {
					audioitem = AudioItem.empty();
				}
				int i = activity.playlist.size();
				int j = 0;
				// Cancellation is checked between items; changes already made by a partial pass
				// are kept.
				while(j < i && !isCancelled()) {
					com.MelreTor.AghaniKhalijya.AudioItem audioitem1 = activity.playlist.getItem(j);
					if(audioitem1 != null) {
						String s = audioitem1.getUri();
						boolean flag4 = AudioItem.isSameItem(audioitem1, audioitem);
						// Only entries the cache service holds are touched by the cache rules.
						if(activity.audioCacheService.contains(s)) {
							CacheItem cacheitem = activity.audioCacheService.getItem(s);
							// A cached entry is uncached unless caching is enabled and its cache
							// file exists.
							if(cacheitem.isCached() && (flag2 == false || Audio63374.isCached(activity, s) == false)) {
								activity.audioCacheService.setCached(s, false);
								flag1 = true;
							}
							CacheState cachestate = cacheitem.getState();
							// A queued entry is downloaded only if auto-cache is on, the item is
							// downloadable and its local file is missing, so repeated passes do
							// not restart a finished download.
							if(flag3 == true && cachestate == CacheState.QUEUED) {
								if(audioitem1.isDownloadable() && !audioitem1.getLocalFile().exists()) {
									activity.audioCacheService.download(audioitem1.getUri(), false, false);
								}
							} else
							if(cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) {
								// A playing or streaming mark survives only on the current item of
								// the shared playlist; any other entry is reset to STOPPED.
								if(!flag || !flag4) {
									activity.audioCacheService.setStatus(s, CacheState.STOPPED);
									flag1 = true;
								}
							}
						}
						// The current item's status follows the service whether or not the
						// cache holds it.
						if(flag && flag4) {
							// Playing is checked before paused, and streaming takes precedence
							// over playing. If the service is neither playing nor paused, the
							// status is left unchanged.
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(s, CacheState.STREAMING);
									flag1 = true;
								} else {
									activity.audioCacheService.setStatus(s, CacheState.PLAYING);
									flag1 = true;
								}
							} else
							if(activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(s, CacheState.PAUSED);
								flag1 = true;
							}
						}
					}
					j++;
				}
			} else {
				// Without a playback service, only the cached-flag rule applies.
				int k = activity.playlist.size();
				int l = 0;
				while(l < k && !isCancelled()) {
					AudioItem audioitem2 = activity.playlist.getItem(l);
					if(audioitem2 != null) {
						String s1 = audioitem2.getUri();
						if(activity.audioCacheService.contains(s1)) {
							CacheItem cacheitem1 = activity.audioCacheService.getItem(s1);
							if(cacheitem1.isCached() && (flag2 == false || Audio63374.isCached(activity, s1) == false)) {
								activity.audioCacheService.setCached(s1, false);
								flag1 = true;
							}
						}
					}
					l++;
				}
			}
		}
		return new Boolean(flag1);
	}

	protected final void onCancelled() {
	}

	protected final void onPostExecute(Object obj) {
		Boolean bool = (Boolean)obj;
		// A cancelled task never touches the adapter, even if entries changed.
		if(!isCancelled() && bool.booleanValue() == true) {
			BaseAdapter listadapter = (BaseAdapter)activity.getListAdapter();
			if(listadapter != null) {
				listadapter.notifyDataSetChanged();
			}
		}
	}
}
