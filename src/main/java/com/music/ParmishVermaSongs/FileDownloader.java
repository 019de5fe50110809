package com.music.ParmishVermaSongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. It broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with every extra it was given. The bytes go to TO_PATH + ".part", renamed to TO_PATH once
 * complete, so a cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.music.ParmishVermaSongs.extra.";
    private static final String BROADCAST = "com.music.ParmishVermaSongs.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.music.ParmishVermaSongs.FileDownloader.action.CANCEL";
    /**
     * Bytes between two PROGRESS broadcasts when the length is unknown; else 1% of the length
     */
    private static final long PROGRESS_STEP = 65536;

    /**
     * URLs whose download is to be cancelled. CANCEL is caught on the main thread in
     * onStartCommand, while the download runs on the worker thread.
     */
    private final Set<String> cancelledUrls = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                cancelledUrls.add(url);
            }
        }
        // The cancel intent is still queued. A download that sees the URL takes it out of the set;
        // if none did, onHandleIntent answers CANCELLED for it (a download not queued here), and
        // a later download of it is not cancelled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (cancelledUrls.remove(url)) {
                broadcast("CANCELLED", intent);
            }
            return;
        }
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            if (cancelledUrls.remove(url)) {
                broadcast("CANCELLED", intent);
                return;
            }
            broadcast("DOWNLOADING", intent);
            connection = (HttpURLConnection)new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                error(intent, getString(R.string.download_http_error, url, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                error(intent, getString(R.string.download_wrong_type, url, type));
                return;
            }
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long step = (total > 0) ? total / 100 : PROGRESS_STEP;
            long lastProgress = 0;
            boolean cancelled = false;
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (cancelledUrls.remove(url)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - lastProgress >= step) {
                        lastProgress = done;
                        progress(intent, done, total);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            progress(intent, done, total);
            if (!part.renameTo(new File(path))) {
                throw new IOException(path);
            }
            broadcast("DOWNLOADED", intent);
        }
        catch (IOException ex) {
            part.delete();
            error(intent, getString(R.string.download_failed, url, String.valueOf(ex.getMessage())));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent intent, long done, long total) {
        Intent progress = new Intent(intent);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcast("PROGRESS", progress);
    }

    private void error(Intent intent, String message) {
        Intent error = new Intent(intent);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast("ERROR", error);
    }

    private void broadcast(String name, Intent intent) {
        AudioCacheSaver.broadcast(this, BROADCAST + name, intent);
    }
}
