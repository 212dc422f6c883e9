/*
 * Plays one playlist at a time through a single MediaPlayer and reports each change to the pages
 * as a local broadcast. It is driven by command intents to onStartCommand and by the player's
 * prepared, completion and error callbacks. A PLAY for a playlist the service doesn't hold waits
 * in pendingPlayIntent while the playlist's manager is started through a PendingIntent. The
 * manager's worker thread hands the loaded list to the static handOver, which stores it in a
 * shared map and posts onPlaylistReady to the main-thread handler; the manager's error broadcasts
 * instead drop the waiting PLAY. setState alone switches foreground mode, media-button
 * registration and the once-a-second position broadcasts.
 */
package com.mivorio.dev614087.app999747;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled asset from the playlist's folder, a remote file or a
 * live stream, or the offline cache's copy of a downloaded track. The pages bind it (action START) and send it
 * their commands as intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); it tells them what it does through local
 * broadcasts. While it plays it runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * A track is Preparing until onPrepared, then Playing, or Paused when startPaused is set; it
     * is Stopped after stop or a failure.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * onStartCommand accepts these actions, and the getters at the end hand them out so the pages
     * can build command intents.
     */
    private static final String PLAY_ACTION = "com.mivorio.dev614087.app999747.audio.action.PLAY";
    private static final String PAUSE_ACTION = "com.mivorio.dev614087.app999747.audio.action.PAUSE";
    private static final String STOP_ACTION = "com.mivorio.dev614087.app999747.audio.action.STOP";
    private static final String PREVIOUS_ACTION = "com.mivorio.dev614087.app999747.audio.action.PREVIOUS";
    private static final String NEXT_ACTION = "com.mivorio.dev614087.app999747.audio.action.NEXT";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * The period of the POSITION_CHANGED broadcasts while a track plays.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    // The running service, for the PlaylistManagers' hooks (called on their worker threads)
    private static volatile AudioService runningService;
    // The playlists the PlaylistManagers last loaded or expanded, by playlist id
    private static final Map<String, Playlist> managerPlaylists = new ConcurrentHashMap<String, Playlist>();

    // Tracks that failed since the page last reset it
    int errorCount;

    /**
     * Bound to the main looper, so the ready hooks posted from manager threads and the position
     * ticks run on the same thread as the service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks in setState can find and cancel the tick that is
     * already queued.
     */
    private final Runnable positionUpdater = this::updatePosition;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and releasePlayer; pause, resume, seekTo and the position and
     * duration getters all check it, because MediaPlayer rejects those calls before it is
     * prepared.
     */
    private boolean prepared;
    /**
     * Set in play by where the data comes from: true only for a network URL, false for a cached
     * copy or an asset.
     */
    private boolean streaming;
    /**
     * Read in onPrepared, so it affects only the next track that finishes preparing.
     */
    private boolean startPaused;
    /**
     * Kept from the last PLAY that carried the extra and sent back in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Whether startForeground is in effect, so that leaving Playing for Paused or Preparing calls
     * stopForeground(false) only once.
     */
    private boolean foreground;

    /**
     * Null until the connection arrives and after it drops; play then reads every track from its
     * asset or URL.
     */
    private AudioCacheService cacheService;
    private CacheServiceConnection cacheConnection;

    // A PLAY for a playlist the service doesn't hold, waiting for that playlist's manager to load it
    private Intent pendingPlayIntent;
    /**
     * Registered only while a PLAY waits for its playlist, and unregistered whenever that wait
     * ends.
     */
    private PlaylistManagerReceiver managerReceiver;

    /** Hears the offline cache service, whose copies of downloaded tracks play instead of their URLs. */
    class CacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // (a host that binds nothing, as Robolectric by default, hands over no binder)
            Object bound = (binder instanceof ServiceBinder) ? ((ServiceBinder) binder).serviceReference.get() : null;
            // A binder of any other kind leaves the field null, so playback goes on without the
            // cache.
            cacheService = (bound instanceof AudioCacheService) ? (AudioCacheService) bound : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    /** The case of PlaylistManagerReceiver's switch for each error status a manager reports (0 for the others). */
    static final class ErrorStatusCase {
        /**
         * Sized for every status; entries left at 0 fall to the default branch of the switch.
         */
        static final int[] BY_STATUS = new int[PlaylistStatus.values().length];

        static {
            // Each entry is set in its own try, so a status constant missing at run time leaves
            // only that entry at 0.
            try {
                BY_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                BY_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }
            try {
                BY_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }
        }
    }

    /** Hears the PlaylistManager that loads the playlist of a pending PLAY, for the load's failures. */
    class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no PLAY waiting there is no prefix, so every broadcast is ignored.
            String prefix = (pendingPlayIntent != null)
                    ? pendingPlayIntent.getStringExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_MANAGER_PREFIX") : null;
            if ((prefix == null) || (action == null))
                return;

            // These actions are built from the same prefix that loadAndPlay put in the receiver's
            // filter.
            if (action.equals(prefix + "broadcast.PLAYLIST_NOT_LOADED")) {
                dropPendingPlay(getString(R.string.error_playlist_not_loaded));
            } else if (action.equals(prefix + "broadcast.ERROR")) {
                String statusStr = intent.getStringExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS");
                // A broadcast without a STATUS extra counts as a loading error.
                PlaylistStatus status = (statusStr != null) ? PlaylistStatus.valueOf(statusStr) : PlaylistStatus.ERROR_LOADING;

                String errorMessage;
                // ERROR_EXPANDING, for example, maps to 3 and gives the expanding message; a
                // status with no entry maps to 0 and gives no message.
                switch (ErrorStatusCase.BY_STATUS[status.ordinal()]) {
                    case 1:
                        errorMessage = getString(R.string.error_saving_playlist);
                        break;
                    case 2:
                        errorMessage = getString(R.string.error_loading_playlist);
                        break;
                    case 3:
                        errorMessage = getString(R.string.error_expanding_playlist);
                        break;
                    default:
                        // cancelled: nothing went wrong
                        errorMessage = null;
                        break;
                }
                // A null message drops the waiting PLAY without telling the pages.
                dropPendingPlay(errorMessage);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The channel must exist before setState posts the first notification on Android O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        cacheConnection = new CacheServiceConnection();
        // BIND_AUTO_CREATE starts the cache service if needed; the connection arrives later, so
        // the first tracks may play before the cache can be asked.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Set last, so the managers' hooks only reach a service that is fully created.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the manager threads stop posting; removeCallbacksAndMessages(null)
        // then drops the ready runnables and the position tick that are still queued.
        runningService = null;
        handler.removeCallbacksAndMessages(null);
        unregisterManagerReceiver();
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A page gets the service back from this binder, the same way onServiceConnected unwraps
        // the cache service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches no branch and only returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;

        if (PLAY_ACTION.equals(action)) {
            // A PLAY without the extra keeps the previous player type.
            playerType = intent.getIntExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_ID");
            // If the service holds playlist "a", a PLAY for "b" goes to loadAndPlay; a PLAY with
            // the same id or with no id plays TRACK_INDEX, which defaults to the current index, or
            // 0 with no playlist.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
                loadAndPlay(intent);
            else
                play(intent.getIntExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0));
        } else if (PAUSE_ACTION.equals(action)) {
            // PAUSE toggles; while Preparing or Stopped it does nothing.
            if (state == PlayerState.Playing)
                pause();
            else if (state == PlayerState.Paused)
                resume();
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (PREVIOUS_ACTION.equals(action)) {
            // When previous() reports no earlier track, the current playback goes on unchanged.
            if ((playlist != null) && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (NEXT_ACTION.equals(action)) {
            // MANUAL marks a step the user asked for, unlike the AUTOMATIC step onCompletion takes
            // at the end of a track.
            if ((playlist != null) && playlist.next(Playlist.AdvanceType.MANUAL))
                play(playlist.getCurrentIndex());
        }

        // The system doesn't restart the service after killing it; pages start it again with their
        // commands.
        return START_NOT_STICKY;
    }

    // Called by the PlaylistManagers on their worker threads once they have loaded a playlist
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    // Called by the PlaylistManagers on their worker threads once they have expanded a playlist
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(Playlist list) {
        // A list without an id can't match any waiting PLAY, so it is not stored.
        if ((list == null) || (list.id == null))
            return;
        // Stored even when no service is running; a later list with the same id replaces it.
        managerPlaylists.put(list.id, list);

        // The volatile field is read once, so it can't turn null between the check and the post.
        AudioService service = runningService;
        if (service != null)
            service.handler.post(new PlaylistReadyRunnable(service, list.id));
    }

    /** Tells the running service, on its handler, that the managers' playlist with this id is ready. */
    static final class PlaylistReadyRunnable implements Runnable {
        final AudioService service;
        final String playlistId;

        PlaylistReadyRunnable(AudioService service, String playlistId) {
            this.service = service;
            this.playlistId = playlistId;
        }

        @Override
        public void run() {
            service.onPlaylistReady(playlistId);
        }
    }

    // On the service's handler: the playlist with this id is ready among the managers' playlists
    void onPlaylistReady(String playlistId) {
        // A ready list for another playlist, or one that arrives with no PLAY waiting, stays in
        // the map and changes nothing.
        if ((pendingPlayIntent == null)
                || !playlistId.equals(pendingPlayIntent.getStringExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_ID")))
            return;

        Intent playIntent = pendingPlayIntent;
        pendingPlayIntent = null;
        unregisterManagerReceiver();

        Playlist list = managerPlaylists.get(playlistId);

        int index = playIntent.getIntExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", 0);
        // the saved list may hold the tracks in another order than the page that asked
        String title = playIntent.getStringExtra("com.mivorio.dev614087.app999747.extra.TITLE");
        if (title != null) {
            AudioItem item = list.getItem(index);
            if ((item == null) || !title.equals(item.title)) {
                // If the page asked for index 2 with title "X" and the saved list holds "X" at 0,
                // index becomes 0; the first title that matches wins, and with no match the asked
                // index stays.
                for (int i = 0; i < list.size(); i++) {
                    if (title.equals(list.getItem(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
        }

        setPlaylist(list);
        // A new playlist starts with no failures counted.
        errorCount = 0;
        play(index);
    }

    // A PLAY for a playlist the service doesn't hold: its manager loads it first
    private void loadAndPlay(Intent intent) {
        // Without both extras the PLAY is ignored, and any PLAY already waiting keeps waiting.
        PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_MANAGER_PREFIX");
        if ((loadIntent == null) || (prefix == null))
            return;

        // A newer load replaces any earlier waiting PLAY and its receiver.
        unregisterManagerReceiver();
        pendingPlayIntent = intent;

        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new PlaylistManagerReceiver();
        // Registered before the load is sent, so no failure broadcast can arrive while nothing is
        // listening for it.
        broadcastManager.registerReceiver(managerReceiver, filter);

        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can't start the manager, so the PLAY is dropped with a
            // loading error.
            dropPendingPlay(getString(R.string.error_loading_playlist));
        }
    }

    private void dropPendingPlay(String errorMessage) {
        pendingPlayIntent = null;
        unregisterManagerReceiver();
        if (errorMessage != null)
            broadcastError(errorMessage);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void play(int index) {
        // Without a playlist, or with an index outside it, nothing happens.
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        // Asking again for the paused track resumes it where it stopped instead of preparing it
        // anew.
        if ((state == PlayerState.Paused) && (index == playlist.getCurrentIndex()) && AudioItem.sameTrack(item, currentItem)) {
            resume();
            return;
        }

        // The previous player is released first; this also resets prepared and streaming.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A missing or empty title shows the uri instead.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;

        mediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running while the screen is off, for as long as the
        // player plays.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // Sent before preparing, so the pages show the new track while its state is still
        // Preparing.
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev614087.app999747.broadcast.TRACK_CHANGED"));
        Intent textIntent = newBroadcast("com.mivorio.dev614087.app999747.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.mivorio.dev614087.app999747.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        setState(PlayerState.Preparing);

        try {
            // Assets are never looked up in the cache, and an empty path means there is no cached
            // copy.
            String cachedPath = (cacheService != null) && !item.isAsset() && cacheService.isCached(item.uri)
                    ? cacheService.getLocalPath(item.uri) : "";
            // The cached copy is used only if its file still exists; otherwise the asset or the
            // URL is used.
            if ((cachedPath.length() > 0) && new File(cachedPath).exists()) {
                streaming = false;
                mediaPlayer.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; with a null or
                // empty folder it opens "a.mp3". openFd needs the asset to be stored uncompressed.
                AssetFileDescriptor afd = getAssets().openFd(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The caller closes the descriptor, and may do so once setDataSource has
                    // returned.
                    afd.close();
                }
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here on pause, resume, seek and the position getters act on the player.
        prepared = true;
        if (startPaused) {
            setState(PlayerState.Paused);
        } else {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * When next reports no further track, playback stops and the service stops itself.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // the end of a track moves on as the playlist's repeat and shuffle modes say
        if ((playlist != null) && playlist.next(Playlist.AdvanceType.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
        // after it.
        return true;
    }

    // The current track can't be played
    private void fail() {
        errorCount++;
        String title = nowPlayingText;
        // Stopping before the error broadcast means the pages see Stopped first and then the
        // message.
        stop();
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    private void pause() {
        if ((mediaPlayer != null) && prepared) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if ((mediaPlayer != null) && prepared) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // The service ends once no page is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even with no player, so the getters report no track.
        prepared = false;
        streaming = false;
    }

    private void setState(PlayerState newState) {
        state = newState;

        Intent intent = newBroadcast("com.mivorio.dev614087.app999747.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev614087.app999747.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);

        // Any queued tick is removed first and only Playing starts a new one, so at most one chain
        // of ticks runs.
        handler.removeCallbacks(positionUpdater);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName mediaButtonReceiver = new ComponentName(this, AudioIntentReceiver.class);
        if (newState == PlayerState.Playing) {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            // Called on every switch to Playing, which posts the notification again with the
            // current text.
            startForeground(R.id.audio_player_notification, buildNotification());
            foreground = true;
            // The first position goes out at once rather than a second later.
            updatePosition();
        } else if (newState == PlayerState.Stopped) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            // true also removes the notification.
            stopForeground(true);
            foreground = false;
        } else if (foreground) {
            // paused or preparing: the notification stays, the service may go
            stopForeground(false);
            foreground = false;
        }
    }

    private Notification buildNotification() {
        // Opens the playlist's page; without an activity class name the intent names no component.
        Intent pageIntent = new Intent();
        if ((playlist != null) && (playlist.activityClassName != null))
            pageIntent.setClassName(this, playlist.activityClassName);
        pageIntent.putExtra("fromNotification", true);
        pageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take this intent's extras.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(PendingIntent.getActivity(this, RequestCodeGenerator.next(), pageIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    // While playing: tells the pages where the track is, once a second
    private void updatePosition() {
        // The ticks end on their own once the track stops playing or the player is released.
        if ((state != PlayerState.Playing) || (mediaPlayer == null))
            return;
        broadcastPosition(getCurrentPosition());
        handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast("com.mivorio.dev614087.app999747.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev614087.app999747.extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String errorMessage) {
        Intent intent = newBroadcast("com.mivorio.dev614087.app999747.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist list) {
        playlist = list;
    }

    // Whether the next track the service prepares waits paused instead of playing
    public void setStartPaused(boolean paused) {
        startPaused = paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        // currentItem is kept after stop, so only the state tells whether a track is active.
        return (currentItem != null) && (state != PlayerState.Stopped);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    // Playing from the network, not from the app or the offline cache
    public boolean isStreaming() {
        // The flag is reset by releasePlayer, but the state check also covers the time before
        // that.
        return streaming && (state != PlayerState.Stopped);
    }

    // ms, -1 when no track is ready
    public int getCurrentPosition() {
        // Before onPrepared, or after release, the position is -1.
        return ((mediaPlayer != null) && prepared) ? mediaPlayer.getCurrentPosition() : -1;
    }

    // ms, -1 when unknown
    public int getDuration() {
        return ((mediaPlayer != null) && prepared) ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if ((mediaPlayer != null) && prepared) {
            mediaPlayer.seekTo(position);
            // The target position is broadcast at once instead of waiting for the next tick.
            broadcastPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is stored on the playlist held now; with none it is dropped, and a new playlist
        // brings its own mode.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes report OFF and SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PLAY_ACTION;
    }

    public String getPauseAction() {
        return PAUSE_ACTION;
    }

    public String getStopAction() {
        return STOP_ACTION;
    }

    public String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    public String getNextAction() {
        return NEXT_ACTION;
    }
}
