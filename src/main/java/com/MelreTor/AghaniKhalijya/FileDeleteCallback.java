/*
 * Holds the uri and path of one delete request so that the result can be matched back to its cache
 * entry.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Finishes AudioCacheService.deleteItem once its FileDeleteTask is done: a deleted file leaves the
 * entry uncached and READY and is announced with DELETED; a file that could not be deleted is
 * reported with ERROR.
 */
public class FileDeleteCallback {
    final AudioCacheService service;
    final String fromUri;
    final String path;

    public FileDeleteCallback(AudioCacheService audioCacheService, String fromUri, String path) {
        service = audioCacheService;
        this.fromUri = fromUri;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        // The entry is updated before the broadcast, so listeners see it already uncached. On
        // failure the entry stays as it was and only the path is reported.
        if (deleted) {
            service.setCached(fromUri, false);
            service.setStatus(fromUri, CacheState.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            service.broadcastErrorFile(path);
        }
    }
}
