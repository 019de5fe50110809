package com.music.ParmishVermaSongs;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Resources;

import com.music.ParmishVermaSongs.Playlist.AdvanceReason;
import com.music.ParmishVermaSongs.Playlist.PlaylistExpander.ExpanderState;
import com.music.ParmishVermaSongs.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import standin.StandInHost;

/** The rules the playlist jobs rest on: expansion, the JSON file, play order */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist.PlaylistExpander shipped() {
        Resources res = context.getResources();
        return new Playlist.PlaylistExpander("p", "n").addTracks(res.getStringArray(R.array.Audio522385_track_files),
                res.getStringArray(R.array.Audio522385_track_titles), res.getStringArray(R.array.Audio522385_track_descriptions),
                res.getStringArray(R.array.Audio522385_track_types));
    }

    @Test
    public void expandsFeedIntoEpisodesOrBuildsFromArrays() throws Exception {
        assertTrue(Playlist.isExpandable(context));
        Playlist.PlaylistExpander expander = shipped();
        Playlist playlist;
        try (StandInHost host = StandInHost.start(new File("stubs"))) {
            playlist = expander.build();
        }
        assertEquals(ExpanderState.DONE, expander.state);
        assertEquals(6, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).trackType.isLiveStream());
        assertFalse(playlist.getItem(3).isDownloadable());
        AudioItem episode = playlist.getItem(5);
        assertEquals("Episode Two", episode.title);
        assertEquals("The second episode", episode.description);
        assertEquals("http://feeds.example.com/episodes/episode2.wav", episode.uri);
        assertTrue(episode.isDownloadable() && !episode.trackType.isLiveStream());

        // RESOURCES builds at once: the feed stays one entry, nothing is fetched
        expander = shipped();
        expander.state = ExpanderState.RESOURCES;
        playlist = expander.build();
        assertEquals(5, playlist.size());
        assertEquals(AudioItem.TrackType.PODCAST, playlist.getItem(4).trackType);

        // a feed that cannot be fetched (no host) fails the expansion
        expander = shipped();
        assertNull(expander.build());
        assertEquals(ExpanderState.FAILED, expander.state);

        // cancelled, it stops before the next entry
        expander = shipped();
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void savesAndLoadsEverything() throws Exception {
        Playlist.PlaylistExpander expander = shipped();
        expander.state = ExpanderState.RESOURCES;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = "Owner";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = RepeatMode.ALL_TRACKS;
        expander.attributes = Collections.singletonMap("a", "1");
        expander.options = Collections.singletonMap("o", "2");
        expander.metadata = Collections.singletonMap("m", "3");
        expander.extras = Collections.singletonMap("e", "4");
        Playlist saved = expander.build();
        saved.trackIndex = 3;
        saved.position = 1234;
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "2001";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "t.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        Playlist loaded = new Playlist(loader, context);
        assertTrue(loader.savedMillisecs >= before && loader.savedMillisecs <= System.currentTimeMillis());
        assertEquals(Arrays.asList("p", "n", Playlist.PlaylistSource.AUTOMATIC, "Owner", "audio",
                Playlist.ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS, 3, 1234, saved.items, saved.shuffleOrder,
                saved.attributes, saved.options, saved.metadata, saved.extras),
                Arrays.asList(loaded.id, loaded.name, loaded.source, loaded.ownerClassName, loaded.assetFolder,
                loaded.shuffleMode, loaded.repeatMode, loaded.trackIndex, loaded.position, loaded.items,
                loaded.shuffleOrder, loaded.attributes, loaded.options, loaded.metadata, loaded.extras));

        loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "t.json");
        assertTrue(loader.isCancelled());
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    private static Playlist three(RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "n")
                .addTracks(new String[] {"a", "b", "c"}, new String[3], new String[3], new String[] {"file", "file", "file"});
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    /** Walks forward with advance(reason), or back with previous() when reason is null; "x" where it ends */
    private static String walk(Playlist playlist, AdvanceReason reason, int steps) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            seen.append((reason != null ? playlist.advance(reason) : playlist.previous()) ? playlist.getCurrentIndex() : "x");
        }
        return seen.toString();
    }

    @Test
    public void advancesAndGoesBackUnderEachMode() {
        Playlist off = three(RepeatMode.OFF);
        assertEquals("012x", walk(off, AdvanceReason.TRACK_ENDED, 4));
        assertEquals("10x", walk(off, null, 3));

        Playlist one = three(RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        assertEquals("22", walk(one, AdvanceReason.TRACK_ENDED, 2));
        assertEquals("01", walk(one, AdvanceReason.MANUAL, 2));

        Playlist all = three(RepeatMode.ALL_TRACKS);
        assertEquals("0120", walk(all, AdvanceReason.TRACK_ENDED, 4));
        assertEquals("210", walk(all, null, 3));

        Playlist shuffled = three(RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(shuffled.shuffleOrder));
        shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals("201x", walk(shuffled, AdvanceReason.MANUAL, 4));
        assertEquals("02x", walk(shuffled, null, 3));
    }
}
