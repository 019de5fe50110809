/*
 * Checks the playlist manager's jobs (load, expand, save, cancel), both as the screen starts them
 * at launch and on refresh and as intents sent straight to Audio522385_PlaylistManager. A local
 * receiver registered in setUp records every manager broadcast as its action's last segment plus
 * any EXTRA_STATUS. expect compares that record and the status readStatus returns, then clears the
 * record so each step is judged alone. Tests create, age, truncate or replace
 * Audio522385_playlist.json to choose which branch a load takes.
 */
package com.music.ParmishVermaSongs;

import static com.music.ParmishVermaSongs.Audio522385_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

/** The playlist jobs, run from the screen and through the manager's intents */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    private static final String FILE = "Audio522385_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = app.getFileStreamPath(FILE);
    /** The manager's broadcasts heard: "ACTION[:STATUS]" */
    private final List<String> heard = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.install();
        // The filter listens for errors and for all four playlist outcomes.
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED}) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // Keeps what follows the last dot of the action and appends ":STATUS" when
                // present. For example, an action ending ".PLAYLIST_NOT_LOADED" with status
                // NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static RecyclerView.Adapter<?> list(Audio522385 screen) {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * List equality checks the broadcasts in the order they were sent, not just their set.
     */
    private void expect(PlaylistStatus status, String... broadcasts) {
        assertEquals(Arrays.asList(broadcasts), heard);
        assertEquals(status, readStatus(app));
        heard.clear();
    }

    @Test
    public void firstLaunchExpandsTheListAndSavesIt() {
        TrackListAdapter list = (TrackListAdapter)list(host.launch().get());
        // With no file yet, the load reports NOT_FOUND, so the manager expands the resources and
        // saves the result.
        expect(PlaylistStatus.SAVED, "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(6, list.getItemCount());
        assertEquals("Episode Two", ((AudioItem)list.getItem(5)).title);
        assertTrue(file.isFile());
    }

    @Test
    public void launchAgainShowsAFreshFileAndExpandsAStaleOne() throws Exception {
        // A one-track playlist saved just now, so the next launch finds a fresh file and loads it
        // instead of expanding.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio522385/playlist_0", "Saved").addTracks(
                new String[] {"morning_raga.wav"}, new String[] {"Saved"}, new String[1], new String[] {"file"}).build()).save(app, FILE);
        ActivityController<Audio522385> first = host.launch();
        assertEquals(1, list(first.get()).getItemCount());
        // Stopping the screen triggers the second save.
        first.pause().stop().destroy();
        host.pump();
        // the screen saves what it loaded, and again when it stops
        expect(PlaylistStatus.SAVED, "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_SAVED");

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Ages the saved time by one day and one second, which the loader reports as STALE, so the
        // next launch expands anew.
        json.put("savedMillisecs", json.getLong("savedMillisecs") - DateUtils.DAY_IN_MILLIS - 1000);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        // Cleared so the launch reads the file instead of reusing the playlist already held in
        // memory.
        setCurrentPlaylist(null);
        assertEquals(6, list(host.launch().get()).getItemCount());
        expect(PlaylistStatus.SAVED, "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() throws Exception {
        // for the second round: a feed host that hangs up
        ServerSocket mute = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each connection is accepted and closed at once. The thread ends when closing the socket
        // makes accept throw.
        new Thread(() -> {
            while (true) try { mute.accept().close(); } catch (IOException e) { return; }
        }).start();
        Audio522385 screen = host.launch().get();
        MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        heard.clear();
        for (String outcome : new String[] {"PLAYLIST_EXPANDED", "ERROR:ERROR_EXPANDING"}) {
            // The action view being expanded is the spinner. It must be collapsed before each
            // round, which proves the first round's spinner went away.
            assertFalse(refresh.isActionViewExpanded());
            assertTrue(screen.onOptionsItemSelected(refresh));
            assertTrue(refresh.isActionViewExpanded());
            host.pump();
            assertEquals(outcome, heard.get(0));
            heard.clear();
            // Set after the first round, so only the second refresh is steered to the socket that
            // hangs up and fails with ERROR_EXPANDING.
            System.setProperty("http.proxyPort", String.valueOf(mute.getLocalPort()));
        }
        mute.close();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
    }

    @Test
    public void managerAnswersBadSavesCorruptFilesAndCancels() throws Exception {
        // A playlist with no tracks. Asking the manager to save it ends in ERROR_SAVING.
        setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        app.startService(new Intent(ACTION_SAVE, null, app, Audio522385_PlaylistManager.class));
        host.pump();
        expect(PlaylistStatus.ERROR_SAVING, "ERROR:ERROR_SAVING");

        // Truncated JSON, so the load fails with ERROR_LOADING rather than NOT_FOUND.
        Files.write(file.toPath(), "{\"items\":".getBytes("UTF-8"));
        app.startService(createLoadIntent(app, FILE));
        host.pump();
        expect(PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED:ERROR_LOADING");

        // a named pipe holds the load open until the cancel has come
        file.delete();
        // Opening a FIFO to read blocks until a writer opens it, so the load stays in LOADING
        // until the file is written below.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        app.startService(createLoadIntent(app, FILE));
        host.waitFor(() -> readStatus(app) == PlaylistStatus.LOADING);
        app.startService(new Intent(ACTION_CANCEL, null, app, Audio522385_PlaylistManager.class));
        // Waits for the manager to be destroyed before unblocking, so the cancel is in place when
        // the load resumes.
        host.waitFor(() -> host.service(Audio522385_PlaylistManager.class) == null);
        // Opening the FIFO to write releases the blocked reader; "{}" lets the read finish so the
        // load can notice the cancel.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{}".getBytes("UTF-8"));
        }
        // the destroyed manager's thread ends the load unwatched by pump
        host.waitFor(() -> !heard.isEmpty());
        expect(PlaylistStatus.CANCELLED_LOADING, "ERROR:CANCELLED_LOADING");
    }
}
