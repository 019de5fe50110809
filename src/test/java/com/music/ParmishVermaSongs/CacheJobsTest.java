package com.music.ParmishVermaSongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    static final String X = "com.music.ParmishVermaSongs.extra.";
    /**
     * URLs that AppHost registered for the stub WAV files; the tests find SONG at row 2 and the
     * episodes at rows 4 and 5.
     */
    static final String SONG = "http://songs.example.com/remote_song.wav";
    static final String EP1 = "http://feeds.example.com/episodes/episode1.wav";
    static final String EP2 = "http://feeds.example.com/episodes/episode2.wav";
    AppHost host;
    ActivityController<Audio522385> controller;
    Audio522385 screen;

    @Before
    public void launch() throws Exception {
        // Launching is left to open, so a test can write files before the screen starts.
        host = AppHost.install();
    }

    void open() {
        controller = host.launch();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The rows arrive after launch returns; the positions used by the tests assume all six are
        // present.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    AudioCacheService cache() {
        // Null whenever the host is not running the cache service.
        return host.service(AudioCacheService.class);
    }

    /** Chooses a context menu entry of the row without running the app further */
    void choose(int row, String title) {
        View view = host.row(screen, row);
        // Nothing is pumped after the long press or the click, so queued work waits for the next
        // pump and a following choose acts before this action proceeds.
        view.performLongClick();
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        // Unlike chooseFromContextMenu, which returns false, a missing entry fails the test here.
        fail("no " + title);
    }

    /** The remote song's file in the cache directory */
    File cached() {
        // The name is the host and the path joined by an underscore, the same rule CacheRulesTest
        // checks for createPath.
        return new File(cache().getCacheDirectory(), "songs.example.com_remote_song.wav");
    }

    @Test
    public void downloadAndPlayTheRemoteSong() {
        open();
        NotificationManager notifications = (NotificationManager)screen.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.music.ParmishVermaSongs.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On each progress broadcast, reads the download notification as it stands and
                // records text, progress and maximum.
                Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Download and play"));
        // The last progress entry shows the full byte count, which the cached file's length must
        // match.
        assertTrue(shown.contains("songs.example.com_remote_song.wav 48106/48106"));
        assertEquals(48106, cached().length());
        assertTrue(cache().isItemCached(SONG));
        AudioService audio = host.service(AudioService.class);
        // Playback starts only after the download completes, so this waits instead of checking
        // once.
        host.waitFor(audio::isPlaying);
        assertEquals(SONG, audio.getCurrentItem().uri);
        // Played from the cached file rather than streamed.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void downloadAnEpisodeThenCancelASecondOne() {
        open();
        // This first download runs to completion inside chooseFromContextMenu's pump.
        assertTrue(host.chooseFromContextMenu(host.row(screen, 4), "Download"));
        // The second download is requested and then cancelled with no pumping in between, so the
        // cancel arrives before the download proceeds.
        choose(5, "Download");
        choose(5, "Cancel download");
        host.pump();
        assertTrue(cache().isItemCached(EP1));
        assertEquals(CacheItem.ItemState.CANCELLED, cache().getCacheItem(EP2).state);
        assertFalse(cache().isItemCached(EP2));
        // Only the first episode's file is left in the directory.
        assertEquals(1, new File(cache().getCacheDirectory()).list().length);
    }

    @Test
    public void removeDownload() {
        open();
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Download"));
        File file = cached();
        assertTrue(file.exists());
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Remove download"));
        assertFalse(file.exists());
        assertFalse(cache().isItemCached(SONG));
        // Once the item is removed, the menu no longer offers the entry, so the call returns false
        // with the menu dismissed.
        assertFalse(host.chooseFromContextMenu(host.row(screen, 2), "Remove download"));
    }

    @Test
    public void theScreenClosesWhileADownloadIsBeingRemoved() {
        open();
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Download"));
        File file = cached();
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time, so any AsyncTask the app starts after this
        // one waits until hold is released while the screen stops.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        choose(2, "Remove download");
        controller.stop();
        // Waits with a condition rather than pump, because pump would never see the pool idle
        // while the held task is active.
        host.waitFor(() -> cache() == null);
        hold.countDown();
        host.pump();
        // The removal still finished after the cache service was destroyed; the restarted screen's
        // service then reports the song as not cached.
        assertFalse(file.exists());
        controller.start();
        host.pump();
        assertFalse(cache().isItemCached(SONG));
    }

    @Test
    public void restartPlayPauseStopFromTheContextMenu() {
        open();
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Download"));
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Play"));
        host.waitFor(audio::isPlaying);
        // Moves the clock so playback has a position above zero when paused.
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Pause"));
        assertTrue(audio.isPaused());
        assertTrue(cache().getCacheItem(SONG).playbackPosition > 0);
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Restart"));
        assertEquals(0, cache().getCacheItem(SONG).playbackPosition);
        assertEquals(0, audio.getCurrentPosition());
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Stop"));
        assertTrue(audio.isStopped());
    }

    @Test
    public void theCacheOutlivesTheScreen() throws Exception {
        open();
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Download"));
        // Stopping the screen leaves the cache service neither started nor bound, so the host
        // destroys it; the saved file still lists the song.
        controller.stop();
        host.pump();
        assertNull(cache());
        assertTrue(AudioCacheLoader.read(screen, "audio_cache.dat").isCached(SONG));
        controller.start();
        host.pump();
        assertTrue(cache().isItemCached(SONG));
        controller.stop().destroy();
        host.pump();
        // A new host clears the app's statics as a new process would, so the cache can only come
        // back from the saved file.
        host.close();
        host = AppHost.install();
        open();
        host.waitFor(() -> cache().isItemCached(SONG));
        // The file is deleted behind the cache's back; after a restart the item reads NONE rather
        // than cached.
        assertTrue(cached().delete());
        controller.stop();
        controller.start();
        host.pump();
        assertEquals(CacheItem.ItemState.NONE, cache().getCacheItem(SONG).state);
    }

    void send(String action, String extra, Object value) {
        Intent intent = new Intent("com.music.ParmishVermaSongs.AudioCache.action." + action, null, screen, AudioCacheService.class);
        // A String value is sent as a string extra; anything else is sent as the boolean true.
        screen.startService(value instanceof String ? intent.putExtra(X + extra, (String)value) : intent.putExtra(X + extra, true));
        // The start is only queued by the host; pump delivers it and runs what follows.
        host.pump();
    }

    @Test
    public void theServiceTakesItsIntentsAndMergesTheScreensOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(9, null);
        old.setStatus(EP1, CacheItem.ItemState.QUEUED);
        // A cache file under the screen's old name, holding EP1 as QUEUED; the asserts below show
        // the service merges it at start and deletes the file.
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), "Audio522385_cache.dat", old);
        open();
        assertEquals(CacheItem.ItemState.QUEUED, cache().getCacheItem(EP1).state);
        assertFalse(screen.getFileStreamPath("Audio522385_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(screen, "Audio522385_cache.dat"));

        send("DOWNLOAD", "FROM_URI", SONG);
        assertTrue(cache().isItemCached(SONG));
        File saved = screen.getFileStreamPath("audio_cache.dat");
        // Deleting the saved file lets the next ONLY_IF_CHANGED save prove that nothing is written
        // when nothing changed.
        assertTrue(AudioCacheLoader.read(screen, "audio_cache.dat").isCached(SONG) && saved.delete());
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(saved.exists());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        send("DELETE", "FROM_URI", SONG);
        assertFalse(cache().isItemCached(SONG) || cached().exists());
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(AudioCacheLoader.read(screen, "audio_cache.dat").isCached(SONG));
        AudioCacheMap before = cache().cacheMap;
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        // LOAD_CACHE replaces the map object, yet both the song and the merged episode stay
        // tracked.
        assertNotSame(before, cache().cacheMap);
        assertTrue(cache().isItemTracked(SONG) && cache().isItemTracked(EP1));
    }

    @Test
    public void offlineNoDownloadStarts() {
        open();
        // With no active network, the download request must leave no trace.
        shadowOf((ConnectivityManager)screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Download"));
        assertEquals(CacheItem.ItemState.NONE, cache().getCacheItem(SONG).state);
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // No FileDownloader start may appear among all the services started.
            assertNotEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        }
    }
}
