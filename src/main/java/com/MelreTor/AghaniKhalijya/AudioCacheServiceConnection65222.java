/*
 * Connects Audio65222 to the cache service. On connect it stores the service and starts it on this
 * player's cache file; on disconnect it drops the reference.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding.
 */
final class AudioCacheServiceConnection65222 implements ServiceConnection {

	AudioCacheServiceConnection65222(Audio65222 a) { audio = a; }

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder is expected to be a ServiceBinder wrapping an AudioCacheService.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// Each player class passes its own cache file name.
		audio.audioCacheService.play("Audio65222_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.audioCacheService = null;
	}

	final Audio65222 audio;
}
