/*
 * Keeps per-uri download state for the audio cache and works out where each download is stored on
 * disk. Every setter goes through entry(), which creates missing entries, while the getters read
 * without adding any. Only setStatus notifies the listener. The parcel form writes each entry
 * field by field and rebuilds it through the same entry() path, so a map sent between services
 * arrives without its listener.
 */
package com.MelreTor.AghaniKhalijya;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory: one CacheItem per source uri. Setting anything on a uri not
 * yet present adds an entry for it, and every state set is reported to the listener. Downloads
 * go to the app's cache directory on external storage, named after their uri. Parcelable, so
 * AudioCacheService can hand it to AudioCacheSaver and get it back from AudioCacheLoader.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
    /**
     * Shared instance that the shown callers use only for path helpers, which read no entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so the loader and saver can copy it directly; changes made that way reach no
     * listener.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCacheListener listener;

    /**
     * Get-or-create: every setter goes through this, so setting any field on an unknown uri adds
     * an entry with CacheItem's defaults.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Unlike entry(), a lookup never adds an entry; a missing uri yields CacheItem.empty().
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.MelreTor.AghaniKhalijya/cache").getPath();
    }

    /**
     * The uri's hash keeps names from different uris apart, and its last path segment keeps the
     * file's extension.
     */
    public String getFileName(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        return Integer.toHexString(fromUri.hashCode()) + (segment != null ? "_" + segment : "");
    }

    /**
     * Where a download of the uri is written in the cache directory.
     */
    public String getTempPath(String fromUri) {
        return new File(getCacheDirPath(), getFileName(fromUri)).getPath();
    }

    /**
     * True from the moment a download is queued until it is downloaded, cancelled or fails.
     */
    public boolean isDownloading(String fromUri) {
        CacheState state = getStatus(fromUri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    public void setCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    public void setStatus(String fromUri, CacheState status) {
        // Only state changes reach the listener; setCached, setPath and setProgress are silent.
        entry(fromUri).state = status;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    public void setPath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    public void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    public void updateItem(String fromUri, int progress, CacheState status) {
        // Progress is set before the status, so the listener, called from setStatus, already sees
        // the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the entries only; the listener stays with this instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then for each entry the key, path, state name, cached flag as 0
        // or 1, and progress. createFromParcel reads them back in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeString(item.state.name());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the count, then one entry per iteration; a repeated key would overwrite the
            // earlier entry.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                // valueOf needs the written name to match a CacheState constant.
                item.state = CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
