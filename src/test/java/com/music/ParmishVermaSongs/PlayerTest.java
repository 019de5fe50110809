/*
 * Drives the player from the screen through Robolectric: each test launches Audio522385 via
 * AppHost and waits until the bound AudioService holds a six-track playlist, then acts by row
 * taps, button clicks, menu options or touch events. After each action it checks both the
 * service's state and what the screen shows. The helpers pump the host after every action so
 * posted work and UI updates land before the assertions. play moves the main looper's clock, so
 * playback time, blinking and track-end handling happen without real waiting. launch must run
 * first because it sets host and screen, and close tears the host down after each test.
 */
package com.music.ParmishVermaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player's jobs, run from the screen with the service as the app joins them */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private AppHost host;
    private Audio522385 screen;

    @Before
    public void launch() throws Exception {
        host = AppHost.install();
        screen = host.launch().get();
        // The service binds and loads its playlist asynchronously, so the tests wait here. They
        // index rows 0 to 5 and use % 6 in the shuffle arithmetic, so they rely on this count of
        // 6.
        host.waitFor(() -> audio() != null && audio().getPlaylist() != null && audio().getPlaylist().size() == 6);
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * Looked up on each call rather than kept in a field, because the service can be absent until
     * bound, as the null check in launch allows.
     */
    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * A label that is not VISIBLE reads as null, so asserting "Playing" also asserts that the
     * label is shown, not just that it holds stale text.
     */
    private String rowState(int position) {
        TextView state = host.row(screen, position).findViewById(R.id.track_row_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
    }

    /**
     * The pump lets click handlers and the service's answers run before the caller asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void tap(int position) {
        host.row(screen, position).performClick();
        host.pump();
    }

    /**
     * idleFor advances the main looper clock by millis and runs every task that falls due in that
     * span. For example, play(2000) after tap(0) makes time_current read "0:02".
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    @Test
    public void tapRowPlaysItsTrack() {
        tap(0);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Morning Raga", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals("0:05", text(R.id.time_total));
        play(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("Playing", rowState(0));
    }

    @Test
    public void pauseThenPlayResumesAndTheTimeBlinksWhilePaused() {
        tap(0);
        play(2000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        assertEquals("Paused", rowState(0));
        // Position captured at pause, so the resume below can be checked against it.
        int paused = audio().getCurrentPosition();
        // While paused, the current time toggles each 500 ms: INVISIBLE after the first half
        // second, VISIBLE after the second.
        play(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        play(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        play(500);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        // Within 100 ms of the paused position, so Play resumes where Pause left off rather than
        // from the start.
        assertEquals(paused, audio().getCurrentPosition(), 100);
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // Three 500 ms steps would leave the blinking time INVISIBLE, so VISIBLE here shows that
        // resuming restores it.
        assertEquals(View.VISIBLE, shown(R.id.time_current));
    }

    @Test
    public void stopFromMenuResetsTheTime() {
        tap(0);
        play(2000);
        host.chooseOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals(0, ((SeekBar)screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousMoveThePlayerOrWhileStoppedOnlyTheList() {
        tap(0);
        click(R.id.next);
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals("Evening Song", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Raga", audio().getNowPlayingText());
        // Repeat-all lets the shuffle successor wrap from the last slot of the order back to the
        // first. Under the first repeat mode, PlaylistTest shows advance stops at the end.
        host.chooseOption(screen, R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        Playlist playlist = audio().getPlaylist();
        // Expected next track is the entry after track 0 in shuffleOrder, wrapping with % 6. If
        // the order is [3,0,5,1,2,4], indexOf(0) is 1 and next is 5. If 0 is last, (5+1)%6 picks
        // the first entry.
        int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(0) + 1) % 6);
        click(R.id.next);
        assertEquals(next, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(next), audio().getCurrentItem());
        host.chooseOption(screen, R.id.shuffle_mode_off);
        host.chooseOption(screen, R.id.stop);
        // With shuffle off and playback stopped, Previous moves only the list index, one step back
        // from next, and loads no item.
        click(R.id.prev);
        assertEquals(next - 1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertNull(audio().getCurrentItem());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(1);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // x lies 60% across the track between the paddings. For example, width 200 with paddings
        // of 10 gives 10 + 0.6*180 = 118.
        float x = bar.getPaddingLeft() + 0.6f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and up at the same x make the bar jump there, and the release commits the seek to
        // the service.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        host.pump();
        assertEquals(0.6 * audio().getDuration(), bar.getProgress(), 100);
        assertEquals(bar.getProgress(), audio().getCurrentPosition(), 100);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    private String saved(String key) {
        // Preferences file named after AudioActivity. REPEAT_MODE and PLAYLIST_MODE hold enum
        // names such as "ALL_TRACKS" and "SHUFFLE".
        return screen.getSharedPreferences("com.music.ParmishVermaSongs.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void shuffleAndRepeatShowSaveAndRuleTheTrackEnd() {
        host.chooseOption(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        // A white SRC_IN tint is how the shuffle indicator shows that it is on.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN),
                ((ImageButton)screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        tap(0);
        Playlist playlist = audio().getPlaylist();
        int next = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(0) + 1) % 6);
        // Playing for the whole duration ends the track. With shuffle and repeat-all on, the
        // player moves to track 0's successor in the shuffle order.
        play(audio().getDuration());
        assertEquals(next, playlist.getCurrentIndex());
        host.chooseOption(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));

        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        tap(0);
        // The repeat button cycles. From ALL_TRACKS, one click gives off, the next gives one
        // track, and the third returns to all, as the toasts below show.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        // With ONE_TRACK, the end of the track restarts the same track: still Morning Raga, still
        // Playing, and the position back near 0.
        play(audio().getDuration());
        assertEquals("Morning Raga Playing", audio().getNowPlayingText() + " " + audio().getState());
        assertEquals(0, audio().getCurrentPosition(), 500);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() {
        // Media info with a 6000 ms duration and no preparation delay, with an error scheduled 100
        // ms into playback.
        ShadowMediaPlayer.MediaInfo unreadable = new ShadowMediaPlayer.MediaInfo(6000, 0);
        unreadable.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        // Registered for that URI, so the MediaPlayer that row 2 opens receives this info instead
        // of playable audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://songs.example.com/remote_song.wav"), unreadable);
        tap(2);
        // 100 ms reaches the scheduled error. The service stops, and the title shows the failure
        // with the track's name.
        play(100);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals("Cannot play Remote Song", text(R.id.track_title));
    }
}
