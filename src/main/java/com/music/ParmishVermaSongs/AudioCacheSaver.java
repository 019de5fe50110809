package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Foreground service that saves the cache map registered under FILENAME to that file in the
 * app's private files, as JSON, and answers SAVED, CANCELLED (no map is registered under the
 * name) or ERROR, passing on the extras it was given
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Id of the notification shown while saving
     */
    private static final int NOTIFICATION_ID = 0x5a7e0001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(file);
        String result = "SAVED";
        if (cacheMap == null) {
            result = "CANCELLED";
        }
        else {
            try {
                write(this, file, cacheMap);
            }
            catch (IOException | JSONException ex) {
                result = "ERROR";
            }
        }
        broadcast(this, "com.music.ParmishVermaSongs.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Writes the specified map to the named file in the app's private files
     */
    static void write(Context context, String file, AudioCacheMap cacheMap) throws IOException, JSONException {
        byte[] data = cacheMap.toJson().toString().getBytes(Charset.forName("UTF-8"));
        OutputStream out = new FileOutputStream(context.getFileStreamPath(file));
        try {
            out.write(data);
        }
        finally {
            out.close();
        }
    }

    /**
     * Sends a local broadcast with the specified action and every extra of the specified intent
     */
    static void broadcast(Context context, String action, Intent intent) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * The notification a cache service shows while it runs in the foreground
     */
    static Notification foregroundNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_updating))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }
}
