/*
 * Checks how Audio556992's player controls, menu and blink timing drive AudioService, with the
 * main looper's clock advanced by hand. setUp registers 10000 ms track lengths, binds the services
 * and saves a four-track list from the playlist_2 folder before opening. Because of that save the
 * page loads the list, so setUp waits for PLAYLIST_LOADED, and no feeds are served. Helpers wrap
 * clicks, menu items that go through started services, looper advances and reads of the service's
 * current index.
 */
package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Audio556992 opened from the launcher: the player's jobs as the page joins them to AudioService, and its blink rule. */
@RunWith(RobolectricTestRunner.class)
public class Audio556992Test {
    private final PageTestSupport s = new PageTestSupport();
    private Audio556992 page;

    @Before
    public void setUp() throws Exception {
        PageTestSupport.registerDurations(10000);
        s.bindServices();
        // Saves the list before opening, so the page must report PLAYLIST_LOADED rather than
        // expanding.
        s.savePlaylist("Audio556992", "Audio556992/playlist_2");
        page = s.openFromLauncher(Audio556992.class);
        s.awaitBroadcast(P + "Audio556992.PlaylistManager.broadcast.PLAYLIST_LOADED");
    }

    @After
    public void tearDown() {
        s.tearDown();
    }

    private void click(int id) throws Exception {
        s.click(page.findViewById(id));
    }

    private void tapRow(int position) throws Exception {
        s.click(PageTestSupport.row(page, position));
    }

    /**
     * A menu item can act through a started service, so those services are run and the looper
     * idled before any assertion.
     */
    private void menu(int id) throws Exception {
        shadowOf(page).clickMenuItem(id);
        s.runStartedServices();
        PageTestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return page.findViewById(id).getVisibility();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Position of the current track in the service's list: 0 to 3 for the four rows.
     */
    private int currentIndex() {
        return s.audioService.getPlaylist().getCurrentIndex();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, s.audioService.getState());
        // The playing list's folder is the saved playlist_2 folder.
        assertEquals("Audio556992/playlist_2", s.audioService.getPlaylist().folder); // the bundled track's folder
        assertEquals("Evening Theme 2", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("0:10", text(R.id.time_total));
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());

        advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, seekBar.getProgress());
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheControls() throws Exception {
        tapRow(0);
        advance(2000);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, s.audioService.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) page.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousButtonsFollowTheRepeatAndShuffleIndicators() throws Exception {
        tapRow(0);
        click(R.id.prev); // repeat off: nothing before the first track
        assertEquals(0, currentIndex());

        click(R.id.indicator_repeat); // off -> one track -> all tracks
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
        // With ALL_TRACKS, previous from index 0 wraps to the last, index 3, the live stream.
        click(R.id.prev);
        assertEquals(3, currentIndex());
        assertEquals("Live Radio 2", text(R.id.track_title));
        // Next from index 3 wraps to index 0.
        click(R.id.next);
        assertEquals(0, currentIndex());
        // A third click ends the cycle at OFF, so the indicator cycles through three modes.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, s.audioService.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);

        // shuffle: the service's list plays a shuffled round, every track once
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());
        Set<Integer> played = new HashSet<Integer>();
        // Four next clicks visit four different indices, covering all four tracks.
        for (int i = 0; i < 4; i++) {
            click(R.id.next);
            played.add(currentIndex());
        }
        assertEquals(4, played.size());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.audioService.getShuffleMode());
    }

    @Test
    public void movingTheSeekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        PageTestSupport.idle();
        assertEquals(6000, s.audioService.getCurrentPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackMovesOnThenStopsAfterTheLast() throws Exception {
        tapRow(0);
        // 10100 ms is past the 10000 ms length, so the first track ends and index 1 starts, its
        // row activated.
        advance(10100);
        assertEquals(1, currentIndex());
        assertEquals("Evening Theme 2", text(R.id.track_title));
        assertTrue(PageTestSupport.row(page, 1).isActivated());

        tapRow(3); // the last track, repeat off
        advance(10100);
        // Ending the last track with repeat off stops playback and resets the controls.
        assertEquals(AudioService.PlayerState.Stopped, s.audioService.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResumeTheTrackWhoseTimeBlinksOnlyWhilePaused() throws Exception {
        tapRow(0);
        // While playing, the time is visible at every 500 ms step.
        for (int i = 0; i < 4; i++) {
            advance(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
        }

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, s.audioService.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // Over three 500 ms steps while paused, both VISIBLE and INVISIBLE must appear, showing
        // the time blinks.
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            advance(500);
            seen.add(visibility(R.id.time_current));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, s.audioService.getState());
        assertTrue(s.audioService.getCurrentPosition() >= 2000); // resumed, not restarted
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        for (int i = 0; i < 3; i++) {
            advance(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
        }
    }
}
