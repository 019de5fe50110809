/*
 * Robolectric tests of the song list screen Audio522385, launched through AppHost before each test
 * and closed after it. They check the toolbar title, the rows, the idle player controls and the
 * theme colours. They also check what Share sends from the options menu and from a row's context
 * menu, the entries of that menu, how the parent screen is resolved, where titles come from, and
 * which rows of TrackListAdapter show the player state. Helpers read a TextView's text, take the
 * text of the next ACTION_SEND intent, and list a dialog's entries.
 */
package com.music.ParmishVermaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Created in launch before every test and closed in close after it, so no state carries from
     * one test to the next.
     */
    private AppHost host;
    private Audio522385 screen;

    @Before
    public void launch() throws Exception {
        host = AppHost.install();
        screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Later steps pick rows by index, up to row 5, so setup blocks until the adapter exists
        // and reports all six tracks.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    private static String text(View view, int id) {
        // The cast is unchecked, so id must name a TextView under view; an id that is not found
        // gives null from findViewById, and getText then throws NullPointerException.
        return ((TextView)view.findViewById(id)).getText().toString();
    }

    private String shared() {
        // Robolectric removes the intent it returns, so each call reads the next started activity;
        // if nothing was started, sent is null and the assertion line throws.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private List<String> entries(AlertDialog menu) {
        ListView list = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        // Dismissing after reading means a test can open the same context menu again, as the
        // ringtone test does, without the first dialog still showing.
        menu.dismiss();
        return titles;
    }

    @Test
    public void opensWithTitleRowsIdleControlsAndThemeColours() {
        assertEquals("Songs", screen.getSupportActionBar().getTitle());
        // Masking with DISPLAY_HOME_AS_UP and getting 0 means this screen shows no up arrow.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        View row = host.row(screen, 0);
        assertEquals("Morning Raga", text(row, R.id.track_row_title));
        assertEquals("A short bundled tune", text(row, R.id.track_row_description));
        assertEquals("Episode Two", text(host.row(screen, 5), R.id.track_row_title));
        // "No track" and both times at "0:00" are the idle state, because no row has been played
        // yet.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        ImageButton play = screen.findViewById(R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // the toolbar theme's text colours: white for the controls, its secondary for shuffle off
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        // 0xb3ffffff is white with alpha 0xb3 (179 of 255), so the shuffle-off indicator is drawn
        // in a dimmer white than the play button's opaque 0xffffffff.
        assertEquals(new PorterDuffColorFilter(0xb3ffffff, PorterDuff.Mode.SRC_IN),
                ((ImageButton)screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // The cast requires the control bar's background to be a plain ColorDrawable; any other
        // drawable type fails the test with ClassCastException.
        assertEquals(0xff1565c0, ((ColorDrawable)screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void shareSharesTheScreenUntilATrackPlaysThenThatTrackAndItsUrl() {
        host.chooseOption(screen, R.id.share);
        // Before anything plays, the shared text names the screen rather than a track.
        assertEquals("Listening to Songs", shared());

        host.row(screen, 2).performClick();
        // Sharing is checked again only after AudioService reports playing, so the text now names
        // row 2's track and its URL.
        host.waitFor(() -> host.service(AudioService.class).isPlaying());
        host.chooseOption(screen, R.id.share);
        assertEquals("Listening to Remote Song http://songs.example.com/remote_song.wav", shared());
    }

    @Test
    public void shareFromContextMenuSharesThatTrackAndItsUrl() {
        // The assertTrue requires the helper to report that a "Share" entry was found and chosen.
        assertTrue(host.chooseFromContextMenu(host.row(screen, 2), "Share"));
        assertEquals("Listening to Remote Song http://songs.example.com/remote_song.wav", shared());
    }

    @Test
    public void gotoCurrentTrackToasts() {
        host.chooseOption(screen, R.id.goto_current_track);
        // No track has been played, so the option has nothing to scroll to and only toasts.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuOffersTrackActionsUnderTheRowsTitleAndRingtoneOnlyWithTelephony() {
        AlertDialog menu = host.openContextMenu(host.row(screen, 1));
        assertEquals("Evening Song", shadowOf(menu).getTitle().toString());
        // Only the first five entries are compared, so the menu may hold more after "Share".
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                entries(menu).subList(0, 5));

        // Setting the phone type to none makes the device look as if it has no telephony, so the
        // reopened menu must leave out "Set as ringtone".
        shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(host.openContextMenu(host.row(screen, 1))).contains("Set as ringtone"));
    }

    /** A screen of this app whose parent list names Audio522385 */
    public static class ChildScreen extends Audio522385 {
    }

    @Test
    public void parentIsReachableOnlyThroughAnotherActivityOfTheApp() {
        AndromoActivity.ParentResolver resolver = new AndromoActivity.ParentResolver();
        assertFalse(resolver.isReachable(screen, "material"));
        // buildActivity(...).get() creates the activity object without running onCreate; that is
        // enough for the resolver to accept a subclass whose parent list names Audio522385.
        assertTrue(resolver.isReachable(Robolectric.buildActivity(ChildScreen.class).get(), "material"));
    }

    @Test
    public void titlesComeFromTheScreensListOrTheAppName() {
        assertEquals("Songs", ActivityTitles.getTitle(screen, 0));
        // Index 0 is the screen's own entry, while -1 falls back to the app name.
        assertEquals("Parmish Verma Songs", ActivityTitles.getTitle(screen, -1));
    }

    @Test
    public void onlyTheCurrentRowShowsThePlayerState() {
        // The four arrays are parallel and give one entry per track: two tracks, A and B, with
        // empty descriptions.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"})
                .build();
        TrackListAdapter adapter = new TrackListAdapter(screen, null, null, playlist);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only index 0 is current, so only row 0 may show a state label.
        playlist.setCurrentIndex(0);
        String[] shown = new String[4];
        AudioService.PlaybackState[] states = {AudioService.PlaybackState.Playing, AudioService.PlaybackState.Paused, AudioService.PlaybackState.Stopped};
        for (int i = 0; i < states.length; i++) {
            playlist.playerState = states[i];
            TrackListAdapter.TrackViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, 0);
            // A fresh holder is bound to row 0 for each state; the label's text is recorded when
            // it is visible, and null when it is hidden.
            shown[i] = holder.state.getVisibility() == View.VISIBLE ? holder.state.getText().toString() : null;
        }
        playlist.playerState = AudioService.PlaybackState.Playing;
        TrackListAdapter.TrackViewHolder other = adapter.onCreateViewHolder(list, 0);
        // Row 1 is bound while the state is Playing, to prove that a row which is not current
        // hides its label even during playback.
        adapter.onBindViewHolder(other, 1);
        shown[3] = other.state.getVisibility() == View.VISIBLE ? "shown" : null;
        // Playing and Paused show their names, Stopped hides the label, and the row that is not
        // current shows nothing.
        assertEquals(Arrays.asList("Playing", "Paused", null, null), Arrays.asList(shown));
    }
}
