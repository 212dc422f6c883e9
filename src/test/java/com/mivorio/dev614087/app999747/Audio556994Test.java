package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Audio556994 opened from the launcher: track info (issue 6), the cache menu groups 11-19 (issue 5), an unplayable track (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class Audio556994Test {
    private static final String HOST = "http://localhost:" + PageTestSupport.PORT;
    private static final String REMOTE = HOST + "/Audio556994/remote_1.mp3";
    private static final int REMOTE_ROW = 2, STREAM_ROW = 3;
    private static final int TRACK_INFO = 6, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;

    private final PageTestSupport support = new PageTestSupport();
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
        release.countDown();
        if (downloader != null)
            downloader.destroy();
        support.tearDown();
        AudioCacheService.putCacheMap("Audio556994_cache.dat", null); // a static map: the next test is a new process
    }

    private void open() throws Exception {
        page = support.openFromLauncher(Audio556994.class);
        support.awaitBroadcast(P + "Audio556994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        support.runStartedServices();
    }

    /** Serves the bundled track's bytes (its ID3 tag included) as audio/mpeg, the second half once released if hold. */
    private void serveTrack(final String path, final String asset, final boolean hold) throws IOException {
        final byte[] body;
        try (InputStream in = support.app.getAssets().open(asset)) {
            body = in.readAllBytes();
        }
        support.serve(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (hold)
                    release.await(20, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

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

    /** The context menu a long press on the row builds (the adapter's listener, then the page's onCreateItemContextMenu). */
    private ContextMenu menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The row of this track, scrolled into view. */
    private View row(int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Set<Integer> groups(ContextMenu menu) {
        Set<Integer> groups = new HashSet<Integer>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Chooses the row's context-menu entry of this group, as the user does. */
    private void choose(int position, int group) throws Exception {
        ContextMenu menu = menu(position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        assertNotNull("no group " + group + " in " + groups(menu), chosen);
        page.onContextItemSelected(chosen);
        PageTestSupport.idle();
    }

    /** Idles and runs the started services until the condition holds (at most 20 s). */
    private void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            support.runStartedServices();
            PageTestSupport.idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The track-info dialog (id 2) once shown: the text of one of its views, "" if hidden. */
    private String shown(int viewId) {
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private void trackInfo(int position) throws Exception {
        choose(position, TRACK_INFO);
        until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        open();
        trackInfo(0);
        assertEquals("Morning Theme 4", shown(R.id.title_text));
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
        support.serve("/7.html", answer(200, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>", new AtomicInteger()));
        open();
        trackInfo(STREAM_ROW);
        assertEquals("Live Radio 4\n\nArtist - Song", shown(R.id.title_text));
        String status = shown(R.id.shoutcast_text);
        assertTrue(status, status.contains("12") && status.contains("40") && status.contains("100") && status.contains("128"));
        assertEquals("A live stream", shown(R.id.description_text));
    }

    @Test
    public void aStreamWithoutAUsableStatusPageShowsItsDescriptionAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        support.serve("/7.html", answer(200, "<html><body>Server is down</body></html>", asked));
        open();
        for (int i = 0; i < 2; i++) {
            trackInfo(STREAM_ROW);
            assertEquals("Live Radio 4", shown(R.id.title_text));
            assertEquals("", shown(R.id.shoutcast_text));
            assertEquals("A live stream", shown(R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(1, asked.get());
    }

    private CacheState state() {
        return support.cacheService.getItem(REMOTE).state;
    }

    @Test
    public void downloadFromTheMenuThenDeleteTheCachedFile() throws Exception {
        serveTrack("/Audio556994/remote_1.mp3", "Audio556994/playlist_4/track_2.mp3", true);
        open();
        assertFalse(groups(menu(STREAM_ROW)).contains(DOWNLOAD));
        choose(REMOTE_ROW, DOWNLOAD);
        assertEquals(CacheState.QUEUED, state());
        until(() -> state() == CacheState.DOWNLOADING);
        assertTrue(groups(menu(REMOTE_ROW)).contains(CANCEL));
        release.countDown();
        until(() -> state() == CacheState.DOWNLOADED);
        File file = new File(support.cacheService.getLocalPath(REMOTE));
        assertTrue(file.length() > 0);
        Set<Integer> offered = groups(menu(REMOTE_ROW));
        assertTrue(offered.contains(DELETE) && !offered.contains(DOWNLOAD) && !offered.contains(DOWNLOAD_AND_PLAY));

        choose(REMOTE_ROW, DELETE);
        until(() -> !support.cacheService.isCached(REMOTE));
        assertFalse(file.exists());
        assertTrue(groups(menu(REMOTE_ROW)).contains(DOWNLOAD));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        serveTrack("/Audio556994/remote_1.mp3", "Audio556994/playlist_4/track_2.mp3", false);
        open();
        choose(REMOTE_ROW, DOWNLOAD_AND_PLAY);
        until(() -> support.audioService.isPlaying());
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
        until(() -> state() == CacheState.DOWNLOADED);
        support.close(page);
        assertTrue(new File(support.cacheService.getLocalPath(REMOTE)).delete());

        // the cache service connects again: the page's cache sync finds the file gone
        page = support.openFromLauncher(Audio556994.class);
        until(() -> !support.cacheService.getItem(REMOTE).downloaded);
        assertTrue(groups(menu(REMOTE_ROW)).contains(DOWNLOAD));
    }

    @Test
    public void cancelADownloadWhileItRuns() throws Exception {
        serveTrack("/Audio556994/remote_1.mp3", "Audio556994/playlist_4/track_2.mp3", true);
        open();
        choose(REMOTE_ROW, DOWNLOAD);
        // the system hands the CANCEL to the running downloader: keep that one instance
        Intent download = shadowOf(support.app).getNextStartedService();
        downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        until(() -> state() == CacheState.DOWNLOADING);
        choose(REMOTE_ROW, CANCEL);
        downloader.withIntent(shadowOf(support.app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        until(() -> state() == CacheState.CANCELLED);
        assertFalse(support.cacheService.isCached(REMOTE));
        assertFalse(new File(support.cacheService.getLocalPath(REMOTE)).exists());
        assertTrue(groups(menu(REMOTE_ROW)).contains(DOWNLOAD));
    }

    @Test
    public void aDownloadServedAsHtmlEndsInError() throws Exception {
        support.serve("/Audio556994/remote_1.mp3", answer(200, "<html>Not a track</html>", new AtomicInteger()));
        open();
        choose(REMOTE_ROW, DOWNLOAD);
        until(() -> state() == CacheState.ERROR);
        assertFalse(support.cacheService.isCached(REMOTE));
        assertTrue(groups(menu(REMOTE_ROW)).contains(DOWNLOAD));
    }

    @Test
    public void anUnplayableTrackShowsTheErrorMessage() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("404"));
        open();
        row(REMOTE_ROW).performClick();
        Intent error = support.awaitBroadcast(P + "broadcast.ERROR");
        assertEquals("Unable to play Remote Track 4", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Unable to play Remote Track 4", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
    }
}
