package com.music.ParmishVermaSongs;

/**
 * SHELL (issue 9): signatures only, to be filled in.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isCached(String url) { return false; }
    public String getPath(String url) { return ""; }
    public void setPath(String url, String path) { }
    public String createPath(String url) { return ""; }
    public String getDirectory() { return ""; }
    public String getFileName(String url) { return ""; }
    public CacheItem getItem(String url) { return CacheItem.empty(); }
    public CacheItem.ItemState getItemState(String url) { return CacheItem.ItemState.NONE; }
    public boolean isTracked(String url) { return false; }
    public void merge(AudioCacheMap other) { }
    public void setCached(String url, boolean cached) { }
    public void setProgress(String url, int progress) { }
    public void setProgressAndStatus(String url, int progress, CacheItem.ItemState state) { }
    public void setStatus(String url, CacheItem.ItemState state) { }
    public void setPlaybackPosition(String url, int millis) { }
}
