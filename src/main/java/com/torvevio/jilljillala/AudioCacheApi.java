package com.torvevio.jilljillala;

import android.app.PendingIntent;

/**
 * What a client of AudioCacheService can call through its binder.
 */
public interface AudioCacheApi {

    /**
     * Told of every state change of a cache item.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemState status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean download(String fromUri);

    void setState(String fromUri, CacheItem.CacheItemState state);

    void setCached(String fromUri, boolean result);

    void setResult(String fromUri, int success, CacheItem.CacheItemState state);

    void setResult(String fromUri, int success);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fileName);

    boolean isCached(String fileName);

    String getCachedPath(String fileName);

    String getCacheDirectory();

    String getLocalPath(String fromUri);

    boolean deleteCachedFile(String fromUri);
}
