/*
 * Drives AudioService under Robolectric the way the app's pages do. Each test hands the service a
 * Playlist and sends play, pause, next, previous or stop as intents through onStartCommand. It
 * then reads the state, track, position and error answers from the local broadcasts a receiver
 * collects. setUp binds a real AudioCacheService first so that AudioService's bind reaches it,
 * then creates AudioService with a START intent and takes the service reference from its binder.
 * The shadow MediaPlayer reports 10 seconds for every source, so track ends and position updates
 * happen only when a test advances the main looper's clock.
 */
package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the pages drive it: bound with START, commands as intents, answers as local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the service uses; for example, the state
     * extra is P + "extra.STATE".
     */
    private static final String P = "com.mivorio.dev614087.app999747.";
    /**
     * Length in ms that the shadow player reports for each source; tests advance the clock by
     * DURATION + 100 to run past a track's end.
     */
    private static final int DURATION = 10000;

    /**
     * Oldest first; last() searches it from the end, and a test clears it when earlier answers
     * must not count.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private BroadcastReceiver receiver;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cacheService;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before the service exists, so every player it makes reports DURATION with no
        // preparation delay, unless a test registers its own MediaInfo or exception for one
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));

        IntentFilter filter = new IntentFilter();
        // Only these five answer broadcasts are collected.
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Registered before the service is created, so answers sent during create and START are
        // caught too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // the offline cache service that AudioService binds
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        // Robolectric answers a bind to this component with this binder, so AudioService gets the
        // cache service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));

        Intent startIntent = new Intent(P + "audio.action.START", null, app, AudioService.class);
        startIntent.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, startIntent).create();
        // onBind returns a ServiceBinder whose serviceReference holds the service, and the tests
        // call the service's methods through it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(startIntent)).serviceReference.get();
        // Runs the main-looper tasks queued by create and START before any test begins.
        idle();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: a cache service left alive answers the next tests' broadcasts
        controller.destroy();
        // Destroyed after AudioService, the service that bound it.
        cacheController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * idle() runs only tasks that are due now; work that waits on the clock, such as position
     * updates and track ends, needs idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist remotePlaylist(String id, int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost/" + id + "/track" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        // The class whose intent the foreground notification carries, as
        // playsPausesResumesSeeksAndStops checks.
        builder.activityClassName = "com.mivorio.dev614087.app999747.Audio556991";
        return builder.addTracks(files, titles, descriptions, types).build();
    }

    // as a page does: hand over the playlist, then the command
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves out TRACK_INDEX.
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        // Reset before every command, so errorCount afterwards counts only this command's
        // failures: the unplayable track ends with exactly 1.
        service.errorCount = 0;
        service.setStartPaused(false);
        // Called directly with flags 0 and start id 1 instead of going through startService;
        // idle() then runs what the command posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + action))
                return broadcasts.get(i);
        // null when no such broadcast arrived; playsBundledAssetsAndCachedCopies relies on this
        // for ERROR.
        return null;
    }

    private String lastState() {
        // Throws NullPointerException if no STATE_CHANGED has been received yet.
        return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    private int currentIndex() {
        return service.getPlaylist().indexOfItem(service.getCurrentItem());
    }

    private MediaPlayer player() throws Exception {
        // Read by reflection so the shadow can report which data source the player was given.
        Field field = AudioService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    @Test
    public void playsPausesResumesSeeksAndStops() throws Exception {
        service.setPlaylist(remotePlaylist("list", 3));
        command(service.getPlayAction(), 1);

        assertEquals("Playing", lastState());
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasCurrentTrack());
        assertEquals(DURATION, service.getDuration());
        // The data source is the remote URL itself, which is why isStreaming holds.
        assertEquals(DataSource.toDataSource("http://localhost/list/track1.mp3"), shadowOf(player()).getDataSource());

        // in the foreground, with a notification that reopens the page
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent pageIntent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev614087.app999747.Audio556991", pageIntent.getComponent().getClassName());
        assertTrue(pageIntent.getBooleanExtra("fromNotification", false));

        // the position goes out while playing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After 2000 ms of looper time, the shadow player's position is 2000 and the service has
        // broadcast it.
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        command(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        // A second pause on a paused track resumes it.
        command(service.getPauseAction(), -1);
        assertEquals("Playing", lastState());

        // Called on the service directly, not sent as a command.
        service.seekTo(6000);
        idle();
        assertEquals(6000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(6000, service.getCurrentPosition());

        command(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped() && !service.hasCurrentTrack());
        // With no current track, the position is -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = remotePlaylist("list", 3);
        service.setPlaylist(list);
        // Starts on the last of three tracks, index 2.
        command(service.getPlayAction(), 2);

        // repeat off: no track after the last one, none before the first
        command(service.getNextAction(), -1);
        assertEquals(2, currentIndex());
        // Three previous commands from index 2 go to 1, then 0, then stay at 0.
        command(service.getPreviousAction(), -1);
        command(service.getPreviousAction(), -1);
        command(service.getPreviousAction(), -1);
        assertEquals(0, currentIndex());
        // Reaching either end with repeat off keeps playing instead of stopping.
        assertEquals("Playing", lastState());

        // repeat all: wraps both ways; repeat one: a manual next still moves on
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From 0, previous wraps to 2; from 2, next wraps to 0.
        command(service.getPreviousAction(), -1);
        assertEquals(2, currentIndex());
        command(service.getNextAction(), -1);
        assertEquals(0, currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Starting from 0, so a manual next lands on 1 even with repeat one.
        command(service.getNextAction(), -1);
        assertEquals(1, currentIndex());

        // shuffle: a round of the shuffled order plays every track once
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        java.util.Set<Integer> played = new java.util.HashSet<Integer>();
        // Three next commands with repeat all cover one round of three tracks, so a set of size 3
        // shows that no track came twice.
        for (int i = 0; i < 3; i++) {
            command(service.getNextAction(), -1);
            played.add(currentIndex());
        }
        assertEquals(3, played.size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void endOfTrackMovesOnAsTheRepeatModeSays() {
        Playlist list = remotePlaylist("list", 2);
        service.setPlaylist(list);
        command(service.getPlayAction(), 0);

        // Changed on the list after play; the mode in force when the track ends decides what
        // follows.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one: the end of track 0 restarts track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertEquals(0, currentIndex());
        assertEquals("Playing", lastState());

        list.repeatMode = Playlist.RepeatMode.OFF;
        // Repeat off: track 0 ends and track 1 follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertEquals(1, currentIndex());
        assertEquals("Playing", lastState());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all: the last track, 1, ends and playback wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertEquals(0, currentIndex());

        command(service.getPlayAction(), 1);
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Repeat off on the last track: its end stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aTrackThatCannotBePlayedEndsInTheErrorBroadcast() {
        // a remote file the player can't open
        Playlist list = remotePlaylist("list", 2);
        // setDataSource throws for this URL, so play fails before the track starts: Stopped, one
        // ERROR, errorCount 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getItem(0).uri), new IOException("404"));
        service.setPlaylist(list);
        command(service.getPlayAction(), 0);
        assertEquals("Stopped", lastState());
        assertEquals("Unable to play Track 0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(1, service.errorCount);

        // a track that fails while it plays
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The player raises an IO error 3000 ms in, so the track starts as Playing and the 4000 ms
        // idle below passes the failure.
        failing.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getItem(1).uri), failing);
        // Cleared so the Stopped and ERROR read below come only from track 1.
        broadcasts.clear();
        command(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("Stopped", lastState());
        assertEquals("Unable to play Track 1", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // a bundled asset missing from the playlist's folder
        Playlist assets = new Playlist.PlaylistBuilder("assets", "assets")
                .addTracks(new String[]{"missing.mp3"}, new String[]{"Missing"}, new String[]{""}, new String[]{"asset"}).build();
        // No asset named missing.mp3 exists in this folder.
        assets.folder = "no_such_folder";
        service.setPlaylist(assets);
        command(service.getPlayAction(), 0);
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playsBundledAssetsAndCachedCopies() throws Exception {
        // a bundled track from the playlist's asset folder
        Playlist assets = new Playlist.PlaylistBuilder("assets", "assets")
                .addTracks(new String[]{"track_1.mp3"}, new String[]{"Bundled"}, new String[]{""}, new String[]{"asset"}).build();
        // The asset folder holding track_1.mp3; a bundled track does not count as streaming.
        assets.folder = "Audio556991/playlist_1";
        service.setPlaylist(assets);
        command(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertFalse(service.isStreaming());
        assertEquals(null, last("ERROR"));

        // a downloaded remote track: the offline cache's copy
        Playlist list = remotePlaylist("list", 1);
        String url = list.getItem(0).uri;
        cacheService.selectCache("test_cache.dat");
        // The static map the selected cache file uses.
        AudioCacheMap map = AudioCacheService.getCacheMap("test_cache.dat");
        File file = new File(map.getDirectory(), "track0.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // An empty file recorded as the URL's local copy and marked available; the player is then
        // given this path instead of the URL.
        map.setLocalPath(url, file.getPath());
        map.setAvailable(url, true);

        service.setPlaylist(list);
        command(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(DataSource.toDataSource(map.getLocalPath(url)), shadowOf(player()).getDataSource());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playAfterDownloadLoadsThePlaylistThroughItsManager() throws Exception {
        // the page saved its playlist; the service holds another one
        Playlist saved = remotePlaylist("Audio556991/playlist_1", 3);
        new Playlist.PlaylistLoader(saved).save(app, "Audio556991_playlist.json");
        // The service holds a different playlist, so PLAY for the saved id has to load it first.
        service.setPlaylist(remotePlaylist("other", 1));

        Intent loadIntent = Audio556991_PlaylistManager.createLoadIntent(app, "Audio556991_playlist.json");
        Intent playIntent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        playIntent.putExtra(P + "extra.TRACK_INDEX", 0);
        playIntent.putExtra(P + "extra.PLAYER_TYPE", 0);
        playIntent.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        playIntent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio556991_PlaylistManager.getActionPrefix());
        playIntent.putExtra(P + "extra.TITLE", "Track 2");
        // Wrapped with request code 1 so the service can start the manager's LOAD itself.
        playIntent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));
        service.onStartCommand(playIntent, 0, 1);

        // the service started the manager's LOAD; the manager runs it
        List<Intent> startedServices = shadowOf(app).getAllStartedServices();
        Intent started = startedServices.get(startedServices.size() - 1);
        assertEquals(loadIntent.getAction(), started.getAction());
        // onHandleIntent runs on the test thread instead of the IntentService worker, so the load
        // is done when it returns.
        Robolectric.buildService(Audio556991_PlaylistManager.class, started).create().get().onHandleIntent(started);
        idle();

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals("Playing", lastState());

        // the manager can't load: its NOT_LOADED, and its ERROR through the switch map, reach the page as ERROR
        playIntent.putExtra(P + "extra.PLAYLIST_ID", "another/list");
        // "another/list" differs from the loaded id, so this PLAY starts a load again (start id
        // 2).
        service.onStartCommand(playIntent, 0, 2);
        // No file by this name was saved, so the load ends in "The playlist could not be found".
        Intent missing = Audio556991_PlaylistManager.createLoadIntent(app, "missing.json");
        Robolectric.buildService(Audio556991_PlaylistManager.class, missing).create().get().onHandleIntent(missing);
        idle();
        assertEquals("The playlist could not be found", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        service.onStartCommand(playIntent, 0, 3);
        // An empty file name ends in the manager's ERROR, which reaches the test as "Unable to
        // load the playlist".
        Intent noName = Audio556991_PlaylistManager.createLoadIntent(app, "");
        Robolectric.buildService(Audio556991_PlaylistManager.class, noName).create().get().onHandleIntent(noName);
        idle();
        assertEquals("Unable to load the playlist", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Failed loads leave the earlier playlist in place.
        assertEquals(saved.id, service.getPlaylist().id);
    }
}
