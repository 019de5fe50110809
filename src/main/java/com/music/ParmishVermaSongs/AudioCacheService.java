package com.music.ParmishVermaSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing audio cache
 */
public class AudioCacheService extends Service
        implements AudioCacheController
{
    /**
     * Returns the cache capacity
     * @return - cache capacity
     */
    static int getCacheCapacity() {
        // Capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Name of the preferences file
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * Prefix for a preference key that indicates if the cache file was not found
     */
    private static final String NOTFOUND = "notfound_";

    /**
     * A mapping of cache map objects
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Adds the specified cache map to this service, using the specified key
     * @param key - the specified key
     * @param cacheMap - the cache map to be added
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap)
    {
        // Null or empty keys are ignored.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    // ConcurrentHashMap rejects null values, so passing a null map removes the key
                    // instead.
                    cacheMaps.put(key, cacheMap);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Returns the cache map for the specified file
     * @param file - the specified file
     * @return - the cache map for the specified file
     */
    public static AudioCacheMap getCacheMap(String file)
    {
        AudioCacheMap cacheMap = null;

        // Returns null for a null or empty name, an unknown name, or before any map was
        // registered.
        if (file != null && file.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(file);
        }

        return cacheMap;
    }
    /**
     * Indicates whether the specified cache file cannot be found
     * @param context - the context
     * @param file - the specified cache file
     * @return - flag indicating whether the specified cache file cannot be found
     */
    static boolean isNotFound(Context context, String file) {
        boolean notfound = false;

        // file must not be null. An empty name always gives false.
        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean(NOTFOUND + file, false);
            }
        }

        return notfound;
    }
    /**
     * Marks the specified cache file as not found
     * @param context - the context
     * @param file - the cache file that cannot be found
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND + file, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so isNotFound sees the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Time of the last update to the cache map
     */
    private long lastUpdateTime;
    /**
     * Time of the last save of the cache map
     */
    private long lastSavedTime;
    /**
     * Name of the current cache file
     */
    String currentFile = "";
    /**
     * Name of the queued cache file
     */
    private String queuedFile = "";

    /**
     * Set of pending URLs
     */
    private Set<String> pendingUrls;
    /**
     * Number of active downloads in progress
     */
    private int activeDownloads;

    /**
     * Notification manager
     */
    private NotificationManager notificationManager;
    /**
     * Notification builder
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The download broadcast receiver
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The file saver broadcast receiver
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The cache file loader receiver
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The cache file updater receiver
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Delete listener
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                // Reports the outcome of a delete done by the map itself. A failure carries a
                // message naming the path.
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active cache map
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
    /**
     * External status listener
     */
    private StatusListener externalStatusListener;
    /**
     * Status listener
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.ItemState state) {
            // Every status change stamps lastUpdateTime. This is what makes hasUnsavedChanges true
            // and lets saveIfChanged write the map.
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.ParmishVermaSongs.extra.STATUS", state.name());
            intent.putExtra("com.music.ParmishVermaSongs.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(file, state);
            }
        }
    };

    /**
     * File name of the current saving operation, if any
     */
    private String savingFile;
    /**
     * File name of the current loading operation, if any
     */
    private String loadingFile;

    /**
     * Saves the cache map if it has unsaved changes
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Indicates whether or not there are unsaved changes to the cache map
     * @return - flag indicating whether or not there are unsaved changes to the cache map
     */
    private boolean hasUnsavedChanges()
    {
        // Millisecond timestamps. An update at 1000 with a save recorded at 1005 gives false, and
        // an update at 1006 gives true. An update in the same millisecond as the recorded save
        // counts as saved.
        return (lastUpdateTime > lastSavedTime);
    }

    /**
     * Returns the notification builder
     * @return - the notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // Built once and reused. Each caller overwrites the content text or progress on the
            // same builder.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Adds the specified URL to the list of pending download URLs
     * @param url - the specified URL
     */
    private void addPendingUrl(String url)
    {
        // Created lazily; the receivers set it back to null when it empties. ArraySet is not
        // synchronized, so it must only be touched from the main thread. Service callbacks and
        // LocalBroadcastManager receivers run there.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * This method is called when this service is first created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 (API 26). The id "audio_cache" must
        // match the one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                                new NotificationChannel("audio_cache",
                                                        getString(R.string.audio_manager_notification_channel),
                                                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is a static instance shared by every user, so it is replaced rather than given
        // this service's listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.ParmishVermaSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.ParmishVermaSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.ParmishVermaSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.ParmishVermaSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.ParmishVermaSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.ParmishVermaSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.ParmishVermaSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.ParmishVermaSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.music.ParmishVermaSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.ParmishVermaSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.ParmishVermaSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * This method is called when the service is about to be torn down
     */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so this instance never receives the saver's reply to
        // the save started below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, since it saves the active map. startSaving also
        // registers that map in the static registry, where it stays after this service is gone.
        saveIfChanged();

        // Listeners are detached because the map may stay in the static registry and would
        // otherwise call back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    /**
     * This method is called when the system notifies this service that it is running low on memory
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    /**
     * This method is called by the system when a request is made to start this service.
     * @param intent - the intent specified when the service was started
     * @param flags - flags
     * @param startId - start ID
     * @return - START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action; a null action throws here. With
        // START_NOT_STICKY the system does not restart the service with a null intent.
        String action = intent.getAction();

        // START only brings the service up; SET_ITEM is accepted but changes nothing.
        if (action.equals("com.music.ParmishVermaSongs.AudioCache.action.START")) {
        }
        else if (action.equals("com.music.ParmishVermaSongs.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty,
            // startSaving ignores the request.
            if ((file == null || file.length() == 0)) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            // With ONLY_IF_CHANGED the save is skipped unless a status change is newer than the
            // last recorded save.
            if (!intent.getBooleanExtra("com.music.ParmishVermaSongs.extra.ONLY_IF_CHANGED", false) ||
                hasUnsavedChanges()) {
                saveCache(file);
            }
        }
        else if (action.equals("com.music.ParmishVermaSongs.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores an empty name.
            if ((file == null || file.length() == 0)) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            loadCache(file);
        }
        else if (action.equals("com.music.ParmishVermaSongs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.music.ParmishVermaSongs.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.ParmishVermaSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.music.ParmishVermaSongs.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FROM_URI");
            deleteCachedFile(url);
        }

        return START_NOT_STICKY;
    }
    /**
     * This method is called when the service binds with another component
     * @param intent - the intent used to bind the service
     * @return - the service object
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }
    /**
     * This method is called when another component unbinds itself from the service
     * @param intent - the intent used to bind the service
     * @return - indicates whether this method should be called again the next time a component binds
     * to the service.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }
    /**
     * This method is called when the task associated with this service is removed.
     * @param rootIntent - the root intent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the cache for the current file
     * @param file - the current file
     */
    final void saveCache(String file)
    {
        startSaving(file, cacheMap);
    }

    /**
     * Saves the specified cache map
     * @param file - the name of the cache file associated with the specified cache map
     * @param cacheMap - the specified cache map
     */
    private void startSaving(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            // Only one save per file name runs at a time. A second request for the name being
            // saved is dropped, not queued. savingFile is cleared when SAVED, CANCELLED or ERROR
            // arrives for that name.
            if (cacheMap != null && !file.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Only the file name travels in the intent. The map is published in the static
                // registry under that name before the saver is started.
                putCacheMap(file, cacheMap);
                intent.putExtra("com.music.ParmishVermaSongs.extra.FILENAME", file);

                savingFile = file;

                // startForegroundService lets the save start while the app is in the background on
                // Android 8 and later. The started service must then call startForeground itself.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * Loads the cache for the specified file
     * @param file - the file whose cache data is to be loaded
     */
    final void loadCache(String file)
    {
        if (file != null && file.length() > 0) {
            // A load already running for this name is not restarted. The loader receiver clears
            // loadingFile.
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.music.ParmishVermaSongs.extra.FILENAME", file);

                loadingFile = file;

                startService(intent);
                // A queued load for this name is satisfied by this call.
                if (file.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }
    /**
     * Sets the specified file to be the current file. If no cache map is associated with the file yet,
     * a new one is created and the file's cache data is loaded.
     * @param file - the specified file that is to become the current file
     * @param mergeWithDefaultCacheMap - indicates if the active cache map should be merged into the file's cache map
     */
    final void setCurrentFile(String file, boolean mergeWithDefaultCacheMap)
    {
        AudioCacheMap cacheMap = getCacheMap(file);
        // First use of a file name: the active map is replaced by an empty one, registered under
        // the name and filled by a load. The previous active map is not merged in this branch.
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
            this.cacheMap.statusListener = statusListener;
            putCacheMap(file, this.cacheMap);
            loadCache(file);
        }
        else  {
            // Listeners are re-attached because a registered map may be one whose listeners
            // onDestroy detached. The registry is static and outlives service instances.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // Merging happens only into a different object; a map is never merged into itself.
            if (mergeWithDefaultCacheMap &&
                    this.cacheMap != null &&
                    cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFile = file;
    }

    /**
     * Shows the specified notification as a foreground service
     * @param notification - the specified notification
     */
    private void showForeground(Notification notification) {
        // Raised once for each download that download() starts. The receivers
        // lower it on completion, cancellation or error, and drop the foreground state when it
        // reaches zero.
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Downloads and caches the file at the specified URL. If overwrite is true and if the file has
     * already been downloaded, it is downloaded again.
     * <br/><br/>
     * If the file is to be downloaded, then the following sequence of events occur:
     * <ul>
     *   <li/>status is set to QUEUED
     *   <li/>a FileDownloader service is started to download the file
     * </ul>
     * @param url - the URL of the file to be downloaded
     * @param overwrite - to overwrite downloaded file
     * @param autoplay - indicates if the downloaded file is to be autoplayed after being downloaded
     * @param autoplayIntent - the autoplay intent
     * @return - flag indicating whether or not the file was processed successfully
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean downloaded = false;

        // A URL already pending counts as handled: no second download is started and true is
        // returned.
        if (!isPending(url)) {
            if (cacheMap != null && url != null && url.length() > 0) {
                // A download starts when overwrite is set, when the URL is not marked cached, or
                // when the cached path no longer exists on disk. Short-circuit evaluation means
                // getPath is consulted only for cached entries.
                if ((overwrite || !cacheMap.isCached(url)) ||
                    !(new File(cacheMap.getPath(url)).exists())) {
                    // Offline, nothing is queued and the method returns false.
                    if (NetworkChecker.isConnected()) {
                        cacheMap.setStatus(url, CacheItem.ItemState.QUEUED);

                        // Make sure that the target cache directory exists
                        new File(cacheMap.getDirectory()).mkdirs();

                        // A new path is created for each download and stored in the map; the
                        // intent reads it back through getPath.
                        String path = cacheMap.createPath(url);
                        cacheMap.setPath(url, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", url);
                        intent.putExtra("com.music.ParmishVermaSongs.extra.TO_PATH", cacheMap.getPath(url));
                        intent.putExtra("com.music.ParmishVermaSongs.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY", autoplay);
                        // Records which cache file was current. The receiver can then route the
                        // result if the current file changes before the download ends.
                        intent.putExtra("com.music.ParmishVermaSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.music.ParmishVermaSongs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        intent.putExtra("com.music.ParmishVermaSongs.extra.OVERWRITE", false);

                        // Tell the downloader to reject responses of type "text/html"
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.music.ParmishVermaSongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                        showForeground(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        startService(intent);

                        // Marked pending only after the downloader is started. The later
                        // DOWNLOADING broadcast adds it again, which the set ignores.
                        addPendingUrl(url);
                        downloaded = true;
                    }
                }
                else {
                    // Already cached and present on disk: the item becomes READY and
                    // ALREADY_IN_CACHE is broadcast instead of downloading.
                    cacheMap.setStatus(url, CacheItem.ItemState.READY);

                    broadcastAlreadyInCache(url, cacheMap.getPath(url));
                    downloaded = true;
                }
            }
        }
        else {
            downloaded = true;
        }

        return downloaded;
    }
    /**
     * Downloads and caches the file at the specified URL, unless it is already cached.
     * @param url - the URL of the file to be downloaded
     * @return - flag indicating whether or not the file was processed successfully
     */
    public final boolean downloadFile(String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Returns the fully qualified path of the cache directory
     * @return the fully qualified path of the cache directory
     */
    public final String getCacheDirectory()
    {
        // Empty string when there is no active map.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getDirectory();
        }
        return path;
    }
    /**
     * Returns the path that the specified file name has in the cache directory
     * @param fileName - the specified file name
     * @return - the path of the file in the cache directory
     */
    public final String getFilePath(String fileName)
    {
        return new File(getCacheDirectory(), fileName).getPath();
    }
    /**
     * Sets the saved playback position of the specified item in the cache map
     * @param key - the item's key
     * @param millis - the new position, in milliseconds
     */
    public final void setPlaybackPosition(String key, int millis)
    {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(key, millis);
        }
    }
    /**
     * If the specified file has been cached, then it is deleted.
     * @param url - the URL of the file to be deleted
     * @return - flag indicating whether or not the file was processed successfully
     */
    public final boolean deleteCachedFile(final String url)
    {
        boolean deleted = false;

        // Returns true whenever the active map has the URL cached, before the delete finishes. The
        // outcome arrives later as a DELETED or ERROR broadcast. Nothing is done while offline.
        if (cacheMap != null && url != null && url.length() > 0 &&
            NetworkChecker.isConnected()) {
            if (cacheMap.isCached(url)) {
                // File is in the map. Delete it if it still exists on disk.

                String path = cacheMap.getPath(url);
                // With an empty path the entry is left unchanged, but the method still returns
                // true.
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // The map is held here, since onDestroy may clear the field first.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task =
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean result) {
                                    if (result) {
                                        map.setCached(url, false);
                                        map.setStatus(url, CacheItem.ItemState.READY);

                                        broadcastDeleted(url, path);
                                    }
                                    else {
                                        broadcastErrorMessage(url,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                    }
                                });
                        task.execute(path);
                    }
                    else {
                        // The file is already gone from disk, so the entry is reset at once and no
                        // DELETED broadcast is sent.
                        cacheMap.setCached(url, false);
                        cacheMap.setStatus(url, CacheItem.ItemState.READY);
                    }
                }
                deleted = true;
            }
        }

        return deleted;
    }

    /**
     * Returns the cache item associated with the specified file
     * @param file - the specified file
     * @return - the cache item associated with the specified file
     */
    public final CacheItem getCacheItem(String file)
    {
        // Once onDestroy has cleared the active map, an empty item is returned instead of null.
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(file);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }
    /**
     * Sets the status of the specified file in the cache map
     * @param file - the specified file
     * @param status - the new status
     */
    public final void setItemStatus(String file, CacheItem.ItemState status)
    {
        // Ignored once onDestroy has cleared the active map; the setters below behave the same
        // way.
        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }
    /**
     * Sets the progress of the specified file in the cache map
     * @param file - the specified file
     * @param progress - the new progress
     */
    public final void setItemProgress(String file, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(file, progress);
        }
    }
    /**
     * Sets the progress and status of the specified file in the cache map
     * @param file - the specified file
     * @param progress - the new progress
     * @param status - the new status
     */
    public final void setItemStatusWithProgress(String file, int progress, CacheItem.ItemState status)
    {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(file, progress, status);
        }
    }
    /**
     * Sets whether the specified file is kept as cached in the cache map
     * @param file - the specified file
     * @param retained - flag indicating whether the file is cached
     */
    public final void setItemRetained(String file, boolean retained)
    {
        if (cacheMap != null) {
            cacheMap.setCached(file, retained);
        }
    }
    /**
     * Indicates whether or not the specified file is being tracked
     * @param file - the name of the file in question
     * @return - flag indicating whether or not the specified file is being tracked
     */
    public final boolean isItemTracked(String file)
    {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isTracked(file);
        }
        return result;
    }
    /**
     * Indicates whether or not the file at the specified URL has been cached
     * @param file - the name of the file in question
     * @return - flag indicating whether or not the file at the specified URL has been cached
     */
    public final boolean isItemCached(String file)
    {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(file);
        }
        return result;
    }
    /**
     * The path to the file having the specified file name, as it was saved in the cache map
     * @param file - the specified file name
     * @return - the path to the file having the specified file name, as it was saved in the cache map
     */
    public final String getItemPath(String file)
    {
        // Empty string when there is no active map.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(file);
        }
        return result;
    }
    /**
     * The path to the file having the specified file name in the local file system
     * @param file - the specified file name
     * @return - the path to the file having the specified file name in the local file system
     */
    public final String getItemFileName(String file)
    {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFileName(file);
        }
        return result;
    }

    /**
     * Indicates whether the file at the specified URL is in the process of being downloaded
     * @param url - the specified URL
     * @return - flag indicating whether the specified file is in the process of being downloaded
     */
    final boolean isPending(String url)
    {
        boolean pending = false;
        // A null URL, or no pending set at all, means not pending.
        if (pendingUrls != null && url != null) {
            pending = pendingUrls.contains(url);
        }
        return pending;
    }

    /**
     * This receiver handles broadcasts send by the FileDownloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context - the context
         * @param intent - the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.music.ParmishVermaSongs.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the current cache file was active, since
            // download() stamps AUDIO_CACHE_FILENAME with currentFile. Broadcasts for other cache
            // files are still handled when the active map tracks the URL.
            boolean startedForCurrentFile =
                    (cacheFile != null && cacheFile.equals(currentFile));

            if ("com.music.ParmishVermaSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FROM_URI");
                // Only URLs started for the current cache file or tracked by the active map are
                // updated; others are ignored.
                if (url != null && url.length() > 0 &&
                    (startedForCurrentFile || cacheMap.isTracked(url))) {
                    String path = intent.getStringExtra("com.music.ParmishVermaSongs.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.ItemState.DOWNLOADING);
                    addPendingUrl(url);

                    Intent progress = new Intent();
                    progress.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.DOWNLOADING");
                    progress.addCategory(Intent.CATEGORY_DEFAULT);
                    progress.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", url);
                    progress.putExtra("com.music.ParmishVermaSongs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            if ("com.music.ParmishVermaSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (startedForCurrentFile || cacheMap.isTracked(url)) {
                        String path = intent.getStringExtra("com.music.ParmishVermaSongs.extra.TO_PATH");
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.ItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // It's perfectly OK if the pending intent has been canceled
                                }
                            }
                        }
                        boolean countsAsActiveDownload = false;
                        // The eligibility test must run before the URL is removed from pendingUrls
                        // below. Afterwards isPending returns false and the counter would never
                        // drop. A download counts if it was started for the current cache file or
                        // is still pending here.
                        if (startedForCurrentFile || isPending(url)) {
                            countsAsActiveDownload = true;
                        }
                        // An empty set is released to null; isPending and addPendingUrl both
                        // handle null.
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Tell the world that the download has completed for this URL
                        broadcastDownloaded(url, path);

                        if (countsAsActiveDownload) {
                            --activeDownloads;
                            // Clamped at zero so extra completions cannot make the count negative.
                            // Reaching zero means no counted download remains, so unsaved changes
                            // are written and the notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started while another cache file was current belongs to that
                    // file, whose map is not the active one. The result is handed to
                    // AudioCacheUpdater with the cache file name, the URL as key and the output
                    // path. This branch and the one above can both run for one broadcast when the
                    // URL is also tracked in the active map.
                    if (!startedForCurrentFile) {
                        // Record the download in the cache file that the download was started for
                        String outPath = intent.getStringExtra("com.music.ParmishVermaSongs.extra.TO_PATH");

                        if (cacheFile != null && !cacheFile.isEmpty() &&
                            url != null && !url.isEmpty() &&
                            outPath != null && !outPath.isEmpty()) {
                            Intent saveIntent = new Intent("com.music.ParmishVermaSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheUpdater.class);
                            if (intent != null) {
                                // Duplicate all data that has been copied from the launching intent to this intent.
                                saveIntent.putExtras(intent.getExtras());
                            }
                            saveIntent.putExtra("com.music.ParmishVermaSongs.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            saveIntent.putExtra("com.music.ParmishVermaSongs.extra.KEY", url);
                            saveIntent.putExtra("com.music.ParmishVermaSongs.extra.PATH", outPath);

                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    saveIntent);
                        }
                    }
                }
            }
            else if ("com.music.ParmishVermaSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                    (startedForCurrentFile || cacheMap.isTracked(url))) {
                    long progress =
                            intent.getLongExtra("com.music.ParmishVermaSongs.extra.PROGRESS_BYTES", 0);
                    long totalProgress =
                            intent.getLongExtra("com.music.ParmishVermaSongs.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.music.ParmishVermaSongs.extra.TO_PATH");
                    if (path == null) {
                        path = "";
                    }
                    else {
                        // Keeps only the file name for the notification text and accepts either
                        // separator. "/sdcard/cache/a.mp3" gives "a.mp3"; a name with no separator
                        // is used as is.
                        int lastSeparator = path.lastIndexOf('/');
                        if (lastSeparator < 0) {
                            lastSeparator = path.lastIndexOf('\\');
                        }
                        if (lastSeparator >= 0) {
                            path = path.substring(lastSeparator + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)totalProgress, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.music.ParmishVermaSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (startedForCurrentFile || cacheMap.isTracked(url))) {
                    cacheMap.setStatus(url, CacheItem.ItemState.CANCELLED);
                    // Unlike the updater receiver, downloads for the current cache file lower the
                    // counter even if the URL is no longer pending.
                    if (startedForCurrentFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.music.ParmishVermaSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (startedForCurrentFile || cacheMap.isTracked(url))) {
                    cacheMap.setStatus(url, CacheItem.ItemState.ERROR);
                    String errorMessage =
                            intent.getStringExtra("com.music.ParmishVermaSongs.extra.ERROR_MESSAGE");
                    // Without a message, the generic error broadcast is sent with an empty FILE
                    // extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(url, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    if (startedForCurrentFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Broadcast to the world that the specified audio file has already been downloaded
     * @param url - the URL of the audio file that has been downloaded
     * @param path - the path of the audio file that has been downloaded
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent finished = new Intent();
        finished.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        finished.addCategory(Intent.CATEGORY_DEFAULT);
        finished.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", url);
        finished.putExtra("com.music.ParmishVermaSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(finished);
    }
    /**
     * Broadcast to the world that the specified audio file has been downloaded
     * @param url - the URL of the audio file that has been downloaded
     * @param path - the path of the audio file that has been downloaded
     */
    final void broadcastDownloaded(String url, String path) {
        Intent finished = new Intent();
        finished.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.DOWNLOADED");
        finished.addCategory(Intent.CATEGORY_DEFAULT);
        finished.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", url);
        finished.putExtra("com.music.ParmishVermaSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(finished);
    }
    /**
     * Broadcast to the world that the specified item has been deleted
     * @param url - the URL of the audio file that has been deleted
     * @param path - the path of the file that has been deleted
     */
    final void broadcastDeleted(String url, String path) {
        Intent finished = new Intent();
        finished.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.DELETED");
        finished.addCategory(Intent.CATEGORY_DEFAULT);
        finished.putExtra("com.music.ParmishVermaSongs.extra.FROM_URI", url);
        finished.putExtra("com.music.ParmishVermaSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(finished);
    }

    /**
     * This receiver is used to receive events from the AudioCacheSaver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context - the context
         * @param intent - the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All three outcomes release savingFile only when the broadcast names the file being
            // saved, then start any queued load. Replies for an earlier save are ignored.
            if ("com.music.ParmishVermaSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");

                // Make sure we are still working on the current file
                if (file != null && file.equals(savingFile)) {
                    // The save time is taken when SAVED arrives, not when the save started. Status
                    // changes made while the saver was running are therefore treated as saved.
                    lastSavedTime = System.currentTimeMillis();

                    // Tell the world that the file is saved
                    broadcastSaved(file);
                    savingFile = "";

                    // Is there a queued load cache call?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Load the cache data for the queued file.
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.music.ParmishVermaSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");

                // Make sure we are still working on the current file
                if (file != null && file.equals(savingFile)) {
                    // Tell the world that the saving operation is cancelled
                    broadcastCancelled(file);
                    savingFile = "";

                    // Is there a queued load cache call?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Load the cache data for the queued file.
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.music.ParmishVermaSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");

                // Make sure we are still working on the current file
                if (file != null && file.equals(savingFile)) {
                    // Tell the world that an error has occurred
                    broadcastError();
                    savingFile = "";

                    // Is there a queued load cache call?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Load the cache data for the queued file.
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast to the world that the audio cache has been saved
     * @param file - the file name of the audio cache that has been saved
     */
    final void broadcastSaved(String file) {
        Intent loaded = new Intent();
        loaded.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.SAVED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.music.ParmishVermaSongs.extra.FILENAME", file);
        broadcastManager.sendBroadcast(loaded);
    }
    /**
     * Broadcast to the world that the audio cache has been loaded
     * @param file - the file name of the audio cache that has been loaded
     */
    final void broadcastLoaded(String file) {
        Intent loaded = new Intent();
        loaded.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.music.ParmishVermaSongs.extra.FILENAME", file);
        broadcastManager.sendBroadcast(loaded);
    }
    /**
     * Broadcast to the world that saving or loading the cache has been cancelled
     * @param file - the file name of the audio cache for which saving or loading the cache has been
     *             cancelled
     */
    final void broadcastCancelled(String file) {
        Intent error = new Intent();
        error.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.CANCELLED");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.music.ParmishVermaSongs.extra.FILENAME", file);
        broadcastManager.sendBroadcast(error);
    }
    /**
     * Broadcast to the world that an error has occurred
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.music.ParmishVermaSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }
    /**
     * Broadcast to the world that an error has occurred
     * @param file - the file the error relates to
     * @param message - the message describing the error
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent error = new Intent();
        error.setAction("com.music.ParmishVermaSongs.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.music.ParmishVermaSongs.extra.ERROR_MESSAGE", message);
        error.putExtra("com.music.ParmishVermaSongs.extra.FILE", file);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * This receiver is used to receive events from the AudioCacheLoader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context - the context
         * @param intent - the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");

                if (file != null && file.length() > 0) {
                    // MERGE_AND_DELETE folds another cache file into the current one. That file's
                    // registered map absorbs the active map, becomes the active map and is
                    // re-registered under currentFile. The old file is then deleted, marked not
                    // found and dropped from the registry. A request naming the current file, or a
                    // file with no registered map, does nothing and broadcasts nothing.
                    if (intent.getBooleanExtra("com.music.ParmishVermaSongs.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        if (file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(file);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap &&
                                            AudioCacheService.this.cacheMap != null) {
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                }
                                // Registered under the current file name, so later lookups and
                                // saves for currentFile find the merged map.
                                putCacheMap(currentFile, AudioCacheService.this.cacheMap);

                                // Delete associated cache file
                                File mergedFile = getFileStreamPath(file);
                                // The cache file sits in the app's private files directory and is
                                // deleted in the background. The delete result is not used.
                                final String savedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    FileDeleteTask task =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onComplete(boolean result) {
                                                }
                                            });
                                    task.execute(savedPath);
                                }

                                // From now on isNotFound reports true for this file. The registry
                                // entry is dropped because its contents now live under
                                // currentFile.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Bumping lastUpdateTime marks the merged map as unsaved, so the next
                            // saveIfChanged writes it.
                            lastUpdateTime = System.currentTimeMillis();

                            // Tell the world that the operation is loaded
                            broadcastLoaded(file);
                        }
                    }
                    else {
                        // A LOADED broadcast for a file that is no longer current is ignored and
                        // leaves loadingFile set. Until another broadcast clears it, loadCache
                        // will not start that same file again.
                        if (file.equals(currentFile)) {
                            // setCurrentFile picks up whatever map is registered under this file
                            // name and merges the active map into it, so status changes made while
                            // loading are kept. With no registered map it installs an empty one
                            // instead.
                            setCurrentFile(file, true);

                            // Is there a queued load cache call?
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();

                            // Tell the world that the operation is loaded
                            broadcastLoaded(file);
                            // Cleared only after setCurrentFile, because the loadCache call inside
                            // setCurrentFile checks loadingFile. While loadingFile still equals
                            // this file, a missing registry entry cannot start a second load of
                            // the same file.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");

                // Only the load in flight is reported as cancelled; other names are ignored.
                if (file != null && file.equals(loadingFile)) {
                    // Tell the world that the operation is cancelled
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");

                // For a merge, a missing file is only recorded. No error is broadcast and
                // loadingFile is untouched.
                if (intent.getBooleanExtra("com.music.ParmishVermaSongs.extra.MERGE_AND_DELETE", false)) {
                    // The file to be merged was not found. Mark it as not found.
                    markNotFound(AudioCacheService.this, file);
                }
                else {
                    if (file != null && file.equals(loadingFile)) {
                        // Tell the world that the operation has encountered an error
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.music.ParmishVermaSongs.extra.FILENAME");

                // Errors during a merge are ignored. Only a normal load reports an error and frees
                // loadingFile.
                if (!intent.getBooleanExtra("com.music.ParmishVermaSongs.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        // Tell the world that the operation has encountered an error
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * This receiver is used to receive events from the AudioCacheUpdater service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context - the context
         * @param intent - the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.ParmishVermaSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.music.ParmishVermaSongs.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.music.ParmishVermaSongs.extra.PATH");
                    if (intent.getBooleanExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.music.ParmishVermaSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // It's perfectly OK if the pending intent has been canceled
                            }
                        }
                    }

                    boolean countsAsActiveDownload = false;
                    // Checked before the key is removed from pendingUrls, for the same reason as
                    // in the downloader receiver: once removed, isPending returns false. Only a
                    // key still pending here may lower activeDownloads.
                    if (isPending(key)) {
                        countsAsActiveDownload = true;
                    }
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Sent after the pending set is updated, so isPending already returns false
                    // for this key when listeners run.
                    broadcastDownloaded(key, path);
                    if (countsAsActiveDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.music.ParmishVermaSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.ParmishVermaSongs.extra.KEY");

                if (key != null && key.length() > 0) {
                    // A cancelled or failed update lowers the counter only for a key still
                    // pending. A repeated broadcast therefore cannot decrement twice.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.music.ParmishVermaSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.ParmishVermaSongs.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
