/*
 * Stores the bound cache service on the activity, sets serviceReady and hands it this activity's
 * cache file name through play; on disconnect it clears the flag and tells the activity.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection63367 implements ServiceConnection {

	CacheServiceConnection63367(Audio63367 a) { audio = a; }
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or the casts throw
		// ClassCastException.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.serviceReady = true;
		// The file name is specific to this activity class.
		audio.audioCacheService.play("Audio63367_cache.dat");	

		audio.getPlaylistMode();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.serviceReady = false;
		audio.onCacheServiceDisconnected();
		
		audio.getPlaylistMode();
	}
	
	final Audio63367 audio;
}
