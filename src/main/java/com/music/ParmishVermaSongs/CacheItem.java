package com.music.ParmishVermaSongs;

/**
 * The download cache's entry for one URL
 */
public class CacheItem {

    public enum ItemState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public ItemState state = ItemState.NONE;
    /** Download progress, in percent */
    public int progress;
    /** Full path of the cached file, or "" */
    public String path = "";
    /** Name of the cached file in the cache directory, or "" */
    public String fileName = "";
    /** Whether the file is in the cache */
    public boolean cached;
    /** Whether the entry was patched in from a file found in the cache directory */
    public boolean isPatched;
    /** Saved playback position, in milliseconds */
    public int playbackPosition;

    /** A fresh entry that no map holds */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
