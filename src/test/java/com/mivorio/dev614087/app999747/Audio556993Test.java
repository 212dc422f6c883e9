package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio556993, the page written in the page phase, opened from the launcher (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class Audio556993Test {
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
        AudioCacheService.putCacheMap("Audio556993_cache.dat", null);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu (group ids), and the entry of the group chosen if group >= 0. */
    private List<Integer> contextMenu(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            groups.add(item.getGroupId());
            if (item.getGroupId() == group)
                page.onContextItemSelected(item);
        }
        PageTestSupport.idle();
        return groups;
    }

    private void click(int id) throws Exception {
        page.findViewById(id).performClick();
        support.runStartedServices();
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
        assertTrue(new File(support.app.getFilesDir(), "Audio556993_playlist.json").exists());
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // 2 bundled tracks, the remote file, the stream, the feed's 2 episodes
        assertEquals(6, list.getAdapter().getItemCount());

        support.close(page);
        support.awaitBroadcast(PM + "PLAYLIST_SAVED");
        page = support.openFromLauncher(Audio556993.class);
        support.awaitBroadcast(PM + "PLAYLIST_LOADED");
        PageTestSupport.idle();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 2", ((PlaylistAdapter) list.getAdapter()).getItem(5).title);
    }

    @Test
    public void playsPausesSkipsShufflesRepeatsAndShowsTrackInfo() throws Exception {
        page = support.openFromLauncher(Audio556993.class);
        support.awaitBroadcast(PM + "PLAYLIST_EXPANDED");
        row(0).performClick();
        support.runStartedServices();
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
        List<Integer> groups = contextMenu(1, 16);
        assertTrue(groups.toString(), groups.containsAll(java.util.Arrays.asList(6, 2, 3, 4, 16, 17, 18)));
        support.runStartedServices();
        assertTrue(support.audioService.isPaused());
        // the remote file offers download and play / download (groups 11, 12), the stream does not
        assertTrue(contextMenu(2, -1).containsAll(java.util.Arrays.asList(11, 12, 14)));
        assertTrue(!contextMenu(3, -1).contains(12));

        contextMenu(0, 6);
        long end = System.currentTimeMillis() + 20000;
        while (!(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null)
                && System.currentTimeMillis() < end) {
            PageTestSupport.idle();
            Thread.sleep(10);
        }
        TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        TextView description = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
        assertEquals("Mivorio Players", artist.getText().toString());
        assertEquals("A short bundled track", description.getText().toString());
    }
}
