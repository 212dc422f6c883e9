package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Audio556996 opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio556996Test {
    /**
     * Action names of this page's playlist manager broadcasts; append the event, as in PM +
     * "PLAYLIST_SAVED".
     */
    private static final String PM = P + "Audio556996.PlaylistManager.broadcast.";
    private final PageTestSupport s = new PageTestSupport();
    private Audio556996 page;

    @After
    public void tearDown() {
        s.tearDown();
    }

    private void open() throws Exception {
        // Feeds and services are set up before the page opens, because opening it starts the
        // playlist load that the tests then await.
        PageTestSupport.registerDurations(10000);
        s.serveFeeds();
        s.bindServices();
        page = s.openFromLauncher(Audio556996.class);
    }

    private View row(int position) {
        return PageTestSupport.row(page, position);
    }

    /** Chooses the row's context-menu entry with this title, runs what it started; returns the entries' titles. */
    private List<String> contextMenu(int position, String choice) throws Exception {
        List<String> titles = PageTestSupport.chooseFromContextMenu(row(position), choice);
        s.runStartedServices();
        return titles;
    }

    /** Waits for the track-info dialog that the page's track-info listeners show once the info task is done. */
    private Dialog awaitTrackInfo() throws Exception {
        // ShadowDialog hands back only the latest dialog, so it is read once the flag is on, not
        // before.
        s.waitFor(() -> page.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listPlaybackModesAndItsManagersLoadExpandAndSave() throws Exception {
        open();
        s.awaitBroadcast(PM + "PLAYLIST_NOT_LOADED"); // nothing saved yet: expanded from the feed, then saved
        s.awaitBroadcast(PM + "PLAYLIST_EXPANDED");
        s.awaitBroadcast(PM + "PLAYLIST_SAVED");
        RecyclerView list = page.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount()); // 4 entries + the feed's 2 episodes
        assertEquals("Episode 1", ((TextView) row(4).findViewById(R.id.list_item_title)).getText().toString());

        s.click(row(0));
        assertEquals(AudioService.PlayerState.Playing, s.audioService.getState());
        assertEquals("Morning Theme 6", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
        s.click(page.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, s.audioService.getState());
        // Next from a paused track moves to index 1 and starts playing it.
        s.click(page.findViewById(R.id.next));
        assertEquals(1, s.audioService.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, s.audioService.getState());

        // A single click on each indicator gives ONE_TRACK and SHUFFLE.
        s.click(page.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
        s.click(page.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());

        // back on the page: the saved list is loaded, not expanded again, with the modes chosen before
        s.close(page);
        // Closing starts services, the save among them, which must run first; clearing then leaves
        // only the reopened page's broadcasts, which the assertNull below relies on.
        s.runStartedServices();
        s.broadcasts.clear();
        page = s.openFromLauncher(Audio556996.class);
        s.awaitBroadcast(PM + "PLAYLIST_LOADED");
        assertNull(s.last(PM + "PLAYLIST_EXPANDED"));
        assertEquals(6, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoAndTheContextMenuEntries() throws Exception {
        // A saved playlist for this page makes open() load it instead of expanding the feed.
        s.savePlaylist("Audio556996", "Audio556996/playlist_6");
        open();
        s.awaitBroadcast(PM + "PLAYLIST_LOADED");
        String info = page.getString(R.string.audio_context_menu_track_info);

        // a bundled track: its tags (Audio556996TrackTagsListener)
        contextMenu(0, info);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Morning Theme 6", text(dialog, R.id.title_text));
        assertEquals("Mivorio Players", text(dialog, R.id.artist_text));
        assertEquals("Playlist 6", text(dialog, R.id.album_text));
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismiss handling run so the flag is off before the next track-info wait.
        PageTestSupport.idle();
        assertTrue(!page.showingTrackInfo);
        page.removeDialog(Audio556996.DIALOG_TRACK_INFO); // Robolectric's showDialog prepares a dialog only when it creates it (a device prepares it each time)

        // a live stream without a status page (Audio556996StreamInfoListener): remembered as bad, the description shown alone
        contextMenu(3, info);
        dialog = awaitTrackInfo();
        assertEquals(s.audioService.getPlaylist().getItem(3).uri, page.lastBadStatusPageUrl);
        assertEquals(s.audioService.getPlaylist().getItem(3).description, text(dialog, R.id.description_text));

        // a remote track: the page's entries and the cache's, then play and pause it from the menu
        List<String> entries = contextMenu(2, page.getString(R.string.cache_menu_play));
        for (int id : new int[]{R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share, R.string.cache_menu_download_and_play, R.string.cache_menu_download})
            assertTrue(entries.toString(), entries.contains(page.getString(id)));
        // The cache's play entry starts playback at that row's index.
        assertEquals(2, s.audioService.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, s.audioService.getState());
        // While the track plays, the menu offers pause and stop.
        entries = contextMenu(2, page.getString(R.string.cache_menu_pause));
        assertTrue(entries.contains(page.getString(R.string.cache_menu_stop)));
        assertEquals(AudioService.PlayerState.Paused, s.audioService.getState());
    }
}
