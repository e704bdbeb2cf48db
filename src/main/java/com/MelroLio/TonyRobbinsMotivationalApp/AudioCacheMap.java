package com.MelroLio.TonyRobbinsMotivationalApp;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache records by key (the episode's address), least recently used first. It holds
 * at most maxSize records: a record dropped for room has its downloaded file deleted, and the
 * deletion is reported through deleteCallback. The methods are synchronized, because the map is
 * changed on the main thread while AudioCacheSaver writes it on its worker thread.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    // Not saved with the map; AudioCacheService attaches them to the map it holds.
    transient DeleteCallback deleteCallback;
    transient StatusListener listener;

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The record itself, or an empty one that is not stored when key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The listener hears the change only when the status really changes.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).inCache = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.inCache;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * "" when key has no record.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * The file name a url is downloaded to: the hash of the whole url, which keeps episodes of
     * the same file name apart, then the url's own file name.
     */
    public String getCacheKey(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return Integer.toHexString(url.hashCode()) + (name != null ? "_" + name : "");
    }

    /**
     * The public Podcasts folder of the external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    public String createPath(String key) {
        return new File(getDirectory(), getCacheKey(key)).getAbsolutePath();
    }

    /**
     * Takes over every record of other; where both hold a key, other's record wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
                trim();
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used records beyond maxSize, deleting their downloaded files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            CacheItem item = eldest.getValue();
            if (item.inCache && item.filePath.length() > 0) {
                boolean deleted = new File(item.filePath).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleteResult(eldest.getKey(), item.filePath, deleted);
            }
        }
    }

    // Written under the map's lock, so a save sees no half-made change.
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
