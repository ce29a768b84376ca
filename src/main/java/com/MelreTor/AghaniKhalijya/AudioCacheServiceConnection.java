/*
 * Ties the Audio63325 screen to its AudioCacheService: connecting stores the service, sets
 * playbackFlag and plays that screen's cache file; disconnecting clears both.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
	final Audio63325 activity;

	AudioCacheServiceConnection(Audio63325 audio63325) {
		activity = audio63325;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		// Throws ClassCastException unless the binder is a ServiceBinder holding an
		// AudioCacheService.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
		activity.playbackFlag = true;
		activity.audioCacheService.play("Audio63325_cache.dat");
		activity.getPlaybackMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		activity.playbackFlag = false;
		activity.clearCacheReference();
		activity.getPlaybackMode();
	}
}
