package com.music.ParmishVermaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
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

    /** Long-presses the row of the songs list: its context menu */
    static AlertDialog menu(AppHost host, Audio522385 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        host.pump();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    /** Picks the entry of the menu; false if it has none */
    static boolean pick(AlertDialog menu, String entry) {
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        return false;
    }

    /** The track info dialog once shown: its title, status and description, "-" for a hidden one */
    private String trackInfo() {
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        String text = "";
        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = info.findViewById(id);
            text += (view.getVisibility() == View.VISIBLE ? view.getText() : "-") + "|";
        }
        return text.replace('\n', '/');
    }

    @Test
    public void liveStreamShowsTheRadiosStatus() throws Exception {
        try (InputStream listener = new URL("http://radio.example.com:8000/stream").openStream()) {
            listener.read();
            pick(menu(host, screen, 3), "Track info");
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertEquals("Example Radio//Radio Song Now Playing|Online/Listeners: 1 (1 unique)/Peak listeners: 1/"
                    + "Max listeners: 32/Bitrate: 64 kbps|Live Shoutcast radio|", trackInfo());
        }
    }

    @Test
    public void unreachableStatusPageShowsBasicInfoThenSkipsFetching() {
        AudioItem radio = (AudioItem)((TrackListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(3);
        radio.uri = "http://down.example.com:8000/stream";
        pick(menu(host, screen, 3), "Track info");
        assertEquals("Example Radio|-|Live Shoutcast radio|", trackInfo());
        ShadowDialog.getLatestDialog().dismiss();
        pick(menu(host, screen, 3), "Track info");
        assertNull(screen.metadataTask);
        assertEquals("Example Radio|-|Live Shoutcast radio|", trackInfo());
    }

    @Test
    public void cancellingTheProgressCancelsTheLoad() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pick(menu(host, screen, 3), "Track info");
        MetadataLoaderTask task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        held.forEach(Runnable::run);
        host.pump();
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void statusLine() {
        TrackMetadata m = MetadataLoader.parseStatus("<html><body>3,1,5,32,2,128,Song, Part 2 &amp; 3</body></html>");
        assertEquals("3 1 5 32 2 128 Song, Part 2 & 3", m.currentListeners + " " + m.status + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());
        assertNull(MetadataLoader.parseStatus("<html><body>3,1,5,32,2,128</body></html>"));
        assertNull(MetadataLoader.parseStatus("<html><body>3,1,5,32,2,high,Song</body></html>"));
    }

    @Test
    public void filesWithoutMetadataOrUnreadableFail() {
        String url = "http://songs.example.com/untagged.wav";
        assertNull(new RemoteMetadataLoader(null).doInBackground(url));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
        assertNull(new RemoteMetadataLoader(null).doInBackground(url));
    }
}
