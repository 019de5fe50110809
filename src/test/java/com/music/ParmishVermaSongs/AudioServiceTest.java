/*
 * Drives AudioService directly by calling onStartCommand with play, pause and stop intents, lets
 * Robolectric's main looper clock run, and records every state broadcast on the local
 * STATE_CHANGED action. setUp calls AppHost.install first; it resets the app's statics and
 * registers the audio files, so MediaPlayer knows their durations. Most tests build the service
 * with Robolectric outside the host. The pending-intent test instead lets the host create and
 * start the service. Each test uses the same two-track playlist and checks states, indexes and
 * positions after a short sequence of steps.
 */
package com.music.ParmishVermaSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The service's rules: its states, the move at a track's end, the load-and-play path */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix that extra names such as STATE and TRACK_INDEX are appended to.
     */
    private static final String EXTRA = "com.music.ParmishVermaSongs.extra.";
    /**
     * Filled in arrival order by the receiver registered in setUp, then compared as one list
     * string.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Must run before the receiver is registered, because install clears
        // LocalBroadcastManager's instance; a receiver registered earlier would sit on the
        // discarded manager and hear nothing.
        host = AppHost.install();
        IntentFilter filter = new IntentFilter("com.music.ParmishVermaSongs.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        // Built outside the host, so the test calls onStartCommand itself and picks the start ids.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Parallel arrays, one entry per track; the second array's values are what
        // getNowPlayingText returns, as the load test shows with B for index 1.
        playlist = new Playlist.PlaylistExpander("songs", "Songs").addTracks(new String[] {"morning_raga.wav", "evening_song.wav"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due; idle(0) runs
        // only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void play(int index) {
        // Start id is always 1 here; idle(0) then lets the work the service posted run.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    @Test
    public void statesFollowPlayPauseStop() {
        service.setPlaylist(playlist);
        play(0);
        idle(1000);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        int paused = service.getCurrentPosition();
        // The clock runs a full second while paused, so the check below shows that pausing holds
        // the position rather than letting it advance.
        idle(1000);
        play(0);
        assertEquals(paused, service.getCurrentPosition(), 100);
        service.onStartCommand(new Intent(service.getStopAction()), 0, 3);
        idle(0);
        // Preparing appears only once: the second play resumes the paused track instead of
        // preparing it again.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service.setPlaylist(playlist);
        // Indexed by RepeatMode ordinal: the first mode stops on track 1, the second replays track
        // 1, and the third wraps from the last track to track 0.
        String[] expected = {"Stopped 1", "Playing 1", "Playing 0"};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            play(1);
            // Idling for the track's full duration carries playback to its end.
            idle(service.getDuration());
            assertEquals(expected[mode.ordinal()], service.getState() + " " + playlist.getCurrentIndex());
            // Stopped before the next mode so each play starts from a fresh state.
            service.onStartCommand(new Intent(service.getStopAction()), 0, 2);
        }
    }

    @Test
    public void playIntentForAnotherPlaylistLoadsItThenPlays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio522385_playlist.json");
        Intent load = Audio522385_PlaylistManager.createLoadIntent(app, "Audio522385_playlist.json");
        // The PLAY intent names a playlist the service does not hold and carries a PendingIntent
        // that loads the saved JSON file.
        Intent play = new Intent("com.music.ParmishVermaSongs.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "songs")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Sent through a PendingIntent, so the start goes through AppHost's startService and the
        // host creates the service.
        PendingIntent.getService(app, 2, play, 0).send();
        // Both checks are needed because the service exists only once the host has delivered the
        // start.
        host.waitFor(() -> host.service(AudioService.class) != null && host.service(AudioService.class).isPlaying());
        AudioService started = host.service(AudioService.class);
        assertEquals("songs B", started.getPlaylist().id + " " + started.getNowPlayingText());
    }

    @Test
    public void expandedPlaylistHandedOverPointsAtTheTrackPlaying() {
        service.setPlaylist(playlist);
        play(1);
        AudioService.onPlaylistExpanded(playlist);
        // Same tracks with new.wav inserted in front, so each old track sits one position later.
        Playlist expanded = new Playlist.PlaylistExpander("songs", "Songs").addTracks(new String[] {"new.wav", "morning_raga.wav", "evening_song.wav"},
                new String[] {"N", "A", "B"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
        // Index 1 is morning_raga.wav, but the track playing is evening_song.wav, now at index 2;
        // the assertion shows setPlaylist moves the index to 2 and carries the Playing state over.
        expanded.setCurrentIndex(1);
        service.setPlaylist(expanded);
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.playerState);
    }
}
