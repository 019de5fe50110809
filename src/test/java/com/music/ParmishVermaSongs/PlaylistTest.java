/*
 * Tests the playlist's building blocks directly. PlaylistExpander turns parallel file and type
 * arrays into items, fetching podcast feeds unless its state is RESOURCES. PlaylistLoader writes
 * and reads the JSON file with every field. advance and previous move through the tracks under
 * each repeat mode and under a shuffle order. The expander helper leaves the other two arrays all
 * null, and shipped feeds it the app's own resource arrays, the same tracks the player tests use.
 */
package com.music.ParmishVermaSongs;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Resources;

import com.music.ParmishVermaSongs.Playlist.*;
import com.music.ParmishVermaSongs.Playlist.PlaylistExpander.ExpanderState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.*;

import standin.StandInHost;

/** The rules the playlist jobs rest on: expansion, the JSON file, play order */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static PlaylistExpander expander(String[] files, String[] types) {
        // The two middle arrays match the files' length but hold only nulls.
        return new PlaylistExpander("p", "n").addTracks(files, new String[files.length], new String[files.length], types);
    }

    private PlaylistExpander shipped() {
        Resources res = context.getResources();
        return expander(res.getStringArray(R.array.Audio522385_track_files), res.getStringArray(R.array.Audio522385_track_types));
    }

    @Test
    public void expandsFeedIntoEpisodesOrBuildsFromArrays() throws Exception {
        assertTrue(Playlist.isExpandable(context));
        PlaylistExpander expander = shipped();
        PlaylistExpander missing = expander(new String[] {"http://feeds.example.com/none.xml"}, new String[] {"podcast"});
        Playlist playlist;
        // The expansion is built inside the try, so the feed is fetched while the host is running.
        // The host is closed as soon as the builds end.
        try (StandInHost host = StandInHost.start(new File("stubs"))) {
            playlist = expander.build();
            // a feed that cannot be fetched fails the expansion
            assertNull(missing.build());
        }
        // A failed fetch leaves the expander FAILED, while the shipped one ends DONE.
        assertEquals(ExpanderState.FAILED, missing.state);
        assertEquals(ExpanderState.DONE, expander.state);
        assertEquals(6, playlist.size());
        // Item 3 is a live stream and not downloadable, whereas the feed's episode at item 5 is
        // downloadable and not live.
        assertTrue(playlist.getItem(3).trackType.isLiveStream() && !playlist.getItem(3).isDownloadable());
        AudioItem episode = playlist.getItem(5);
        assertEquals(Arrays.asList("Episode Two", "The second episode", "http://feeds.example.com/episodes/episode2.wav"),
                Arrays.asList(episode.title, episode.description, episode.uri));
        assertTrue(episode.isDownloadable() && !episode.trackType.isLiveStream());

        // RESOURCES builds at once: the feed stays one entry, nothing is fetched
        expander = shipped();
        // Set before build, so build skips fetching and item 4 stays the unexpanded PODCAST entry.
        expander.state = ExpanderState.RESOURCES;
        assertEquals(AudioItem.TrackType.PODCAST, expander.build().getItem(4).trackType);

        // cancelled, it stops before the next entry
        expander = shipped();
        // Cancelled before build starts, so it produces no playlist.
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void savesAndLoadsEverything() throws Exception {
        PlaylistExpander expander = shipped();
        // RESOURCES keeps the save test off the network; the fields below are all set to
        // non-default values so each one's round trip shows.
        expander.state = ExpanderState.RESOURCES;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.ownerClassName = "Owner";
        expander.shuffleMode = ShuffleMode.SHUFFLE;
        expander.repeatMode = RepeatMode.ALL_TRACKS;
        expander.attributes = Collections.singletonMap("a", "1");
        expander.options = Collections.singletonMap("o", "2");
        expander.metadata = Collections.singletonMap("m", "3");
        expander.extras = Collections.singletonMap("e", "4");
        Playlist saved = expander.build();
        // Set after build, so trackIndex and position are checked as saved state and not as build
        // defaults.
        saved.trackIndex = 3;
        saved.position = 1234;
        saved.getItem(1).album = "Album";
        // Taken before the save, so savedMillisecs must lie between this and the time of the
        // check.
        long before = System.currentTimeMillis();
        new PlaylistLoader(saved).save(context, "t.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "t.json");
        Playlist loaded = new Playlist(loader, context);
        assertTrue(loader.savedMillisecs >= before && loader.savedMillisecs <= System.currentTimeMillis());
        // All fields sit in one list comparison, so a failure shows which position differs.
        assertEquals(Arrays.asList("p", "n", PlaylistSource.AUTOMATIC, "Owner", "audio", ShuffleMode.SHUFFLE,
                RepeatMode.ALL_TRACKS, 3, 1234, saved.items, saved.shuffleOrder, saved.attributes, saved.options,
                saved.metadata, saved.extras), Arrays.asList(loaded.id, loaded.name, loaded.source, loaded.ownerClassName,
                loaded.assetFolder, loaded.shuffleMode, loaded.repeatMode, loaded.trackIndex, loaded.position, loaded.items,
                loaded.shuffleOrder, loaded.attributes, loaded.options, loaded.metadata, loaded.extras));

        // a loader cancelled before it starts stays cancelled
        loader = new PlaylistLoader();
        // Preset to CANCELLED, the loader returns from load still cancelled. A missing file still
        // throws FileNotFoundException rather than being ignored.
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "t.json");
        assertTrue(loader.isCancelled());
        try {
            loader.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /** The indexes advance(reason), or previous() for null, goes to; "x" for false */
    private static String walk(Playlist playlist, AdvanceReason reason, int steps) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            // A freshly built list's first advance lands on 0. Each step adds the new index, or
            // "x" when the move is refused and the index stays.
            seen.append((reason != null ? playlist.advance(reason) : playlist.previous()) ? playlist.getCurrentIndex() : "x");
        }
        return seen.toString();
    }

    @Test
    public void advancesAndGoesBackUnderEachMode() {
        Playlist[] lists = new Playlist[4];
        for (int i = 0; i < 4; i++) {
            PlaylistExpander three = expander(new String[] {"a", "b", "c"}, new String[] {"file", "file", "file"});
            // i % 3 gives lists 0 and 3 the first RepeatMode constant, list 1 the second and list
            // 2 the third.
            three.repeatMode = RepeatMode.values()[i % 3];
            lists[i] = three.build();
        }
        // Under the first mode the end is final: 0, 1, 2, then "x". Going back from 2 gives 1, 0,
        // then "x" at the start.
        assertEquals("012x", walk(lists[0], AdvanceReason.TRACK_ENDED, 4));
        assertEquals("10x", walk(lists[0], null, 3));

        lists[1].setCurrentIndex(2);
        // Under the second mode a track end replays 2, while MANUAL moves on and wraps from 2 to 0
        // and then to 1.
        assertEquals("22", walk(lists[1], AdvanceReason.TRACK_ENDED, 2));
        assertEquals("01", walk(lists[1], AdvanceReason.MANUAL, 2));

        // Under the third mode both directions wrap: 2 advances to 0, and 0 goes back to 2.
        assertEquals("0120", walk(lists[2], AdvanceReason.TRACK_ENDED, 4));
        assertEquals("210", walk(lists[2], null, 3));

        Playlist shuffled = lists[3];
        // switched to SHUFFLE without an order, it makes one and follows it
        shuffled.shuffleMode = ShuffleMode.SHUFFLE;
        // The walk follows the new order, so an order of [1, 2, 0] yields "120"; replaceAll strips
        // the brackets, commas and spaces.
        String walked = walk(shuffled, AdvanceReason.MANUAL, 3);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(shuffled.shuffleOrder));
        assertEquals(walked, shuffled.shuffleOrder.toString().replaceAll("\\D", ""));
        // Index 2 is the first slot of the order. MANUAL goes 0, 1, then "x" at the last slot, and
        // previous from 1 goes 0, 2, then "x".
        shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
        shuffled.setCurrentIndex(2);
        assertEquals("01x", walk(shuffled, AdvanceReason.MANUAL, 3));
        assertEquals("02x", walk(shuffled, null, 3));
    }
}
