package com.music.ParmishVermaSongs;

/**
 * Told of each status change of a cache item
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.ItemState state);
}
