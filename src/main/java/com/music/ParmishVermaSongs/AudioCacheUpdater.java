package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download (KEY, PATH) in the cache file that
 * AUDIO_CACHE_FILENAME names, when that file is not the cache service's current one. It answers
 * SAVED, CANCELLED (no key or path) or ERROR with the KEY, passing on the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Id of the notification shown while updating
     */
    private static final int NOTIFICATION_ID = 0x5a7e0002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.music.ParmishVermaSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.ParmishVermaSongs.extra.KEY");
        String path = intent.getStringExtra("com.music.ParmishVermaSongs.extra.PATH");
        String result = "SAVED";
        if (file == null || file.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            result = "CANCELLED";
        }
        else {
            try {
                // A map registered under the file is updated too, so a later save of it keeps
                // the download.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(file);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheLoader.read(this, file);
                    }
                    catch (FileNotFoundException ex) {
                        cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }
                cacheMap.setPath(key, path);
                cacheMap.setCached(key, true);
                cacheMap.setStatus(key, CacheItem.ItemState.DOWNLOADED);
                AudioCacheSaver.write(this, file, cacheMap);
            }
            catch (IOException | JSONException | RuntimeException ex) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "com.music.ParmishVermaSongs.AudioCacheUpdater.broadcast." + result, intent);
    }
}
