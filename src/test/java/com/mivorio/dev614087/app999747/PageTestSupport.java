package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared helpers of the page tests: a page opened from the launcher with AudioService and AudioCacheService bound
 * for real, the services the page starts run as the system would run them, their local broadcasts awaited.
 * Use: new PageTestSupport() in @Before (or a field), tearDown() in @After.
 */
public class PageTestSupport {
    /**
     * Prefix of both the class names and the action names below.
     */
    public static final String P = "com.mivorio.dev614087.app999747.";
    /** The port of the pages' remote entries (res/values/playlist.xml). */
    public static final int PORT = 28655;
    /**
     * Page suffixes, used to build the managers' action names and the cache file names in
     * tearDown.
     */
    private static final String[] PAGES = {"556990", "556991", "556992", "556993", "556994", "556996"};

    public final Application app = RuntimeEnvironment.getApplication();
    public AudioService audioService;
    public AudioCacheService cacheService;
    /** Every local broadcast of the services and managers, oldest first (awaitBroadcast takes them out). */
    public final List<Intent> broadcasts = new ArrayList<Intent>();

    private final List<ActivityController<?>> pages = new ArrayList<ActivityController<?>>();
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private HttpServer server;
    private int startId;

    /**
     * LocalBroadcastManager delivers through the main looper, so this list grows only while the
     * main looper is idled.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PageTestSupport() {
        // Only the actions added here are recorded; awaiting any other action times out.
        IntentFilter filter = new IntentFilter();
        for (String page : PAGES)
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(P + "Audio" + page + ".PlaylistManager.broadcast." + b);
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // An intent that carries categories matches only if the filter lists each of them, so this
        // admits broadcasts tagged CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts sent before this object is built are not recorded; tearDown must unregister
        // the receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MediaPlayer durations for the tracks of every playlist (bundled tracks play from asset descriptors, which have no fixed name). */
    public static void registerDurations(int millis) {
        // The provider ignores the source, so every track gets the same duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Writes the page's saved playlist (its bundled, remote and live entries, not the feed), so its LOAD needs no server. */
    public void savePlaylist(String page, String folder) throws Exception {
        Resources r = app.getResources();
        // Each array drops its last entry (the feed), so the saved list holds only what loads
        // without a server. An empty array makes copyOf throw NegativeArraySizeException.
        String[][] arrays = new String[4][];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            String[] all = r.getStringArray(r.getIdentifier(page + "_track_" + names[i], "array", app.getPackageName()));
            arrays[i] = Arrays.copyOf(all, all.length - 1);
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(folder, null);
        builder.folder = folder;
        builder.activityClassName = P + page;
        Playlist list = builder.addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
        // page is the full page name, such as Audio556990, so the file is
        // Audio556990_playlist.json, the name the page's manager loads.
        new Playlist.PlaylistLoader(list).save(app, page + "_playlist.json");
    }

    /** Serves each page's podcast feed (two episodes) on localhost:PORT; everything else is 404. Waits while another run holds the port. */
    public void serveFeeds() throws Exception {
        // Bind tries run 100 ms apart; after 601 failed tries (about 60 s) the BindException is
        // rethrown.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException e) {
                if (tries >= 600)
                    throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String base = "http://localhost:" + PORT + path.substring(0, path.lastIndexOf('/') + 1);
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"" + base + "episode_1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "<item><title>Episode 2</title><description>Second</description>"
                    + "<enclosure url=\"" + base + "episode_2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            boolean feed = path.endsWith("/podcast.rss");
            // A length of -1 sends no body, which the 404 needs; 0 would mean a chunked body.
            exchange.sendResponseHeaders(feed ? 200 : 404, feed ? body.length : -1);
            // Closing the body ends the exchange, so it is closed for the 404 too.
            try (OutputStream out = exchange.getResponseBody()) {
                if (feed)
                    out.write(body);
            }
        });
        server.start();
    }

    /** Serves one more path on the running feed server (serveFeeds first): the pages' remote files, streams and 7.html. */
    public void serve(String path, HttpHandler handler) {
        // HttpServer sends a request to the longest matching context, so a path given here
        // overrides the "/" feed handler. server is null until serveFeeds has run.
        server.createContext(path, handler);
    }

    /**
     * Creates the real AudioCacheService and AudioService and hands their binders to the binds the pages make:
     * AudioService for its START and PLAY intents, AudioCacheService for every other bind.
     */
    public void bindServices() {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.add(cache);
        cacheService = cache.get();
        // The binder is taken once here and handed to every later bind of AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));

        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.add(audio);
        audioService = audio.get();
        for (String action : new String[]{"START", "PLAY"})
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Lets the work the services posted in onCreate run before any page binds.
        idle();
    }

    /** Opens the page as a user does: the launcher's tile for it, then the activity the tile starts (created, started, resumed). */
    public <T extends Activity> T openFromLauncher(Class<T> pageClass) {
        // The launcher is kept in pages so tearDown destroys it too.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        pages.add(launcher);
        idle();
        // The tile index is the page's position in PAGE_CLASSES. A class not listed gives -1,
        // getChildAt returns null, and the click throws NullPointerException.
        int tile = Arrays.asList(LauncherActivity.PAGE_CLASSES).indexOf(pageClass.getName());
        RecyclerView grid = (RecyclerView) launcher.get().findViewById(R.id.launcher_grid);
        grid.getChildAt(tile).performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // Draining this list keeps later reads of it from seeing this start.
        shadowOf(launcher.get()).getNextStartedActivityForResult(); // Robolectric keeps a second list of the starts

        // The page is built from the intent the tile started, so it gets exactly the extras the
        // launcher put in.
        ActivityController<T> page = Robolectric.buildActivity(pageClass, intent).setup();
        pages.add(page);
        idle();
        return page.get();
    }

    /** Takes the page through onPause, onStop and onDestroy, as when the user leaves it. */
    public void close(Activity page) {
        for (ActivityController<?> controller : pages)
            if (controller.get() == page) {
                // Returning right after the removal ends the iteration before a
                // ConcurrentModificationException can occur. A page not in the list is ignored.
                controller.pause().stop().destroy();
                pages.remove(controller);
                return;
            }
    }

    /** Rotates the page: it is destroyed and made again from its saved state; returns the new page. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T page) {
        for (ActivityController<?> controller : pages)
            if (controller.get() == page)
                return (T) controller.recreate().get();
        throw new AssertionError("not open: " + page);
    }

    /** Runs the services the pages asked for so far: AudioService and AudioCacheService commands on the bound services, any other service created and started. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        Intent intent;
        // Services started while this loop runs are handled in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A start of these two services must carry an action; one without is skipped as a
            // bind.
            if (intent.getAction() == null && (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())))
                continue; // a bind (Robolectric lists binds among the started services)
            // Without bindServices the two fields are null, and such starts fall through to a
            // fresh service built below.
            if (name.equals(AudioService.class.getName()) && (audioService != null))
                audioService.onStartCommand(intent, 0, ++startId);
            else if (name.equals(AudioCacheService.class.getName()) && (cacheService != null))
                cacheService.onStartCommand(intent, 0, ++startId);
            else {
                // Each start intent gets its own service instance, kept for destroy in tearDown.
                ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.add(controller);
                controller.startCommand(0, ++startId);
                // the system runs a manager's intents one after another: the LOAD that may follow reads what this SAVE writes
                if ((intent.getAction() != null) && intent.getAction().endsWith(".PlaylistManager.action.SAVE"))
                    awaitHandled((IntentService) controller.get());
            }
            // Delivers the broadcasts the command sent before the next intent runs.
            idle();
        }
    }

    /** Waits until the IntentService's worker has handled the intents started so far. */
    private static void awaitHandled(IntentService service) throws Exception {
        // Reads the private framework field; this throws NoSuchFieldException if IntentService has
        // no such field.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        CountDownLatch handled = new CountDownLatch(1);
        // The runnable runs after every message already queued on the worker's looper, so the
        // latch opens only once every intent started before it has been handled.
        new Handler((Looper) looper.get(service)).post(handled::countDown);
        assertTrue("the service's worker is still busy after 20 s", handled.await(20, TimeUnit.SECONDS));
    }

    /** Runs the started services and idles the main looper until a broadcast with this action arrives (at most 20 s); takes it out of broadcasts. */
    public Intent awaitBroadcast(String action) throws Exception {
        // The 20 s deadline is wall-clock time; the 10 ms sleeps give the managers' worker threads
        // time to run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            idle();
            // The oldest match is taken, so awaiting the same action twice returns successive
            // broadcasts.
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(action)) {
                    // Removing during the for-each is followed at once by the return, so the
                    // iteration never resumes.
                    broadcasts.remove(intent);
                    return intent;
                }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + "; got " + broadcasts);
    }

    /** Runs the started services and idles the main looper until done (at most 20 s), for the AsyncTasks and worker threads the page starts; fails if it never is. */
    public void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // If done is already true, no services are run. The final assert tests again, so a
        // condition met right at the deadline still passes.
        while (!done.getAsBoolean() && (System.currentTimeMillis() < end)) {
            runStartedServices();
            idle();
            Thread.sleep(10);
        }
        assertTrue("still waiting after 20 s", done.getAsBoolean());
    }

    /** The page's row of this track, scrolled into view. */
    public static View row(Activity page, int position) {
        RecyclerView list = page.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Idling 50 ms lets the scroll lay the row out. Otherwise findViewHolderForAdapterPosition
        // returns null and this throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the view as the user does, then runs the services it started. */
    public void click(View view) throws Exception {
        view.performClick();
        runStartedServices();
        idle();
    }

    /**
     * Long-presses the row and picks the context-menu entry with this title (the menu the page builds, as the user sees it),
     * or closes the menu if title is null; returns the entries' titles.
     */
    public static List<String> chooseFromContextMenu(View row, String title) {
        row.showContextMenu();
        idle();
        // The cast requires the latest dialog to be the context menu shown as an AlertDialog; any
        // other dialog throws ClassCastException.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            titles.add(String.valueOf(((MenuItem) entries.getAdapter().getItem(i)).getTitle()));
        if (title == null)
            menu.dismiss();
        else if (titles.contains(title))
            entries.performItemClick(null, titles.indexOf(title), titles.indexOf(title));
        else
            throw new AssertionError("no " + title + " in " + titles);
        idle();
        return titles;
    }

    /** The last broadcast with this action, or null. */
    public Intent last(String action) {
        // Scans from the newest entry and, unlike awaitBroadcast, leaves the broadcast in the
        // list.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(action))
                return broadcasts.get(i);
        return null;
    }

    /**
     * Closes the pages still open, destroys the services (LocalBroadcastManager and the cache service's static index maps
     * outlive the test), stops the feed server.
     */
    public void tearDown() {
        // stop(0) doesn't wait for open exchanges, so a request still in progress cannot hold up
        // teardown.
        if (server != null)
            server.stop(0);
        // Newest first: a page is closed before the launcher that opened it, and pages already
        // destroyed are skipped.
        for (int i = pages.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = pages.get(i);
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        // Services are destroyed after the pages, so the pages unbind while the services still
        // exist.
        for (ServiceController<?> controller : services)
            controller.destroy();
        for (String page : PAGES)
            AudioCacheService.putCacheMap("Audio" + page + "_cache.dat", null); // the destroyed service put it back
        // Unregistering last keeps the broadcasts sent during teardown in broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
