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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    static final String SONG = "http://songs.example.com/remote_song.wav";
    static final String EP1 = "http://feeds.example.com/episodes/episode1.wav";
    static final String EP2 = "http://feeds.example.com/episodes/episode2.wav";
    AppHost host;
    ActivityController<Audio522385> controller;
    Audio522385 screen;

    @Before
    public void launch() throws Exception {
        host = AppHost.install();
        open();
    }

    void open() {
        controller = host.launch();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Chooses a context menu entry of the row without running the app further */
    void choose(int row, String title) {
        View view = host.row(screen, row);
        view.performLongClick();
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        fail("no " + title);
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    File cached(String name) {
        return new File(cache().getCacheDirectory(), name);
    }

    @Test
    public void downloadAndPlayTheRemoteSong() {
        NotificationManager notifications = (NotificationManager)screen.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter("com.music.ParmishVermaSongs.FileDownloader.broadcast.PROGRESS"));
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Download and play"));
        assertTrue(shown.contains("songs.example.com_remote_song.wav 48106/48106"));
        assertEquals(48106, cached("songs.example.com_remote_song.wav").length());
        assertTrue(cache().isItemCached(SONG));
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache().getCacheItem(SONG).state);
    }

    @Test
    public void downloadAnEpisodeThenCancelASecondOne() {
        assertTrue(host.chooseFromContextMenu(host.row(screen, 4), "Download"));
        choose(5, "Download");
        choose(5, "Cancel download");
        host.pump();
        assertTrue(cache().isItemCached(EP1));
        assertEquals(CacheItem.ItemState.CANCELLED, cache().getCacheItem(EP2).state);
        assertFalse(cache().isItemCached(EP2));
        assertEquals(1, new File(cache().getCacheDirectory()).list().length);
    }
}
