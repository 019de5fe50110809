/*
 * Declares the download-cache operations a screen can call: starting downloads, deleting cached
 * files, and reading or changing a tracked entry's status and retained flag, each keyed by a URL
 * or file string.
 */
package com.music.ParmishVermaSongs;

import android.app.PendingIntent;

/**
 * What a screen asks of the download cache
 */
public interface AudioCacheController {
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String file);

    void setItemStatus(String file, CacheItem.ItemState status);

    void setItemRetained(String file, boolean retained);

    boolean isItemTracked(String file);
}
