/*
 * Tests AudioCacheService by sending it the start intents and direct calls its pages use, against
 * a local HttpServer that serves a 100000-byte body. Work the service hands off (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) is only recorded as started services;
 * runStarted pulls each from the recorded queue and runs it, so tests control that order. Results
 * are observed through a LocalBroadcastManager receiver that collects intents into broadcasts,
 * which await polls while idling the main looper. Paths under /slow hold the second half of the
 * body until release, keeping a download in DOWNLOADING for the progress, cancel and cache-switch
 * tests.
 */
package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.mivorio.dev614087.app999747.CacheItem.CacheState;

/** The offline cache's jobs, from the intents and calls the pages make, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev614087.app999747.";
    /**
     * The buffer is filled in setUp with (byte) i, so a downloaded file can be compared byte for
     * byte: index 300, for example, holds (byte) 300, which is 44.
     */
    private static final byte[] TRACK = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents are added when the main looper runs the receiver, which await and awaitState trigger
     * by idling it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final CountDownLatch release = new CountDownLatch(1);
    private BroadcastReceiver receiver;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html are served as text/html even though the body is the track
            // bytes, so failedDownloadsEndInError can check that the downloader rejects them by
            // content type.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared even for held paths, so the client waits through the
            // pause instead of ending early.
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream out = exchange.getResponseBody();
            out.write(TRACK, 0, TRACK.length / 2);
            out.flush();
            // A held /slow response resumes when the latch is counted down or after 10 seconds; an
            // interrupt just ends the wait early and the rest is still sent.
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
            exchange.close();
        });
        // A null executor selects the server's default executor, which runs handlers on the
        // server's own thread, so a held /slow response delays any later request until it is
        // released.
        server.setExecutor(null);
        server.start();
        // The body is filled after the server starts, but before any test makes a request.
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Registers each cache and downloader broadcast action this class awaits. DEFAULT is added
        // because an intent only matches a filter if every category the intent carries is also in
        // the filter.
        for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED" }) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        for (String name : new String[] { "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" }) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created here; each test then sends its own intents through
        // controller.withIntent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: take this test's receivers off it
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The latch is released before the server stops, so a held handler can finish writing.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The page's DOWNLOAD intent (the fallback when the service is not bound). */
    private void downloadIntent(String url, PendingIntent autoplay) {
        // An explicit intent to AudioCacheService, delivered to the already created instance as
        // start 1.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        // AUTOPLAY is true exactly when a pending intent is given, so the flag and the intent
        // always agree.
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the IntentService that the cache service started last (the next one recorded of that class). */
    private <T extends android.app.Service> ServiceController<T> runStarted(Class<T> cls) {
        // getNextStartedService removes one recorded intent per call, so starts of other classes
        // are consumed while looking for cls. An empty queue fails the assertion.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("no " + cls.getSimpleName() + " started", started);
        } while (!cls.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildService(cls, started).create().startCommand(0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper so queued local broadcasts are
        // delivered. Any earlier broadcast with the action matches too, so tests clear broadcasts
        // when they need a new one.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : broadcasts) {
                if (i.getAction().equals(P + action)) {
                    return i;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    private void awaitState(String url, CacheState state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Same polling as await, but on the item's state; the final assertEquals reports the state
        // reached at the timeout.
        while (service.getItem(url).state != state && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(state, service.getItem(url).state);
    }

    /**
     * A plain download with no autoplay: it sends the intent, runs the downloader it started, and
     * returns the cached file path carried by DOWNLOADED.
     */
    private String download(String url) throws InterruptedException {
        downloadIntent(url, null);
        runStarted(FileDownloader.class);
        return await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadsTrackWithProgressNotification() throws Exception {
        // A path with a space under /slow: held mid-body, so progress can be observed.
        String url = url("/slow/track one.mp3");
        downloadIntent(url, null);
        assertEquals(CacheState.QUEUED, service.getItem(url).state);
        runStarted(FileDownloader.class);

        awaitState(url, CacheState.DOWNLOADING);
        await("FileDownloader.broadcast.PROGRESS");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While held, 50000 of the 100000 bytes have arrived, so the notification's max is the
        // declared length and its progress is above zero.
        Notification notification = shadowOf(nm).getNotification(R.id.audio_download_notification);
        assertEquals(TRACK.length, shadowOf(notification).getMax());
        assertTrue(shadowOf(notification).getProgress() > 0);

        release.countDown();
        Intent done = await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.isCached(url));
        File file = new File(service.getLocalPath(url));
        assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(file.getPath(), service.getCacheFilePath(service.getItem(url).fileName));
        assertTrue(java.util.Arrays.equals(TRACK, java.nio.file.Files.readAllBytes(file.toPath())));
        // The service has left the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked again: already in the cache, nothing downloads and the notification does not come back
        downloadIntent(url, null);
        await("AudioCache.broadcast.ALREADY_IN_CACHE");
        // An item that is already cached is left in READY, not DOWNLOADED.
        assertEquals(CacheState.READY, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsAutoplayIntentWhenDone() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        play.putExtra(P + "extra.TRACK_INDEX", 3);
        // A pending intent to AudioService that asks to play track index 3; it is sent only when
        // the download is done.
        PendingIntent autoplay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
        String url = url("/play.mp3");
        downloadIntent(url, autoplay);
        runStarted(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADED");

        // runStarted already removed the downloader's intent, so the next recorded start is the
        // one the pending intent sent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(P + "audio.action.PLAY", started.getAction());
        assertEquals(3, started.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(service.isCached(url));
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String url = url("/slow/cancel.mp3");
        downloadIntent(url, null);
        // The downloader's controller is kept so the cancel reaches the same instance.
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        awaitState(url, CacheState.DOWNLOADING);

        // cancelDownload does not stop the downloader directly; it records an ACTION_CANCEL start,
        // which is delivered below as start 2.
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        // The latch is released only after the cancel has been delivered, so the downloader sees
        // it before the body completes.
        release.countDown();

        assertEquals(url, await("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        awaitState(url, CacheState.CANCELLED);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getLocalPath(url)).exists());
        // Neither the final path nor the secondary path is left behind after a cancel.
        assertFalse(new File(service.getSecondaryPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithOverwriteFetchesCachedFileAgain() throws Exception {
        String url = url("/again.mp3");
        File file = new File(download(url));
        // Replacing the cached file with one byte means the later full-content match can only come
        // from a new fetch.
        java.nio.file.Files.write(file.toPath(), new byte[1]);
        // Cleared so that await finds the second DOWNLOADED, not the first.
        broadcasts.clear();

        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.OVERWRITE", true);
        // OVERWRITE makes the service download again although the URL is already cached.
        controller.withIntent(intent).startCommand(0, 2);
        runStarted(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(java.util.Arrays.equals(TRACK, java.nio.file.Files.readAllBytes(file.toPath())));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String url = url("/delete.mp3");
        File file = new File(download(url));
        assertTrue(file.exists());

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", url);
        controller.withIntent(delete).startCommand(0, 2);

        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Takes a free port and closes it, so connecting to it should be refused.
        ServerSocket closed = new ServerSocket(0);
        String unreachable = "http://localhost:" + closed.getLocalPort() + "/gone.mp3";
        closed.close();
        String html = url("/page.html");

        for (String url : new String[] { unreachable, html }) {
            broadcasts.clear();
            downloadIntent(url, null);
            runStarted(FileDownloader.class);
            Intent error = await("FileDownloader.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FROM_URI"));
            // Only the HTML case checks the message for the content type; the unreachable URL only
            // needs to end in ERROR.
            assertTrue(url.equals(unreachable) || error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
            await("AudioCache.broadcast.ERROR");
            assertEquals(CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.isCached(url));
            // No secondary-path file is left behind after either failure.
            assertFalse(new File(service.getSecondaryPath(url)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFinishedAfterCacheSwitchIsWrittenByUpdater() throws Exception {
        String url = url("/slow/other.mp3");
        // selectCache starts an AudioCacheLoader, which is run at once so the A index is in place
        // before the download.
        service.selectCache("A_cache.dat");
        runStarted(AudioCacheLoader.class);
        downloadIntent(url, null);
        runStarted(FileDownloader.class);
        awaitState(url, CacheState.DOWNLOADING);
        // Switching to B while the download is held means it finishes after a cache switch; it is
        // then not cached in B, and the AudioCacheUpdater the service starts writes it into A's
        // saved index instead.
        service.selectCache("B_cache.dat");
        release.countDown();
        await("FileDownloader.broadcast.DOWNLOADED");
        assertFalse(service.isCached(url));

        runStarted(AudioCacheUpdater.class);
        assertEquals(url, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // Loading A_cache.dat into a new map checks what the updater saved to the file.
        AudioCacheMap a = new AudioCacheMap();
        a.load(app, "A_cache.dat", null);
        assertTrue(a.isCached(url));
        assertEquals(CacheState.DOWNLOADED, a.getState(url));
        assertTrue(new File(a.getLocalPath(url)).exists());
    }

    @Test
    public void restartedServiceLoadsSavedIndex() throws Exception {
        String url = url("/kept.mp3");
        service.selectCache("Test_cache.dat");
        runStarted(AudioCacheLoader.class);
        String path = download(url);
        // The saver writes the index to Test_cache.dat; SAVED confirms it ran before the service
        // is destroyed.
        runStarted(AudioCacheSaver.class);
        await("AudioCache.broadcast.SAVED");
        controller.destroy();

        // a new process: no map in memory, only the saved file
        AudioCacheService.putCacheMap("Test_cache.dat", null);
        broadcasts.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Not cached before selectCache, so the later result can only come from the loaded file.
        assertFalse(service.isCached(url));
        service.selectCache("Test_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(url));
        assertEquals(path, service.getLocalPath(url));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
    }

    @Test
    public void sharedIndexIsMergedThenDeleted() throws Exception {
        AudioCacheMap shared = new AudioCacheMap();
        shared.setLocalPath("http://host/old.mp3", "/x/old.mp3");
        shared.setAvailable("http://host/old.mp3", true);
        // Writes a shared index file holding one cached entry that the page's cache will merge.
        shared.save(app, "audio_cache.dat", new CancelableDownload());

        service.selectCache("Page_cache.dat");
        runStarted(AudioCacheLoader.class);
        // Merging starts a second AudioCacheLoader, which is run before waiting for LOADED.
        service.mergeAndDeleteFile("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED");

        assertTrue(service.isCached("http://host/old.mp3"));
        // The shared file is deleted some time after the merge, so the test polls for up to 10
        // seconds, idling the main looper, before checking that it is gone.
        long end = System.currentTimeMillis() + 10000;
        while (app.getFileStreamPath("audio_cache.dat").exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }
}
