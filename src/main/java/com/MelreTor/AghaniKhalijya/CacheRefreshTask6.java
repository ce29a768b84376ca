/*
 * Runs in the background over the activity's playlist and brings each item's cache-service entry
 * in line with the caching preferences and the audio service's playback state. It returns whether
 * any entry changed. With an audio service, it clears stale cached flags, starts queued downloads
 * when auto-caching is on, and stops entries marked playing or streaming that are not the current
 * track. It also marks the current track as playing, streaming or paused. Without an audio service
 * it only clears stale cached flags. On the UI thread, a true result makes the list adapter
 * redraw.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask6 extends AsyncTask {
	@Override
	protected Object doInBackground(Object[] dummy) {
		// Refresh cache status.
		boolean modified = false;
		// With no playlist or no cache service, nothing is touched and the result is false.
		if (audio.playlist != null && audio.audioCacheService != null) {
			boolean cacheLocal = PreferenceUtils.keepCached();
			boolean preloading = PreferenceUtils.isAutoCacheEnabled();
			
			if (audio.audioService != null) {			
				// iCur is the service's current item only when the service holds this same
				// playlist; otherwise matching runs against an empty item, not a track from
				// another list.
				boolean serviceHasList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem iCur = serviceHasList ? audio.audioService.getCurrentItem() : AudioItem.empty();
				int listLen = audio.playlist.size();
				
	   			// The loop checks isCancelled on each pass so a cancelled refresh stops early;
	   			// null entries are skipped.
	   			for (int i = 0; i < listLen && !isCancelled(); i++) {
   					AudioItem listItem = audio.playlist.getItem(i);
   					if (listItem == null) continue;
	    			String itemKey = listItem.getUri();
   					boolean matched = AudioItem.isSameItem(listItem, iCur);
					
					// Completed a download?
					if (audio.audioCacheService.contains(itemKey)) {
	    				CacheItem item = audio.audioCacheService.getItem(itemKey);
	               					
   						// A finished download is marked not cached unless local caching is on and
   						// its cache file exists.
   						if (item.isCached() && (!cacheLocal || !audio.isCachedFileAvailable(itemKey))) {
   							audio.audioCacheService.setCached(itemKey, false);
   							modified = true;
   						}
		
   						// Begin queued item download?
   						CacheState cacheState = item.getState();
		
   						// Queued items start downloading only with preloading on, and only for
   						// remote items with no local file.
   						if (preloading && cacheState == CacheState.QUEUED) {
   							if (listItem.isRemote() && !listItem.getLocalFile().exists()) {
   								audio.audioCacheService.download(listItem.getUri(), false, false);
   							}
   						} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
   							// An entry left marked playing or streaming is reset to STOPPED once
   							// the service plays another list or another track, for example the
   							// previous track after a skip.
   							if (!serviceHasList || !matched) {
   								audio.audioCacheService.setStatus(itemKey, CacheState.STOPPED);
   								modified = true;
   							}
   						}
					}
	
					// Restore playlist item state?
					if (serviceHasList && matched) {
						// For the service's current track: playing and streaming gives STREAMING,
						// playing a local file gives PLAYING, paused gives PAUSED, and any other
						// state leaves the entry unchanged.
						if (audio.audioService.isPlaying()) {
			    			if (audio.audioService.isStreaming()) {
			    				audio.audioCacheService.setStatus(itemKey, CacheState.STREAMING);
			    				modified = true;
			    			} else {
			    				audio.audioCacheService.setStatus(itemKey, CacheState.PLAYING);
			    				modified = true;
			    			}
			    		} else if (audio.audioService.isPaused()) {
			    			audio.audioCacheService.setStatus(itemKey, CacheState.PAUSED);
			    			modified = true;
			    		}
					}
	    		}
			} else {  // No audio service: only check finished downloads.
				int listLen = audio.playlist.size();
				
	   			for (int i = 0; i < listLen && !isCancelled(); i++) {
   					AudioItem listItem = audio.playlist.getItem(i);
   					if (listItem == null) continue;
   					String itemKey = listItem.getUri();
	
   					// Completed a download?
   					if (audio.audioCacheService.contains(itemKey)) {
	    				CacheItem item = audio.audioCacheService.getItem(itemKey);
	               					
   						if (item.isCached() && (!cacheLocal || !audio.isCachedFileAvailable(itemKey))) {
   							audio.audioCacheService.setCached(itemKey, false);
   							modified = true;
   						}
	    			}
	    		}
	    	}
		}

		// The boxed flag is unboxed in onPostExecute to decide whether to redraw.
		return new Boolean(modified);
	}
	
	@Override
	protected void onCancelled() { }
	
	@Override
	protected void onPostExecute(Object result) {
		if (this.isCancelled()) return;

    	boolean modified = ((Boolean) result).booleanValue();
	    
    	// The adapter is notified only when an entry changed, which avoids needless list redraws.
    	if (modified) {
    		BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
    		if (adapter != null) adapter.notifyDataSetChanged();
    	}
	}

	/**
	 * Must be assigned before the task runs, because doInBackground dereferences it without a null
	 * check.
	 */
	Audio63362 audio;
}
