/*
 * Drives Audio556990 through Robolectric from the launcher, with feeds served, services bound and
 * every track given a 10000 ms length before any test opens the page. Each test opens the page,
 * waits for the playlist manager's broadcast that the list is ready, and then works the page as a
 * user would: row taps, buttons, indicators and context-menu entries. Results are read back from
 * the page's views, its track-info fields, the bound AudioService and the latest dialog. The first
 * test opens the page twice, so its second open depends on what the first run saved.
 */
package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static com.mivorio.dev614087.app999747.PageTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio556990 opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio556990Test {
    /**
     * Prefix of the playlist manager's broadcast actions; a status name such as PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED is appended to it when waiting.
     */
    private static final String PM = P + "Audio556990.PlaylistManager.broadcast.";
    private PageTestSupport support;
    private Audio556990 page;

    @Before
    public void setUp() throws Exception {
        support = new PageTestSupport();
        support.serveFeeds();
        support.bindServices();
        PageTestSupport.registerDurations(10000);
    }

    @After
    public void tearDown() {
        support.tearDown();
    }

    /**
     * Waits for the given list status before idling, so rows exist before a test reads or taps
     * them; the status depends on whether a list was saved earlier in the same test.
     */
    private void open(String listReady) throws Exception {
        page = support.openFromLauncher(Audio556990.class);
        support.awaitBroadcast(PM + listReady);
        idle();
    }

    private RecyclerView list() {
        return page.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return PageTestSupport.row(page, position);
    }

    private String title() {
        return ((TextView) page.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * The first open finds nothing saved, so the list must be expanded and saved; the second open
     * must load that save with the shuffle and repeat modes set before the close.
     */
    @Test
    public void itsManagerLoadsExpandsAndSavesTheListThatPlaysWithItsModes() throws Exception {
        open("PLAYLIST_NOT_LOADED");                  // nothing saved yet: the page expands its list
        support.awaitBroadcast(PM + "PLAYLIST_EXPANDED");
        support.awaitBroadcast(PM + "PLAYLIST_SAVED");
        idle();
        // Six rows after expansion; the reopened page below must show the same six from the saved
        // list.
        assertEquals(6, list().getAdapter().getItemCount());

        support.click(row(0));
        assertEquals("Morning Theme 0", title());
        support.click(page.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, support.audioService.getState());
        // Next while paused moves to the second row's track and leaves the service Playing, not
        // Paused.
        support.click(page.findViewById(R.id.next));
        assertEquals("Evening Theme 0", title());
        assertEquals(AudioService.PlayerState.Playing, support.audioService.getState());
        // One click each: shuffle turns on and repeat goes from off to ONE_TRACK, the modes
        // asserted after reopening.
        support.click(page.findViewById(R.id.indicator_shuffle));
        support.click(page.findViewById(R.id.indicator_repeat));
        support.close(page);

        open("PLAYLIST_LOADED");                      // the saved list, with the modes the user chose
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getRepeatMode());
    }

    private String infoText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The info read is held up while the page is recreated, so the recreated page must show the
     * bundled track's title and artist once reading is allowed again.
     */
    @Test
    public void rotatingWhileABundledTracksInfoLoadsShowsItBeforeTheListIsBack() throws Exception {
        open("PLAYLIST_EXPANDED");
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tags are still being read
        PageTestSupport.chooseFromContextMenu(row(0), page.getString(R.string.audio_context_menu_track_info));
        page = support.recreate(page);                       // its list loads again
        // From here on, tasks run again, so the recreated page can finish the info read it needs.
        ShadowPausedAsyncTask.overrideExecutor(null);
        page.showDialog(3); // Robolectric keeps no managed dialog across a recreate: the system brings the wait back
        // Polls until the page sets its flag that the info dialog is up, since the read finishes
        // off the main thread.
        support.waitFor(() -> page.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Theme 0|Mivorio Players", infoText(info, R.id.title_text) + "|" + infoText(info, R.id.artist_text));
    }

    @Test
    public void trackInfoAndTheContextMenuEntries() throws Exception {
        open("PLAYLIST_EXPANDED");
        PageTestSupport.chooseFromContextMenu(row(0), page.getString(R.string.audio_context_menu_track_info));
        support.waitFor(() -> page.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Theme 0", infoText(info, R.id.title_text));
        // Artist, album and year come from the bundled file's tags, joined with | so a single
        // assertion checks all three.
        assertEquals("Mivorio Players|Playlist 0|2018", infoText(info, R.id.artist_text) + "|" + infoText(info, R.id.album_text) + "|" + infoText(info, R.id.year_text));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal settle before the next context menu opens.
        idle();

        // the live stream's status page is missing: its description alone (Robolectric prepares a managed dialog
        // only when it creates it, so the fields the page fills the dialog from)
        PageTestSupport.chooseFromContextMenu(row(3), page.getString(R.string.audio_context_menu_track_info));
        support.waitFor(() -> page.showingTrackInfo);
        // The same dialog object is shown again for the stream, not a new one.
        assertTrue(info.isShowing());
        // The empty text after the last | means no artist was found for the stream; only its title
        // and description are filled.
        assertEquals("Live Radio 0|A live stream|", page.trackInfoTitle + "|" + page.trackInfoDescription + "|" + page.trackInfoArtist);
        // The page records the stream's status-page URL that failed to load.
        assertEquals("http://localhost:28655/Audio556990/live", page.lastBadStatusPageUrl);

        PageTestSupport.chooseFromContextMenu(row(2), page.getString(R.string.audio_context_menu_share));
        // A remote track's share text adds its URL after the title.
        assertEquals("Listening to Remote Track 0 http://localhost:28655/Audio556990/remote_1.mp3",
                shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        PageTestSupport.chooseFromContextMenu(row(1), page.getString(R.string.cache_menu_play));
        // Play from the cache menu goes through a started service, which must be run before the
        // title changes to the second row's track.
        support.runStartedServices();
        idle();
        assertEquals("Evening Theme 0", title());

        // Registers the media provider, mounts external storage and grants the write permission
        // the ringtone entry needs, before that entry is chosen.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageTestSupport.chooseFromContextMenu(row(0), page.getString(R.string.audio_context_menu_ringtone));
        // Setting the ringtone finishes asynchronously, so the test waits for the service's
        // RINGTONE_SET broadcast before reading the default ringtone.
        support.awaitBroadcast(P + "SetRingtoneService.RINGTONE_SET");
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE) != null);
    }
}
