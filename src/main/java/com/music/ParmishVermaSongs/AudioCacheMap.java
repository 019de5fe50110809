package com.music.ParmishVermaSongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, one CacheItem a URL, oldest first. The methods are synchronized:
 * the screen's sync task and the saver read and write a map from worker threads.
 */
public class AudioCacheMap {
    /**
     * Told when the map deleted the file of an entry it dropped
     */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    /**
     * A shared empty map
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each status change of an entry
     */
    public StatusListener statusListener;
    /**
     * Told of each file deleted because its entry was dropped
     */
    public DeleteListener deleteListener;

    /**
     * Maximum number of entries
     */
    private final int capacity;
    /**
     * The entries by URL, in the order they were added
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Creates an empty map
     * @param capacity - the maximum number of entries
     * @param deleteListener - told of each file deleted because its entry was dropped
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the cache directory: the app's external files directory "audio"
     * @return - the cache directory
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.music.ParmishVermaSongs/files/audio").getPath();
    }

    /**
     * Names a file in the cache directory for the specified URL: its host and path with every
     * character other than letters, digits, '.', '-' and '_' made '_', so the extension stays. A
     * URL with a query gets the hash of the whole URL in front.
     * @param url - the specified URL
     * @return - the path of the file
     */
    public String createPath(String url) {
        Uri uri = Uri.parse(url);
        String name = (uri.getHost() + uri.getPath()).replaceAll("[^A-Za-z0-9._-]", "_");
        if (uri.getQuery() != null) {
            name = Integer.toHexString(url.hashCode()) + "_" + name;
        }
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean isTracked(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * Returns the entry for the specified URL, or a fresh empty one that the map does not hold
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemState getItemState(String url) {
        return getItem(url).state;
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    /**
     * Sets the path of the specified URL's file; the file name is the path's last part
     */
    public synchronized void setPath(String url, String path) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.path = (path != null) ? path : "";
            item.fileName = new File(item.path).getName();
        }
    }

    public synchronized void setCached(String url, boolean cached) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.cached = cached;
        }
    }

    public synchronized void setProgress(String url, int progress) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.ItemState state) {
        setProgress(url, progress);
        setStatus(url, state);
    }

    /**
     * Sets the status of the specified URL and tells the status listener when it changed
     */
    public void setStatus(String url, CacheItem.ItemState state) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item != null && item.state != state) {
                item.state = state;
                changed = true;
            }
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    /**
     * Sets the saved playback position of the specified URL
     */
    public synchronized void setPlaybackPosition(String url, int millis) {
        CacheItem item = obtain(url);
        if (item != null) {
            item.playbackPosition = millis;
        }
    }

    /**
     * Adds a copy of each entry of the other map that this map lacks
     * @param other - the other map
     */
    public void merge(AudioCacheMap other) {
        try {
            JSONArray entries = other.toJson();
            synchronized (this) {
                for (int i = 0; i < entries.length(); i++) {
                    if (!items.containsKey(entries.getJSONObject(i).getString("url"))) {
                        put(entries.getJSONObject(i));
                    }
                }
            }
        }
        catch (JSONException ex) {
            // toJson writes every field that put reads
        }
    }

    /**
     * The entries as a JSON array, oldest first
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("state", item.state.name())
                    .put("progress", item.progress)
                    .put("path", item.path)
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("patched", item.isPatched)
                    .put("position", item.playbackPosition));
        }
        return entries;
    }

    /**
     * Adds the entries of a JSON array that toJson made
     */
    synchronized void readJson(JSONArray entries) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            put(entries.getJSONObject(i));
        }
    }

    /**
     * Adds one entry that toJson wrote
     */
    private void put(JSONObject entry) throws JSONException {
        CacheItem item = obtain(entry.getString("url"));
        if (item != null) {
            item.state = CacheItem.ItemState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            item.path = entry.getString("path");
            item.fileName = entry.getString("fileName");
            item.cached = entry.getBoolean("cached");
            item.isPatched = entry.getBoolean("patched");
            item.playbackPosition = entry.getInt("position");
        }
    }

    /**
     * Returns the entry for the specified URL, adding it if absent. Past the capacity, the oldest
     * entries are dropped and their files deleted. Null for a null or empty URL.
     */
    private CacheItem obtain(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            while (items.size() > capacity && oldest.hasNext()) {
                Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                File file = new File(entry.getValue().path);
                if (entry.getValue().path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
        return item;
    }
}
