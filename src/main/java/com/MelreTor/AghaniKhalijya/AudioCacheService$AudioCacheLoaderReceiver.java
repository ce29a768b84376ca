/*
 * Applies the results of an asynchronous cache load to the owning AudioCacheService. A LOADED,
 * CANCELLED or ERROR broadcast is acted on only when its file name equals the service's
 * pendingLoadName, so results of a superseded or unknown load are dropped. LOADED installs the
 * parceled map as the live cache and records its name. Every handled outcome is rebroadcast and
 * ends with loading false and pendingLoadName empty.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audioCacheservice) {
        service = audioCacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName;
        String action = intent.getAction();
        if ("com.MelreTor.AghaniKhalijya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
            // A null name or one that differs from the pending load is ignored, for example a late
            // result for "a.dat" after a load of "b.dat" was started.
            if (fileName != null && fileName.equals(service.pendingLoadName)) {
                service.cacheFileName = fileName;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.MelreTor.AghaniKhalijya.extra.AUDIO_CACHE");
                // Clearing a matching queuedLoadName stops the saver receiver from starting the
                // same load again after a save finishes.
                if (fileName.equals(service.queuedLoadName)) service.queuedLoadName = "";
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(fileName);
                service.loading = false;
                // Emptying the pending name lets loadCache accept this file name again, since it
                // rejects a name equal to pendingLoadName.
                service.pendingLoadName = "";
            }
        } else if ("com.MelreTor.AghaniKhalijya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
            if (fileName != null && fileName.equals(service.pendingLoadName)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.pendingLoadName = "";
            }
        } else if ("com.MelreTor.AghaniKhalijya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
            if (fileName != null && fileName.equals(service.pendingLoadName)) {
                service.broadcastError();
                service.loading = false;
                service.pendingLoadName = "";
            }
        }
    }
}
