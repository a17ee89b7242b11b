package com.torvevio.jilljillala;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by URI, least recently used first. Holds at most size items: past it, the least
 * recently used item is dropped and its file deleted. Methods are synchronized because the
 * saver and updater use a map on their worker threads while the service changes it.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean result);
    }

    /**
     * Stands for "no map". AudioCacheService.onCreate replaces it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final int size;

    // access order, so the eldest entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= AudioCacheMap.this.size) {
                return false;
            }
            String path = eldest.getValue().path;
            if (path.length() > 0 && new File(path).exists()) {
                boolean result = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), path, result);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    // the item for fromUri, added if missing
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The item for fromUri, or an empty one that is not added.
     */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    synchronized CacheItem.CacheItemState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    synchronized String getCachedPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The item's path, or the one generatePath gives when it has none.
     */
    synchronized String getLocalPath(String fromUri) {
        String path = getItem(fromUri).path;
        return path.length() > 0 ? path : generatePath(fromUri);
    }

    synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    /**
     * Tells statusListener when the state changes.
     */
    synchronized void setState(String fromUri, CacheItem.CacheItemState state) {
        CacheItem item = item(fromUri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    }

    synchronized void setResult(String fromUri, int success) {
        item(fromUri).result = success;
    }

    synchronized void setResult(String fromUri, int success, CacheItem.CacheItemState state) {
        setResult(fromUri, success);
        setState(fromUri, state);
    }

    /**
     * Takes the other map's items. They are the newer, so they replace items of the same URI.
     */
    synchronized void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * The cache folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torvevio.jilljillala/cache/audio").getAbsolutePath();
    }

    /**
     * A file in getDirectory() whose name is made from the URI alone.
     */
    String generatePath(String fromUri) {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(fromUri.getBytes()).toString()).getAbsolutePath();
    }

    /**
     * Adds the items written by write, least recently used first.
     */
    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = item(data.readUTF());
            item.path = data.readUTF();
            item.cached = data.readBoolean();
            item.state = CacheItem.CacheItemState.valueOf(data.readUTF());
            item.result = data.readInt();
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeBoolean(item.cached);
            data.writeUTF(item.state.name());
            data.writeInt(item.result);
        }
        data.flush();
    }
}
