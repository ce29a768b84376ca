/*
 * Forwards each cache state change for a URI to the receiver's service, which broadcasts it; the
 * listener keeps the receiver only to reach that service.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Attached to a map that AudioCacheLoader read back; sends each state change out as the
 * service's STATUS_CHANGE broadcast.
 */
public class LoadedCacheListener implements AudioCacheListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    public LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver loaderReceiver) {
        receiver = loaderReceiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheState status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
