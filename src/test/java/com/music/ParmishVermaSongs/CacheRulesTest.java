/*
 * Tests the cache parts on their own, without the screen. It checks AudioCacheMap's capacity and
 * merge rules, a save and load through AudioCacheService's static store of maps, and
 * FileDownloader's refusals. Outcomes are observed through local broadcasts collected by listen.
 */
package com.music.ParmishVermaSongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    static final String X = "com.music.ParmishVermaSongs.extra.";
    /**
     * Action suffixes in the order they were heard; last keeps the newest intent so its extras can
     * be checked.
     */
    final List<String> heard = new ArrayList<>();
    Intent last;

    void listen(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers every name under the prefix, with the default category added.
        for (String name : names) filter.addAction(prefix + name);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(prefix.length()));
                last = intent;
            }
        }, filter);
    }

    @Test
    public void mapDropsOldestPastCapacityAndMergesWhatItLacks() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records each deleted URL with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, ok) -> deleted.add(url + " " + ok));
        List<String> changes = new ArrayList<>();
        map.statusListener = (url, state) -> changes.add(state.name());
        String a = "http://songs.example.com/a b.wav";
        // a's host and path become songs.example.com_a_b.wav, with the space turned into an
        // underscore; a real file is created so dropping the item has something to delete.
        File file = new File(map.createPath(a));
        assertEquals(new File(map.getDirectory(), "songs.example.com_a_b.wav"), file);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(a, file.getPath());
        map.setStatus(a, CacheItem.ItemState.DOWNLOADED);
        map.setStatus("http://x/b", CacheItem.ItemState.QUEUED);
        // A third entry in a map of capacity 2: the oldest, a, is dropped, its file deleted, and
        // the callback reports true; changes still lists all three statuses.
        map.setStatus("http://x/c", CacheItem.ItemState.QUEUED);
        assertFalse(map.isTracked(a));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(a + " true"), deleted);
        assertEquals(Arrays.asList("DOWNLOADED", "QUEUED", "QUEUED"), changes);

        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setStatus("http://x/c", CacheItem.ItemState.ERROR);
        other.setPlaybackPosition("http://x/d", 5);
        AudioCacheMap merged = new AudioCacheMap(9, null);
        merged.merge(map);
        // Merging map first, then other, keeps c as QUEUED even though other says ERROR, while d
        // arrives from other with position 5.
        merged.merge(other);
        assertEquals(CacheItem.ItemState.QUEUED, merged.getItemState("http://x/c"));
        assertEquals(5, merged.getItem("http://x/d").playbackPosition);
        assertTrue(merged.isTracked("http://x/b"));
    }

    @Test
    public void saverAndLoaderRoundTripAndAnswerMissingOrCorruptFiles() throws Exception {
        listen("com.music.ParmishVermaSongs.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR");
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setPath("http://x/a.wav", "/d/a.wav");
        map.setCached("http://x/a.wav", true);
        map.setProgressAndStatus("http://x/a.wav", 100, CacheItem.ItemState.DOWNLOADED);
        map.setPlaybackPosition("http://x/a.wav", 1234);
        // The saver takes the map stored under the file name; the store is cleared afterwards, so
        // the map found later can only come from the loader.
        AudioCacheService.putCacheMap("t.dat", map);
        Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(new Intent().putExtra(X + "FILENAME", "t.dat"));
        AudioCacheService.putCacheMap("t.dat", null);
        AudioCacheLoader loader = Robolectric.setupService(AudioCacheLoader.class);
        loader.onHandleIntent(new Intent().putExtra(X + "FILENAME", "t.dat"));
        loader.onHandleIntent(new Intent().putExtra(X + "FILENAME", "none.dat"));
        try (FileWriter out = new FileWriter(loader.getFileStreamPath("bad.dat"))) {
            out.write("[{\"url\":");
        }
        // Three loads in order, of a good file, a missing one and one holding truncated JSON,
        // answered by LOADED, FILE_NOT_FOUND and ERROR.
        loader.onHandleIntent(new Intent().putExtra(X + "FILENAME", "bad.dat"));
        // Delivers the broadcasts queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("LOADED", "FILE_NOT_FOUND", "ERROR"), heard);
        assertEquals("bad.dat", last.getStringExtra(X + "FILENAME"));
        CacheItem item = AudioCacheService.getCacheMap("t.dat").getItem("http://x/a.wav");
        // A new object whose fields match; fileName is the last segment of the path.
        assertTrue(item != map.getItem("http://x/a.wav") && item.cached);
        assertEquals("DOWNLOADED 100 /d/a.wav a.wav 1234", item.state + " " + item.progress + " " + item.path + " " + item.fileName + " " + item.playbackPosition);
    }

    @Test
    public void downloaderRefusesAWrongTypeAndAnHttpError() throws Exception {
        listen("com.music.ParmishVermaSongs.FileDownloader.broadcast.", "DOWNLOADED", "ERROR");
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.wav");
        // Started directly, as no AppHost runs in this class.
        try (StandInHost host = StandInHost.start(new File("stubs"))) {
            FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
            // Two failures: a page whose type, text/html, is on the refused list, and a missing
            // file; each must leave no file at TO_PATH.
            for (String url : new String[] { "http://radio.example.com:8000/7.html", "http://songs.example.com/gone.wav" }) {
                downloader.onHandleIntent(new Intent().putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", to.getPath())
                        .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("ERROR", heard.remove(0));
                assertEquals(url, last.getStringExtra(X + "FROM_URI"));
                assertFalse(to.exists());
            }
            // Only the last URL's message is checked, and it must carry the 404 status.
            assertTrue(last.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        }
    }
}
