/*
 * Tests the Track info dialog opened from a row's context menu. For the live radio row it shows
 * the fetched listener status, song rows show their file's title with zeroed offline figures, an
 * unreachable status page leaves only the basic fields, and cancelling the progress dialog cancels
 * the load. The last two tests call MetadataLoader.parseStatus and RemoteMetadataLoader directly.
 */
package com.music.ParmishVermaSongs;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private Audio522385 screen;

    @Before
    public void launch() throws Exception {
        host = AppHost.install();
        screen = host.launch().get();
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    /** Chooses "Track info" for the row: the dialog's title, status and description, "-" if hidden */
    private String trackInfo(int row) {
        host.chooseFromContextMenu(host.row(screen, row), "Track info");
        // The progress dialog can be the latest dialog first, so the helper waits until the latest
        // one is the support AlertDialog that holds the info.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        String text = "";
        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = info.findViewById(id);
            // Each field is followed by "|", with "-" for a hidden view; an unreachable page gives
            // "Example Radio|-|Live Shoutcast radio|".
            text += (view.getVisibility() == View.VISIBLE ? view.getText() : "-") + "|";
        }
        info.dismiss();
        screen.removeDialog(2); // Android prepares a managed dialog at each show, Robolectric at its creation only
        // Line breaks become "/" so that a multi-line field fits the one string, and "//" marks
        // two breaks in a row.
        return text.replace('\n', '/');
    }

    @Test
    public void liveStreamShowsTheRadiosStatus() throws Exception {
        try (InputStream listener = new URL("http://radio.example.com:8000/stream").openStream()) {
            // Reading one byte keeps a stream connection open during trackInfo, so the status the
            // radio reports counts one listener, one unique and a peak of 1.
            listener.read();
            assertEquals("Example Radio//Radio Song Now Playing|Online/Listeners: 1 (1 unique)/Peak listeners: 1/"
                    + "Max listeners: 32/Bitrate: 64 kbps|Live Shoutcast radio|", trackInfo(3));
            // Proves that a ProgressDialog was shown while the status loaded, before the info
            // dialog appeared.
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        }
    }

    @Test
    public void songsShowTheirFilesTitle() {
        // Rows that are not radios show this offline status with every count at 0.
        String offline = "|Offline/Listeners: 0 (0 unique)/Peak listeners: 0/Max listeners: 0/Bitrate: 0 kbps|";
        assertEquals("Morning Raga//Morning Raga" + offline + "A short bundled tune|", trackInfo(0));
        // The second title differs from the row's own for row 2, which shows that it is read from
        // the file.
        assertEquals("Remote Song//Remote Song Tagged" + offline + "A song from the songs host|", trackInfo(2));
    }

    @Test
    public void unreachableStatusPageShowsBasicInfoThenSkipsFetching() {
        AudioItem radio = (AudioItem)((TrackListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(3);
        // Changes the adapter's item itself, so the next Track info for row 3 asks an unreachable
        // host.
        radio.uri = "http://down.example.com:8000/stream";
        assertEquals("Example Radio|-|Live Shoutcast radio|", trackInfo(3));
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertEquals("Example Radio|-|Live Shoutcast radio|", trackInfo(3));
        // After that first failure, the second open must not queue any AsyncTask through the
        // overridden executor.
        assertTrue(held.isEmpty());
    }

    @Test
    public void cancellingTheProgressCancelsTheLoad() {
        List<Runnable> held = new ArrayList<>();
        // Held tasks do not run until they are run by hand, so the cancel below happens while the
        // load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host.chooseFromContextMenu(host.row(screen, 3), "Track info");
        MetadataLoaderTask task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        held.forEach(Runnable::run);
        host.pump();
        // The task captured before the cancel is marked cancelled, and the progress dialog is
        // still the latest one, so no info dialog followed.
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void statusLine() {
        // Fields are read in the order current, status, peak, max, unique and bitrate, and the
        // rest is the title: its comma is kept and &amp; becomes &.
        TrackMetadata m = MetadataLoader.parseStatus("<html><body>3,1,5,32,2,128,Song, Part 2 &amp; 3</body></html>");
        assertEquals("3 1 5 32 2 128 Song, Part 2 & 3", m.currentListeners + " " + m.status + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());
        // Six fields with no title give null, and so does a bitrate that is not a number.
        assertNull(MetadataLoader.parseStatus("<html><body>3,1,5,32,2,128</body></html>"));
        assertNull(MetadataLoader.parseStatus("<html><body>3,1,5,32,2,high,Song</body></html>"));
    }

    @Test
    public void filesWithoutMetadataOrUnreadableFail() {
        String url = "http://songs.example.com/untagged.wav";
        assertNull(new RemoteMetadataLoader(null).doInBackground(url));
        // A file without tags gives null, and so does one where the retriever throws
        // IllegalArgumentException for that URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
        assertNull(new RemoteMetadataLoader(null).doInBackground(url));
    }
}
