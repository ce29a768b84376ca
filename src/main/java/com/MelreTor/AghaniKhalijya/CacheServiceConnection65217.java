/*
 * Keeps Audio65217's cache service pointer and cacheBound flag in step: both are set on connect
 * and both are cleared on disconnect. On connect the service is also handed this screen's data
 * file through play.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding.
 */
final class CacheServiceConnection65217 implements ServiceConnection {

	CacheServiceConnection65217(Audio65217 a) { audio = a; }

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheBound = true;
		// Each player class passes its own cache file name.
		audio.audioCacheService.play("Audio65217_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.cacheBound = false;
		// Unlike the audio connection, this one also clears the pointer, so after a disconnect it
		// is null while cacheBound is false.
		audio.audioCacheService = null;
	}

	final Audio65217 audio;
}
