/*
 * Mirrors the progress of FileDownloader jobs into the service's cache map and relays it as
 * AudioCache broadcasts. Each broadcast is keyed by its FROM_URI extra. It is acted on only when
 * that URI is non-empty and the cache reports it as downloading, so events for other items change
 * nothing. DOWNLOADING and DOWNLOADED update the status and are forwarded with the target path.
 * CANCELLED only updates the status, and ERROR updates it and forwards an error.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audioCacheservice) {
        service = audioCacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String fromUri;
        boolean autoplay;
        String file;
        String action = intent.getAction();
        if("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
           fromUri = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cache.isDownloading(fromUri)) {
                String toPath = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH");
                // The status is written before the broadcast, so a receiver that queries getStatus
                // already sees DOWNLOADING.
                service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                 service.broadcastDownloading(fromUri, toPath);
            }
        }
        if("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            fromUri = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cache.isDownloading(fromUri)) {
                String toPath = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH");
                // The item is marked cached as well as DOWNLOADED. The AUTOPLAY flag echoed back
                // by the downloader, false if absent, is passed on.
                service.cache.setCached(fromUri, true);
                service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                autoplay = intent.getBooleanExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        }
        else if("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            fromUri = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI");
            // A cancelled download sends no AudioCache broadcast; only the status changes.
            if(fromUri != null && fromUri.length() > 0 && service.cache.isDownloading(fromUri))
                service.cache.setStatus(fromUri, CacheState.CANCELLED);
        }
        else if("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.ERROR".equals(action))
        {
            fromUri = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cache.isDownloading(fromUri)) {
                service.cache.setStatus(fromUri, CacheState.ERROR);
                // The downloader's ERROR_MESSAGE text is forwarded in the FILE extra. A missing or
                // empty message yields the generic error with an empty FILE.
                file = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE");
                if(file != null && file.length() > 0)
                    service.broadcastErrorFile(file);
                else
                    service.broadcastError();
            }
        }
    }
}
