/*
 * Robolectric tests that open Audio556994 from the launcher and drive it through its rows' context
 * menus, checking the track-info dialog, the cache entries offered for each row, and playback
 * errors. Tracks and status pages come from a local HTTP server through support.serve, and the
 * cache's progress is read from support.cacheService by polling with support.waitFor. The release
 * latch is shared by every held response in a test: serveTrack writes half a track, then waits on
 * it, so a download stays in DOWNLOADING until the test counts it down.
 */
package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev614087.app999747.CacheItem.CacheState;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio556994 opened from the launcher: track info, the cache menu groups 11-19, an unplayable track. */
@RunWith(RobolectricTestRunner.class)
public class Audio556994Test {
    /**
     * REMOTE is both the URL the remote row plays and the key that state() and the cache-service
     * calls look the item up by.
     */
    private static final String HOST = "http://localhost:" + PageTestSupport.PORT;
    private static final String REMOTE = HOST + "/Audio556994/remote_1.mp3";
    /**
     * Playlist positions in the expanded list: row 0 is a bundled track, row 2 the remote file at
     * REMOTE, row 3 the live stream.
     */
    private static final int REMOTE_ROW = 2, STREAM_ROW = 3;
    /**
     * String resource ids of menu entries; offers and choose match them against
     * page.getString(entry), so they must be the exact titles the menu shows.
     */
    private static final int TRACK_INFO = R.string.audio_context_menu_track_info, DOWNLOAD_AND_PLAY = R.string.cache_menu_download_and_play,
            DOWNLOAD = R.string.cache_menu_download, CANCEL = R.string.cache_menu_cancel_download, DELETE = R.string.cache_menu_delete_cached_file;

