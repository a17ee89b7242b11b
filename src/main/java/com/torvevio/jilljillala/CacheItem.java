package com.torvevio.jilljillala;

/**
 * One cached URI: where its file is, whether it is downloaded, its state and its last result code.
 */
public class CacheItem {

    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean cached;
    public CacheItemState state = CacheItemState.READY;
    public int result;

    /**
     * A new item with no path, not cached and READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
