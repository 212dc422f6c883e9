package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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

/** Audio556992 opened from the launcher: the player's jobs as the page joins them to AudioService (issue 4), and its blink rule (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class Audio556992Test {
    private final PageTestSupport s = new PageTestSupport();
    private Audio556992 page;

    /** The page's saved playlist (its bundled, remote and live entries, not the feed), so its LOAD needs no server. */
    static void savePlaylist(PageTestSupport s, String page, String folder) throws Exception {
        Resources r = s.app.getResources();
        String[][] arrays = new String[4][];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            String[] all = r.getStringArray(r.getIdentifier(page + "_track_" + names[i], "array", s.app.getPackageName()));
            arrays[i] = Arrays.copyOf(all, all.length - 1);
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(folder, null);
        builder.folder = folder;
        builder.activityClassName = P + page;
        Playlist list = builder.addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
        new Playlist.PlaylistLoader(list).save(s.app, page + "_playlist.json");
    }

    @Before
    public void setUp() throws Exception {
        PageTestSupport.registerDurations(10000);
        s.bindServices();
        savePlaylist(s, "Audio556992", "Audio556992/playlist_2");
        page = s.openFromLauncher(Audio556992.class);
        s.awaitBroadcast(P + "Audio556992.PlaylistManager.broadcast.PLAYLIST_LOADED");
    }

    @After
    public void tearDown() {
        s.tearDown();
    }

    private void run() throws Exception {
        s.runStartedServices();
        PageTestSupport.idle();
    }

    private void click(int id) throws Exception {
        page.findViewById(id).performClick();
        run();
    }

    private void tapRow(int position) throws Exception {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    private void menu(int id) throws Exception {
        shadowOf(page).clickMenuItem(id);
        run();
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

    private int currentIndex() {
        return s.audioService.getPlaylist().getCurrentIndex();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, s.audioService.getState());
        assertEquals("Audio556992/playlist_2", s.audioService.getPlaylist().folder); // the bundled track's folder
        assertEquals("Evening Theme 2", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("0:10", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());

        advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, seekBar.getProgress());
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResumeTheTrack() throws Exception {
        tapRow(0);
        advance(2000);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, s.audioService.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, s.audioService.getState());
        assertTrue(s.audioService.getCurrentPosition() >= 2000); // resumed, not restarted
        assertEquals(View.VISIBLE, visibility(R.id.pause));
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
        click(R.id.prev);
        assertEquals(3, currentIndex());
        assertEquals("Live Radio 2", text(R.id.track_title));
        click(R.id.next);
        assertEquals(0, currentIndex());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, s.audioService.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);

        // shuffle: the service's list plays a shuffled round, every track once
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());
        Set<Integer> played = new HashSet<Integer>();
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
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        PageTestSupport.idle();
        assertEquals(6000, s.audioService.getCurrentPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackMovesOnThenStopsAfterTheLast() throws Exception {
        tapRow(0);
        advance(10100);
        assertEquals(1, currentIndex());
        assertEquals("Evening Theme 2", text(R.id.track_title));
        assertTrue(((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.isActivated());

        tapRow(3); // the last track, repeat off
        advance(10100);
        assertEquals(AudioService.PlayerState.Stopped, s.audioService.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theTimeBlinksWhilePausedAndIsSteadyWhilePlaying() throws Exception {
        tapRow(0);
        for (int i = 0; i < 3; i++) {
            advance(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
        }

        click(R.id.pause);
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            advance(500);
            seen.add(visibility(R.id.time_current));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        click(R.id.play);
        for (int i = 0; i < 3; i++) {
            advance(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
        }
    }
}
