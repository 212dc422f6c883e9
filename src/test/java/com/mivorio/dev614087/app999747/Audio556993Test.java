/*
 * Drives Audio556993 under Robolectric with feeds served, services bound and 10000 ms track
 * lengths registered. The first test follows the playlist manager's broadcasts from an empty
 * start: not loaded, expanded, saved to a JSON file in the app's files folder, and loaded on a
 * second open. The second test plays, pauses, skips and sets the modes, then checks which
 * context-menu entries each kind of row offers and the bundled track's info dialog. The
 * contextMenu helper returns a row's entry titles and can choose one by string id.
 */
package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Audio556993 opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio556993Test {
    /**
     * Prefix of the playlist manager's broadcast actions; each wait appends a status name.
     */
    private static final String PM = P + "Audio556993.PlaylistManager.broadcast.";

    private final PageTestSupport support = new PageTestSupport();
    private Audio556993 page;

    @Before
    public void setUp() throws Exception {
        support.serveFeeds();
        support.bindServices();
        PageTestSupport.registerDurations(10000);
    }

    @After
    public void tearDown() {
        support.tearDown();
    }

    /** The row's context-menu entries, the one with this title chosen (none if null). */
    private List<String> contextMenu(int position, Integer title) {
        return PageTestSupport.chooseFromContextMenu(PageTestSupport.row(page, position), (title == null) ? null : page.getString(title));
    }

    /**
     * Turns string ids into this page's texts, so they can be compared with the menu titles.
     */
    private List<String> strings(int... ids) {
        List<String> strings = new ArrayList<String>();
        for (int id : ids)
            strings.add(page.getString(id));
        return strings;
    }

    private void click(int id) throws Exception {
        support.click(page.findViewById(id));
    }

    private String title() {
        return ((TextView) page.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void itsManagerExpandsSavesAndLoadsTheList() throws Exception {
        page = support.openFromLauncher(Audio556993.class);
        support.awaitBroadcast(PM + "PLAYLIST_NOT_LOADED");
        support.awaitBroadcast(PM + "PLAYLIST_EXPANDED");
        support.awaitBroadcast(PM + "PLAYLIST_SAVED");
        // The saved list is a JSON file in the app's files folder, named after the page.
        assertTrue(new File(support.app.getFilesDir(), "Audio556993_playlist.json").exists());
        RecyclerView list = page.findViewById(R.id.recycler);
        // 2 bundled tracks, the remote file, the stream, the feed's 2 episodes
        assertEquals(6, list.getAdapter().getItemCount());

        // Closing saves the list again, so the second open loads it and reports PLAYLIST_LOADED.
        support.close(page);
        support.awaitBroadcast(PM + "PLAYLIST_SAVED");
        page = support.openFromLauncher(Audio556993.class);
        support.awaitBroadcast(PM + "PLAYLIST_LOADED");
        PageTestSupport.idle();
        list = page.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 2", ((PlaylistAdapter) list.getAdapter()).getItem(5).title);
    }

    @Test
    public void playsPausesSkipsShufflesRepeatsAndShowsTrackInfo() throws Exception {
        page = support.openFromLauncher(Audio556993.class);
        support.awaitBroadcast(PM + "PLAYLIST_EXPANDED");
        support.click(PageTestSupport.row(page, 0));
        assertTrue(support.audioService.isPlaying());
        assertEquals("Morning Theme 3", title());

        click(R.id.pause);
        assertTrue(support.audioService.isPaused());
        click(R.id.play);
        assertTrue(support.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Evening Theme 3", support.audioService.getCurrentItem().title);
        assertEquals("Evening Theme 3", title());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getRepeatMode());

        // the playing track's menu: track info, the sounds, share, and pause / stop / restart (groups 16-18)
        List<String> entries = contextMenu(1, R.string.cache_menu_pause);
        assertTrue(entries.toString(), entries.containsAll(strings(R.string.audio_context_menu_track_info, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share, R.string.cache_menu_pause, R.string.cache_menu_stop,
                R.string.cache_menu_restart)));
        // The pause entry goes through a started service, which must run before the service
        // reports Paused.
        support.runStartedServices();
        assertTrue(support.audioService.isPaused());
        // the remote file offers download and play / download (groups 11, 12), the stream does not
        assertTrue(contextMenu(2, null).containsAll(strings(R.string.cache_menu_download_and_play, R.string.cache_menu_download, R.string.cache_menu_play)));
        // The stream's menu has no download entry.
        assertTrue(!contextMenu(3, null).contains(page.getString(R.string.cache_menu_download)));

        contextMenu(0, R.string.audio_context_menu_track_info);
        // Track info loads in the background, so the test polls until the dialog is up and holds
        // its artist view.
        support.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        TextView description = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
        assertEquals("Mivorio Players", artist.getText().toString());
        assertEquals("A short bundled track", description.getText().toString());
    }
}
