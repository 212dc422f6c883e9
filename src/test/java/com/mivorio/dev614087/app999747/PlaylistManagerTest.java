/*
 * Drives each page's PlaylistManager the way its page does. A static current playlist is set by
 * reflection, and a start intent (EXPAND, LOAD or CANCEL) goes to the IntentService through a
 * Robolectric ServiceController. The test then waits on PageTestSupport for the local broadcast
 * the manager answers with. Expanding fills the set list with the page's tracks, with the feed's
 * episodes in place of the feed, and saves it to a file named after the page. Loading reads that
 * file back into the current playlist, subject to a maximum age. The last tests use Playlist
 * alone: stepping by repeat and shuffle mode, and telling from resource arrays whether a list
 * holds a feed.
 */
package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The six PlaylistManagers driven as their pages drive them (intents in, local broadcasts out), and Playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = PageTestSupport.P;
    /**
     * Every manager extra shares this prefix, so a key reads as EXTRA + "FILENAME", EXTRA +
     * "STATUS" and so on.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final PageTestSupport support = new PageTestSupport();
    private final Application app = support.app;
    /**
     * Holds the stalled feed handler of the cancel test; only that test sets it.
     */
    private CountDownLatch releaseFeed;

    @After
    public void tearDown() {
        // Releasing it lets the server thread stuck in that handler finish now rather than after
        // its 20-second wait.
        if (releaseFeed != null)
            releaseFeed.countDown();
        support.tearDown();
    }

    /**
     * create() then startCommand(0, 1) runs onStartCommand with the intent given to buildService,
     * which queues it for the IntentService's worker. Results arrive only as broadcasts, so
     * callers await them instead of checking state on return. The controller is returned so a
     * later command can reach the same instance.
     */
    private ServiceController<? extends IntentService> start(Class<? extends IntentService> manager, Intent intent) {
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** Waits (bounded) for the page's manager to send this broadcast from its worker thread. */
    private Intent awaitBroadcast(String page, String name) throws Exception {
        return support.awaitBroadcast(P + "Audio" + page + ".PlaylistManager.broadcast." + name);
    }

    /**
     * The managers expose their playlist through static methods, so these are called by reflection
     * with a null receiver; that lets one loop run over six unrelated classes.
     */
    private static void setCurrentPlaylist(Class<?> manager, Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private static Playlist getCurrentPlaylist(Class<?> manager) throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /**
     * Resolves the page's four arrays by name, e.g. Audio556990_track_files for page 556990;
     * getIdentifier gives 0 for an array that doesn't exist. With SAVE_AFTER_EXPANDING set, the
     * first test expects PLAYLIST_SAVED after PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(Class<? extends IntentService> manager, String page, String filename) {
        Intent intent = new Intent(P + "Audio" + page + ".PlaylistManager.action.EXPAND", null, app, manager);
        String arrays = "Audio" + page + "_track_";
        for (String[] extra : new String[][]{{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
            intent.putExtra(EXTRA + extra[0] + "_RES_ID", app.getResources().getIdentifier(arrays + extra[1], "array", app.getPackageName()));
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge is in milliseconds; the missing-file test shows that 0 accepts a file of any age.
     */
    private Intent loadIntent(Class<? extends IntentService> manager, String page, String filename, long maxAge) {
        Intent intent = new Intent(P + "Audio" + page + ".PlaylistManager.action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The list a page hands its manager before EXPAND: no tracks yet, only its folder, modes and owner. */
    private Playlist placeholder(String folder) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = folder;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityClassName = "Audio";
        return builder.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        // The feeds must be served before any EXPAND, since expanding fetches each page's feed
        // over HTTP on localhost.
        support.serveFeeds();
        Object[][] managers = {
                {Audio556990_PlaylistManager.class, "556990", "Audio556990/playlist_0"},
                {Audio556991_PlaylistManager.class, "556991", "Audio556991/playlist_1"},
                {Audio556992_PlaylistManager.class, "556992", "Audio556992/playlist_2"},
                {Audio556993_PlaylistManager.class, "556993", "Audio556993/playlist_3"},
                {Audio556994_PlaylistManager.class, "556994", "Audio556994/playlist_4"},
                {Audio556996_PlaylistManager.class, "556996", "Audio556996/playlist_6"}};
        // Each row holds the manager class, the page number and the asset folder of its tracks;
        // the file name follows from the page, e.g. Audio556990_playlist.json.
        for (Object[] m : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) m[0];
            String page = (String) m[1];
            String filename = "Audio" + page + "_playlist.json";

            Playlist before = placeholder((String) m[2]);
            // EXPAND works on the list already set, so the placeholder goes in first; its id is
            // what the broadcasts must echo back.
            setCurrentPlaylist(manager, before);
            start(manager, expandIntent(manager, page, filename));
            // Awaited in this order: expanding is reported before saving.
            assertEquals(before.id, awaitBroadcast(page, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(filename, awaitBroadcast(page, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

            // Expansion keeps the placeholder's identity, folder and modes and only fills in the
            // tracks.
            Playlist expanded = getCurrentPlaylist(manager);
            assertTrue(page, expanded.matches(before));
            assertEquals(m[2], expanded.folder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals("Audio", expanded.activityClassName);
            // 2 assets, the remote file, the stream, and the feed's 2 episodes in place of the feed
            assertEquals(6, expanded.size());
            AudioItem asset = expanded.getItem(0);
            assertTrue(asset.isAsset());
            assertEquals("track_1.mp3", asset.uri);
            // openFd throws if the asset is absent, so this proves the track resolves under the
            // kept folder.
            assertNotNull(app.getAssets().openFd(expanded.folder + "/" + asset.uri));
            assertTrue(expanded.getItem(2).isDownloadable());
            assertTrue(expanded.getItem(3).kind.isLiveStream());
            AudioItem episode = expanded.getItem(4);
            // Episode URIs come from the feed the support server returns, hence localhost and its
            // port.
            assertEquals("http://localhost:" + PageTestSupport.PORT + "/Audio" + page + "/episode_1.mp3", episode.uri);
            assertEquals("Episode 1", episode.title);
            assertEquals("First", episode.description);
            assertTrue(episode.isDownloadable() && episode.hasShareableUri());
            assertEquals("Episode 2", expanded.getItem(5).title);

            // Clearing the current list makes the LOAD below the only source of the playlist
            // checked after it.
            setCurrentPlaylist(manager, null);
            // A maximum age of one day: 24 × 60 × 60 × 1000 = 86400000 ms, while the file was
            // written moments ago.
            start(manager, loadIntent(manager, page, filename, 86400000L));
            assertEquals(before.id, awaitBroadcast(page, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = getCurrentPlaylist(manager);
            assertEquals(expanded.title, loaded.title);
            assertEquals(expanded.folder, loaded.folder);
            assertEquals(expanded.repeatMode, loaded.repeatMode);
            assertEquals(expanded.shuffleMode, loaded.shuffleMode);
            assertEquals(expanded.activityClassName, loaded.activityClassName);
            assertEquals(expanded.getCurrentIndex(), loaded.getCurrentIndex());
            // Same tracks in the same order, so the loop below can compare items by index.
            assertTrue(loaded.matches(expanded) && loaded.hasSameOrder(expanded));
            for (int i = 0; i < expanded.size(); ++i) {
                assertEquals(expanded.getItem(i).kind, loaded.getItem(i).kind);
                assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
                assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
            }
            // readStatus is static and takes the app as a ContextWrapper; after this load it must
            // report FRESH.
            assertEquals(PlaylistStatus.FRESH, manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app));
        }
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // Each case below feeds one bad input and reads the cause from the STATUS extra of
        // PLAYLIST_NOT_LOADED or ERROR.
        Class<Audio556996_PlaylistManager> manager = Audio556996_PlaylistManager.class;
        start(manager, loadIntent(manager, "556996", "none.json", 86400000L));
        assertEquals("NOT_FOUND", awaitBroadcast("556996", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A one-track list saved straight through PlaylistLoader, without any manager, gives a
        // file whose age the test can set.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        new Playlist.PlaylistLoader(builder.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build())
                .save(app, "old.json");
        // Backdating it two days (172800000 ms) puts it past the one-day maximum.
        assertTrue(new File(app.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        start(manager, loadIntent(manager, "556996", "old.json", 86400000L));
        assertEquals("STALE", awaitBroadcast("556996", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // a max age of 0 (the service's load intent) takes a file of any age
        start(manager, Audio556996_PlaylistManager.createLoadIntent(app, "old.json"));
        awaitBroadcast("556996", "PLAYLIST_LOADED");

        // An empty file name is answered with an ERROR broadcast, not with PLAYLIST_NOT_LOADED.
        start(Audio556990_PlaylistManager.class, loadIntent(Audio556990_PlaylistManager.class, "556990", "", 0L));
        assertEquals("ERROR_LOADING", awaitBroadcast("556990", "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandEndsInErrorWhenTheFeedIsUnreachableOrCancelled() throws Exception {
        // nothing listens on the port: the feed can't be fetched
        Audio556993_PlaylistManager.setCurrentPlaylist(placeholder("Audio556993/playlist_3"));
        start(Audio556993_PlaylistManager.class, expandIntent(Audio556993_PlaylistManager.class, "556993", "Audio556993_playlist.json"));
        assertEquals("ERROR_EXPANDING", awaitBroadcast("556993", "ERROR").getStringExtra(EXTRA + "STATUS"));
        // A failed expansion leaves no saved file behind.
        assertFalse(new File(app.getFilesDir(), "Audio556993_playlist.json").exists());

        // CANCEL while the feed is being read
        CountDownLatch feedRequested = new CountDownLatch(1);
        // feedRequested tells the test that the worker has reached the feed read; releaseFeed
        // keeps that read hanging until teardown or 20 seconds pass.
        releaseFeed = new CountDownLatch(1);
        support.serveFeeds();
        // Set after serveFeeds for this one feed path; the handler never writes a response and
        // closes the exchange only once released.
        support.serve("/Audio556992/podcast.rss", exchange -> {
            feedRequested.countDown();
            try {
                releaseFeed.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        Audio556992_PlaylistManager.setCurrentPlaylist(placeholder("Audio556992/playlist_2"));
        ServiceController<? extends IntentService> controller = start(Audio556992_PlaylistManager.class,
                expandIntent(Audio556992_PlaylistManager.class, "556992", "Audio556992_playlist.json"));
        // Waiting here makes sure CANCEL arrives during the feed read and not before it starts.
        assertTrue(feedRequested.await(20, TimeUnit.SECONDS));
        // Sent as start id 2 to the same service instance while its worker is still blocked on the
        // feed.
        controller.withIntent(new Intent(P + "Audio556992.PlaylistManager.action.CANCEL")).startCommand(0, 2);
        assertEquals("CANCELLED_EXPANDING", awaitBroadcast("556992", "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Asset-only list of count tracks, t0.mp3 upward, with the file names reused as titles and
     * descriptions.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; ++i) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Three tracks: with OFF, previous at index 0 and an automatic next at index 2 both fail
        // and leave the index where it was.
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceType.AUTOMATIC) && off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(Playlist.AdvanceType.AUTOMATIC)); // end of list
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        // ONE_TRACK repeats only on an automatic advance; a manual one moves on as usual.
        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(Playlist.AdvanceType.AUTOMATIC)); // the ended track again
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceType.MANUAL)); // the user skips it
        assertEquals(1, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes back to 0.
        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = tracks(8, Playlist.RepeatMode.OFF);
        // Shuffling from index 5 makes track 5 the start of the shuffled order, so the seven next
        // calls must visit the other seven tracks once each.
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        boolean[] played = new boolean[8];
        played[5] = true;
        for (int i = 1; i < 8; ++i) {
            assertTrue(list.next(Playlist.AdvanceType.MANUAL));
            assertFalse(played[list.getCurrentIndex()]);
            played[list.getCurrentIndex()] = true;
        }
        int last = list.getCurrentIndex();
        // After the eighth track the order is used up. With repeat on, next wraps to the shuffle's
        // start, 5, and previous goes back to its last track.
        assertFalse(list.next(Playlist.AdvanceType.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(5, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(last, list.getCurrentIndex());

        // back to list order: the next track is the following one in the list
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(3);
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void pageListsWithAFeedAreExpandable() {
        // The track types array comes first and the files array second; page 556994's types
        // include a feed.
        assertTrue(Playlist.isExpandable(app, R.array.Audio556994_track_types, R.array.Audio556994_track_files));
        // the titles name no track type: no feed among them
        assertFalse(Playlist.isExpandable(app, R.array.Audio556994_track_titles, R.array.Audio556994_track_files));
    }
}
