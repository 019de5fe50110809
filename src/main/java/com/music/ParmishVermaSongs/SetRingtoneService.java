package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: copies its audio into
 * the shared folder for that kind of sound, adds the copy to the media store and makes it the
 * default. Answers with the local broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.music.ParmishVermaSongs.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        if (item == null || !(item.isAsset() || item.isUrl())) {
            sendError(getString(R.string.ringtone_no_track));
            return;
        }
        // Each step names itself in the message sent if it fails
        String failure = getString(R.string.ringtone_not_copied, item.title);
        try {
            File folder = Environment.getExternalStoragePublicDirectory(getFolderName(type));
            folder.mkdirs();
            File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = openAudio(item, intent.getStringExtra(AUDIO_FOLDER));
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }

            failure = getString(R.string.ringtone_not_stored, item.title);
            Uri uri = addToMediaStore(file, item.title, type);

            failure = getString(R.string.ringtone_not_default, item.title);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The system ignores a sound it cannot read, without a word
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("default not set: " + uri);
            }
        } catch (IOException | RuntimeException e) {
            sendError(failure);
            return;
        }
        send(new Intent(RINGTONE_SET));
    }

    /**
     * The shared storage folder for the specified type of sound
     * @param type - RingtoneManager's ringtone, notification or alarm type
     * @return - the folder's name
     */
    private static String getFolderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Opens the track's audio: a bundled file from the assets, a downloaded file from the cache,
     * else the file at its URL
     * @param item - the track
     * @param assetFolder - the playlist's asset folder
     * @return - the audio
     * @throws IOException - when it cannot be opened
     */
    private InputStream openAudio(AudioItem item, String assetFolder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((assetFolder != null && assetFolder.length() > 0) ? assetFolder + "/" + item.uri : item.uri);
        }
        File cached = AudioService.getCachedFile(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(item.uri + ": HTTP " + code);
        }
        return connection.getInputStream();
    }

    /**
     * Adds the file to the media store as a sound of the specified type
     * @param file - the copied audio
     * @param title - the track's title
     * @param type - the type of sound
     * @return - the file's media store address
     * @throws IOException - when the media store takes no entry
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("media store refused " + path);
        }
        return uri;
    }

    private void sendError(String message) {
        send(new Intent(ERROR).putExtra(ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
