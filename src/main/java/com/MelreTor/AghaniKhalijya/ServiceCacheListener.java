/*
 * Adapter from the cache's listener callback to the service. Each status change for a source uri
 * is passed unchanged to broadcastStatusChange, and nothing is filtered or stored.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Attached to the map AudioCacheService starts with; sends each state change out as the
 * service's STATUS_CHANGE broadcast.
 */
public class ServiceCacheListener implements AudioCacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService audioCacheService) {
        service = audioCacheService;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheState status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
