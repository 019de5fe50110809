package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved in the named file of the app's private files, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR (a file it
 * cannot read), passing on the extras it was given (MERGE_AND_DELETE among them)
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(file, read(this, file));
        }
        catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | RuntimeException ex) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.music.ParmishVermaSongs.AudioCacheLoader.broadcast." + result, intent);
    }

    /**
     * Reads the map saved in the named file of the app's private files
     * @throws FileNotFoundException - when there is no such file
     */
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        File path = context.getFileStreamPath(file);
        if (!path.isFile()) {
            throw new FileNotFoundException(path.getPath());
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                data.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
        }
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        cacheMap.readJson(new JSONArray(data.toString("UTF-8")));
        return cacheMap;
    }
}