    private final PageTestSupport support = new PageTestSupport();
    /**
     * One-shot latch: once counted down, every held handler in this test writes its second half,
     * and later holds no longer wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<FileDownloader> downloader;
    private Audio556994 page;

    @Before
    public void setUp() throws Exception {
        support.serveFeeds();
        support.bindServices();
        PageTestSupport.registerDurations(10000);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets any response still held finish, instead of waiting out
        // its 20 seconds, before the services and server are torn down.
        release.countDown();
        // Only cancelADownloadWhileItRuns builds its own FileDownloader, so the field is null in
        // every other test.
        if (downloader != null)
            downloader.destroy();
        support.tearDown();
    }

    private void open() throws Exception {
        page = support.openFromLauncher(Audio556994.class);
        // Waiting for the expanded-playlist broadcast means the rows exist before a test picks one
        // by position.
        support.awaitBroadcast(P + "Audio556994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        support.runStartedServices();
    }

    /** Serves the bundled track's bytes (its ID3 tag included) as audio/mpeg, the second half once released if hold. */
    private void serveTrack(final String path, final String asset, final boolean hold) throws IOException {
        // The asset is read once; every request to the path then gets the same bytes.
        final byte[] body;
        try (InputStream in = support.app.getAssets().open(asset)) {
            body = in.readAllBytes();
        }
        support.serve(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client keeps reading across the pause.
            // For a 1001-byte body the first write sends 500 bytes and the second sends the
            // remaining 501, since it sends length minus length / 2.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (hold)
                    release.await(20, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, since the exception was caught here.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * The counter is incremented on every request, so a test can tell how many times a page was
     * fetched.
     */
    private static HttpHandler answer(int status, String body, AtomicInteger count) {
        return exchange -> {
            count.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** Whether the row's context menu offers this entry. */
    private boolean offers(int position, int entry) {
        // With no choice given, the menu is only listed; the check is on the titles it returns.
        return PageTestSupport.chooseFromContextMenu(PageTestSupport.row(page, position), null).contains(page.getString(entry));
    }

    /** Chooses the row's context-menu entry, as the user does. */
    private void choose(int position, int entry) {
        PageTestSupport.chooseFromContextMenu(PageTestSupport.row(page, position), page.getString(entry));
    }

    /** The track-info dialog (id 2) once shown: the text of one of its views, "" if hidden. */
    private String shown(int viewId) {
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        // A field that is not VISIBLE reads as "", so assertions can expect "" for a field the
        // dialog hid.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private void trackInfo(int position) throws Exception {
        choose(position, TRACK_INFO);
        // The dialog may be shown before it is filled in, so the wait also requires title_text to
        // be findable.
        support.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        open();
        trackInfo(0);
        assertEquals("Morning Theme 4", shown(R.id.title_text));
        // Joining the four fields with "|" makes a single failure message show all of them.
        assertEquals("Mivorio Players|Playlist 4|2018", shown(R.id.artist_text) + "|" + shown(R.id.album_text) + "|" + shown(R.id.year_text));
        assertEquals("A short bundled track", shown(R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        serveTrack("/Audio556994/remote_1.mp3", "Audio556994/playlist_4/track_2.mp3", false);
        open();
        trackInfo(REMOTE_ROW);
        assertEquals("Remote Track 4", shown(R.id.title_text));
        assertEquals("Mivorio Players|Playlist 4|2019", shown(R.id.artist_text) + "|" + shown(R.id.album_text) + "|" + shown(R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The assertions only check that some of the body's comma-separated numbers appear in the
        // status text and that its last field follows the stream title after a blank line.
        support.serve("/7.html", answer(200, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>", new AtomicInteger()));
        open();
        trackInfo(STREAM_ROW);
        assertEquals("Live Radio 4\n\nArtist - Song", shown(R.id.title_text));
        String status = shown(R.id.shoutcast_text);
        // Passing status as the message prints the whole status text if one of the numbers is
        // missing.
        assertTrue(status, status.contains("12") && status.contains("40") && status.contains("100") && status.contains("128"));
        assertEquals("A live stream", shown(R.id.description_text));
    }

    @Test
    public void aStreamWithoutAUsableStatusPageShowsItsDescriptionAndIsNotAskedAgain() throws Exception {
        // Counts requests for the status page.
        AtomicInteger asked = new AtomicInteger();
        support.serve("/7.html", answer(200, "<html><body>Server is down</body></html>", asked));
        open();
        // Opening the track info twice shows the page does not fetch a bad status page again:
        // asked must still be 1 afterwards.
        for (int i = 0; i < 2; i++) {
            trackInfo(STREAM_ROW);
            assertEquals("Live Radio 4", shown(R.id.title_text));
            assertEquals("", shown(R.id.shoutcast_text));
            assertEquals("A live stream", shown(R.id.description_text));
            // Dismissing the dialog makes the next trackInfo wait for a newly shown dialog instead
            // of finding this one still showing.
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(1, asked.get());
    }

    private CacheState state() {
        // Reads the cache item's state fresh on each call, so it works inside waitFor conditions.
        return support.cacheService.getItem(REMOTE).state;
    }

    @Test
    public void downloadFromTheMenuThenDeleteTheCachedFile() throws Exception {
        // hold is true, so the download stays in DOWNLOADING until release, long enough to see
        // CANCEL offered.
        serveTrack("/Audio556994/remote_1.mp3", "Audio556994/playlist_4/track_2.mp3", true);
        open();
        // The live-stream row never offers a download.
        assertFalse(offers(STREAM_ROW, DOWNLOAD));
        choose(REMOTE_ROW, DOWNLOAD);
        // QUEUED is set as soon as the entry is chosen, before any downloader has run.
        assertEquals(CacheState.QUEUED, state());
        support.waitFor(() -> state() == CacheState.DOWNLOADING);
        assertTrue(offers(REMOTE_ROW, CANCEL));
        // Releasing the latch lets the second half of the body be sent, so the download can
        // finish.
        release.countDown();
        support.waitFor(() -> state() == CacheState.DOWNLOADED);
        File file = new File(support.cacheService.getLocalPath(REMOTE));
        // A non-empty file shows that bytes were written, not just a state change.
        assertTrue(file.length() > 0);
        assertTrue(offers(REMOTE_ROW, DELETE) && !offers(REMOTE_ROW, DOWNLOAD) && !offers(REMOTE_ROW, DOWNLOAD_AND_PLAY));

        choose(REMOTE_ROW, DELETE);
        support.waitFor(() -> state() == CacheState.READY); // set by the delete's callback, the last to run
        assertFalse(support.cacheService.isCached(REMOTE));
        assertFalse(file.exists());
        assertTrue(offers(REMOTE_ROW, DOWNLOAD));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        serveTrack("/Audio556994/remote_1.mp3", "Audio556994/playlist_4/track_2.mp3", false);
        open();
        choose(REMOTE_ROW, DOWNLOAD_AND_PLAY);
        support.waitFor(() -> support.audioService.isPlaying());
        assertEquals(REMOTE, support.audioService.getCurrentItem().uri);
        assertTrue(support.cacheService.isCached(REMOTE));
        assertFalse(support.audioService.isStreaming());
        assertEquals("Remote Track 4", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void reopenedPageForgetsACachedCopyThatIsGone() throws Exception {
        serveTrack("/Audio556994/remote_1.mp3", "Audio556994/playlist_4/track_2.mp3", false);
        open();
        choose(REMOTE_ROW, DOWNLOAD);
        support.waitFor(() -> state() == CacheState.DOWNLOADED);
        support.close(page);
        // assertTrue checks that the delete succeeded, so the file really was on disk before the
        // page reopened.
        assertTrue(new File(support.cacheService.getLocalPath(REMOTE)).delete());

        // the cache service connects again: the page's cache sync finds the file gone
        page = support.openFromLauncher(Audio556994.class);
        // The check is the item's downloaded flag, which the page's sync clears once it finds the
        // file gone.
        support.waitFor(() -> !support.cacheService.getItem(REMOTE).downloaded);
        assertTrue(offers(REMOTE_ROW, DOWNLOAD));
    }

    @Test
    public void cancelADownloadWhileItRuns() throws Exception {
        serveTrack("/Audio556994/remote_1.mp3", "Audio556994/playlist_4/track_2.mp3", true);
        open();
        choose(REMOTE_ROW, DOWNLOAD);
        // the system hands the CANCEL to the running downloader: keep that one instance
        Intent download = shadowOf(support.app).getNextStartedService();
        // The downloader is built from the recorded start intent and kept in a field, so the
        // cancel can reach the same instance and tearDown can destroy it.
        downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        support.waitFor(() -> state() == CacheState.DOWNLOADING);
        choose(REMOTE_ROW, CANCEL);
        // The CANCEL recorded by choosing the entry goes to that same instance as a second start
        // (startId 2).
        downloader.withIntent(shadowOf(support.app).getNextStartedService()).startCommand(0, 2);
        // The latch is released only after the cancel has been delivered, so the downloader sees
        // it before the body completes.
        release.countDown();
        support.waitFor(() -> state() == CacheState.CANCELLED);
        assertFalse(support.cacheService.isCached(REMOTE));
        assertFalse(new File(support.cacheService.getLocalPath(REMOTE)).exists());
        assertTrue(offers(REMOTE_ROW, DOWNLOAD));
    }

    @Test
    public void aDownloadServedAsHtmlEndsInError() throws Exception {
        // The response is a 200 with a text/html body, so the request succeeds but the download
        // still ends in ERROR.
        support.serve("/Audio556994/remote_1.mp3", answer(200, "<html>Not a track</html>", new AtomicInteger()));
        open();
        choose(REMOTE_ROW, DOWNLOAD);
        support.waitFor(() -> state() == CacheState.ERROR);
        assertFalse(support.cacheService.isCached(REMOTE));
        assertTrue(offers(REMOTE_ROW, DOWNLOAD));
    }

    @Test
    public void anUnplayableTrackShowsTheErrorMessage() throws Exception {
        // ShadowMediaPlayer throws this IOException when REMOTE is set as a data source, so
        // clicking the remote row makes playback fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("404"));
        open();
        PageTestSupport.row(page, REMOTE_ROW).performClick();
        Intent error = support.awaitBroadcast(P + "broadcast.ERROR");
        // The error broadcast's message and the page's title line both carry the track's title.
        assertEquals("Unable to play Remote Track 4", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Unable to play Remote Track 4", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
    }
}
