/*
 * Runs as an Android Service that owns an in-memory map of cached audio items keyed by source URI,
 * and exposes it through PlaylistLoader methods that mostly delegate to the map. Downloads, map
 * saves and map loads are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services by intent. Their results come back through three receivers registered in onCreate,
 * which update the map and the pending and queued names held here. play chains these steps:
 * switching to another cache file saves the current map first and keeps the new name in
 * queuedLoadName until the save ends. Outcomes reach the rest of the app as AudioCache broadcasts,
 * and onDestroy unregisters the receivers and saves the map under cacheFileName.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistLoader {
    private final Handler handler;
    AudioCacheListener listener;
    /**
     * Name of the cache file whose map is live. It stays empty until a load succeeds, which makes
     * play load directly and makes the save in onDestroy do nothing.
     */
    String cacheFileName = "";
    /**
     * Declared as PlaylistLoader but cast to AudioCacheMap when saved, so it must hold an
     * AudioCacheMap. Each successful load replaces it, and onDestroy sets it to null, hence the
     * null checks below.
     */
    PlaylistLoader cache = new AudioCacheMap();
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File name of the load in flight, or empty; it is null until onCreate resets it. Loader
     * results are matched against this name.
     */
    String pendingLoadName;
    /**
     * File name of the save in flight, or empty. Saver results are matched against this name.
     */
    String pendingSaveName;
    /**
     * Cache file to load once the current save ends. play sets it, and the saver receiver or
     * loadCache consumes it.
     */
    String queuedLoadName = "";
    boolean loading;
    boolean saving;

    public AudioCacheService() {
        handler = new Handler();
    }
    /**
     * Like the other delegating methods here, this does nothing or returns a neutral value (NONE,
     * an empty item, an empty string or false) once cache is null after onDestroy.
     */
    public void setCached(String fromUri, boolean value) {
        if (cache != null) cache.setCached(fromUri, value);
    }
    public CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
    }
    public CacheItem getItem(String filePath) {
        return cache != null ? cache.getItem(filePath) : CacheItem.empty();
    }
    public String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    public void updateItem(String fromUri, int autoPlay, CacheState status) {
        if (cache != null) cache.updateItem(fromUri, autoPlay, status);
    }

    private void saveCache(String cacheFileName) {
        // Empty names and a missing map are skipped, and a repeat of the save already pending is
        // dropped.
        if (cacheFileName == null || cacheFileName.length() <= 0 || cache == null) return;
        if (cacheFileName.equals(pendingSaveName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME", cacheFileName);
        // The pending state is set before the saver starts so that its result broadcast can be
        // matched. Starting a save under another name replaces the pending name, and the earlier
        // save's result is then ignored.
        saving = true;
        pendingSaveName = cacheFileName;
        startService(intent);
    }

    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    public void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    public void setStatus(String fromUri, CacheState status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    public void setPath(String fromUri, String path) {
        if (cache != null) cache.setPath(fromUri, path);
    }

    public boolean contains(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    public String getTempPath(String fileName) {
        return cache != null ? cache.getTempPath(fileName) : "";
    }

    public String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    public boolean isDownloading(String fromUri) {
        return cache != null ? cache.isDownloading(fromUri) : false;
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", fromUri);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", fromUri);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH", toPath);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        // Without overwrite, a known URI whose file still exists is set to READY and reported with
        // an ALREADY_IN_CACHE broadcast, and nothing is downloaded. If the file is gone, the code
        // falls through to a fresh download.
        if (!overwrite && cache.contains(fromUri)) {
            String outputPath = cache.getPath(fromUri);
            File localFile = new File(outputPath);
            if (localFile.exists()) {
                cache.setStatus(fromUri, CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", fromUri);
                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH", outputPath);
                intent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The storage check guards only the download path, because a cache hit returns before
        // reaching it.
        if (!PreferenceUtils.isStorageAvailable()) return false;
        // The item is marked QUEUED and given its temp path before the downloader starts, so
        // getStatus and getPath reflect the request at once.
        cache.setStatus(fromUri, CacheState.QUEUED);
        File cacheDir = new File(cache.getCacheDirPath());
        cacheDir.mkdirs();
        String outputPath = cache.getTempPath(fromUri);
        cache.setPath(fromUri, outputPath);
        Intent startDownloadIntent = new Intent(this, FileDownloader.class);
        startDownloadIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", fromUri);
        startDownloadIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH", cache.getPath(fromUri));
        startDownloadIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.ACCEPT_HEADER", "audio/*");
        startDownloadIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", autoplay);
        // The downloader is told not to overwrite, whatever the overwrite argument was. That
        // argument only decides whether the cache-hit path above is tried.
        startDownloadIntent.putExtra("com.MelreTor.AghaniKhalijya.extra.OVERWRITE", false);
        ArrayList<String> unacceptable_mime_types = new ArrayList<>();
        unacceptable_mime_types.add("text/html");
        startDownloadIntent.putStringArrayListExtra("com.MelreTor.AghaniKhalijya.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
        startService(startDownloadIntent);
        // True means the download was started, not finished. Its outcome arrives through the
        // downloader receiver.
        return true;
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", fromUri);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty FILE extra, for cases where no file or message is
     * known.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILE", "");
        sendBroadcast(intent);
    }

    void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILE", file);
        sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, for example "DOWNLOADING".
     */
    void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.STATUS", status.name());
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    public void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheState status = cache.getStatus(fromUri);
        // Only an item in DOWNLOADING gets a cancel request; QUEUED and every other status return
        // without doing anything.
        if (status == CacheState.QUEUED) return;
        if (status != CacheState.DOWNLOADING) return;
        Intent intent = new Intent("com.MelreTor.AghaniKhalijya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI", fromUri);
        startService(intent);
    }

    public boolean deleteItem(String fromUri) {
        // Returns false for an empty URI, no map, unavailable storage or an unknown URI. True
        // means the delete was handled or started, not that a file is already gone.
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !PreferenceUtils.isStorageAvailable())
            return false;
        if (!cache.contains(fromUri)) return false;
        String outputPath = cache.getPath(fromUri);
        // An item without a path has nothing on disk, so it counts as deleted and nothing changes.
        if (outputPath == null || outputPath.length() <= 0) return true;
        File localFile = new File(outputPath);
        if (localFile.exists()) {
            // An existing file is deleted on a background task, and FileDeleteCallback is given
            // the URI and path for when that task ends.
            FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteCallback(this, fromUri, outputPath));
            fileDeleter.execute(new String[]{outputPath});
        } else {
            // When the file is already gone, the item is reset at once to uncached and READY.
            cache.setCached(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY placeholder is replaced with a new map before the
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheListener(this));
        // Each receiver is created and registered only if it is not already present, so it is
        // never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MelreTor.AghaniKhalijya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state is reset when the saver receiver is registered. The loader block
                // below does the same for load state, which also turns the initial null
                // pendingLoadName into an empty string.
                saving = false;
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MelreTor.AghaniKhalijya.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MelreTor.AghaniKhalijya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later, the receiver is registered as not exported, so only broadcasts from
        // this app reach it. Older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }

        // The save starts after the receivers are gone, so this instance never hears its result.
        // It must run before cache is nulled, because saveCache returns early on a null map.
        saveCache(cacheFileName);

        // The listener attached in onCreate is removed before the map is dropped.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing here; their only effect is that the service is started.
        if (action.equals("com.MelreTor.AghaniKhalijya.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.MelreTor.AghaniKhalijya.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                // A missing or empty FILENAME falls back to the default cache file name, for both
                // save and load.
                cacheFileName = "com.MelreTor.AghaniKhalijya_cache.dat";
            }
            saveCache(cacheFileName);
        } else if (action.equals("com.MelreTor.AghaniKhalijya.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.MelreTor.AghaniKhalijya_cache.dat";
            }
            loadCache(cacheFileName);
        } else if (action.equals("com.MelreTor.AghaniKhalijya.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.MelreTor.AghaniKhalijya.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MelreTor.AghaniKhalijya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MelreTor.AghaniKhalijya.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.MelreTor.AghaniKhalijya.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.MelreTor.AghaniKhalijya.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY means that if the system kills the service, it is not restarted until
        // another intent is sent.
        return START_NOT_STICKY;
    }

    void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME", cacheFileName);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME", cacheFileName);
        sendBroadcast(intent);
    }

    void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.MelreTor.AghaniKhalijya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME", cacheFileName);
        sendBroadcast(intent);
    }

    void loadCache(String cacheFileName) {
        // Uses the same guards as saveCache: empty names, a missing map and a repeat of the
        // pending load are ignored.
        if (cacheFileName == null || cacheFileName.length() <= 0 || cache == null) return;
        if (cacheFileName.equals(pendingLoadName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.MelreTor.AghaniKhalijya.extra.FILENAME", cacheFileName);
        // A load under a different name replaces pendingLoadName, so the loader receiver then
        // ignores the earlier load's result.
        loading = true;
        pendingLoadName = cacheFileName;
        startService(intent);
        // Starting the queued load clears the queue, so the saver receiver does not start it
        // again.
        if (cacheFileName.equals(queuedLoadName)) queuedLoadName = "";
    }

    public void play(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // With no cache file loaded there is nothing to save, so the requested file is loaded
        // straight away.
        if (cacheFileName == null || cacheFileName.length() == 0) {
            loadCache(fileName);
            return;
        }

        // Save the current cache first; the new one is loaded once saving finishes.
        if (!fileName.equals(cacheFileName)) {
            // For example, with "a.dat" live, play("b.dat") queues "b.dat" and saves "a.dat". The
            // saver receiver then loads "b.dat", and the loader receiver makes it cacheFileName.
            // If a save of "a.dat" is already pending, saveCache returns early and the queued load
            // waits for that save to end.
            queuedLoadName = fileName;
            saveCache(cacheFileName);
        } else {
            // Playing the live file again clears any queued switch; nothing is loaded or saved.
            queuedLoadName = "";

        }

    }
}
