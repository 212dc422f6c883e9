/*
 * Shows one playlist of audio tracks with music controls and drives playback through two bound
 * services, a player service and a cache service, whose local broadcasts update the screen. When
 * the track arrays need expanding, the playlist is loaded, expanded and saved by
 * Audio556992_PlaylistManager, which returns results as broadcasts handled by
 * PlaylistManagerReceiver; otherwise it is built directly from resource arrays in onCreate.
 * onStart binds both services and registers three receivers, and onStop releases them, so
 * service-dependent code must tolerate null services. Shared state is the playlist, audioService
 * and cacheService fields; CacheSyncTask reconciles each row's cache state with the files on disk
 * and the player. Setting a track as a sound goes through write-settings, then storage permission,
 * then SetRingtoneService.
 */
package com.mivorio.dev614087.app999747;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev614087.app999747.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context listener for the PlaylistAdapter rows, so row taps arrive in onTrackSelected and
 * long-presses in onCreateItemContextMenu.
 */
public class Audio556992 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextListener
{

    //----------------------------------------------------------------------------------------
    // Parent activity settings
    //----------------------------------------------------------------------------------------

    // Whether or not the parent activity can be started.
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static parentChecker with the key "material"; one checker instance
        // serves every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    // Class names of the parents
    @Override
    public String [] getParentClassNamesArray()
    {
        // The parent class names come from the string array resource activity_000_classes rather
        // than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so the checker outlives any single activity instance and is shared across
     * recreations.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //----------------------------------------------------------------------------------------
    // Activity settings
    //----------------------------------------------------------------------------------------

    // Return a string identifying the page type for analytics tracking
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    // Return a string identifying the page for analytics tracking
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Reads the same string resource that onCreate passes to setToolbarTitle, so the analytics
        // title matches the toolbar.
        return getString(R.string.Audio556992_activity_title);
    }

    // Whether to enable the toolbar
    @Override
    protected boolean isToolbarEnabled() { return true; }

    // Whether this activity is a "detail" activity.
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    //----------------------------------------------------------------------------------------
    // General activity settings
    //----------------------------------------------------------------------------------------

    // Set the activity's layout
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    //----------------------------------------------------------------------------------------
    // Member variables
    //----------------------------------------------------------------------------------------

    // Index of the app's name (AppInfo.getAppNameIndex)
    int appNameIndex = -1;

    /**
     * Holds the context-menu group (GROUP_RINGTONE, GROUP_NOTIFICATION_SOUND or GROUP_ALARM_SOUND)
     * of a sound request that waits on a permission; the same value is used as the permission
     * request code, and -1 means nothing is pending.
     */
    private int permissionRequest = -1;
    /**
     * Playlist index of the item waiting to become a sound; it is set and reset together with
     * permissionRequest, and onActivityResult continues only when both differ from -1.
     */
    private int permissionItemIndex = -1;

    // playback mode
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    // current playlist
    private Playlist playlist;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * A single Toast reused by showToast, so a quick series of messages replaces the visible text
     * instead of queueing a new toast for each.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarTheme; tints play, pause, previous, next, the title and time
     * texts, and the active shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarTheme derives it from the
     * toolbar theme with primaryColor as the fallback.
     */
    private int secondaryColor = -536870913;
    /**
     * Last usable swatch from onToolbarSwatchReady, applied as the music controls background.
     */
    private int swatchColor;

    /**
     * Becomes true in playerConnection.onServiceConnected and false on disconnect or in onStop;
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and left true after the connection arrives, so onStart does
     * not bind twice and onStop unbinds whenever a bind was issued.
     */
    private boolean bindPending = false;
    /**
     * Same role as bindPending for the cache service; it is only set inside the player-binding
     * branch of onStart, so both services are bound and unbound together.
     */
    private boolean cacheBindPending = false;
    /**
     * Taken from the binder in onServiceConnected; null before the connection and after onDestroy,
     * so almost every use is guarded or reached through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Four switches that decide which sound and share entries onCreateItemContextMenu adds and
     * which onContextItemSelected acts on; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * When true, refreshAdapter and the player connection start track 0, but only if the service
     * is stopped or is paused on a different playlist.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The options-menu refresh item whose action view becomes a progress spinner while the
     * playlist expands; null before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * through showRefreshMenu, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read in onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;

    /**
     * Compared with a live stream's uri in isDifferentFromLastBadStatusPage; an equal uri skips
     * the stream info fetch. Volatile makes writes visible across threads; it is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadStatusPageUrl;

    /**
     * Item whose info is being fetched while the progress dialog is up; saved as a parcelable so
     * onCreate can tell that a fetch was in progress before recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Each of the three receivers is non-null exactly while registered with broadcastManager:
     * onStart creates and registers it, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flipped by the blinker runnable on every run to alternate the current-time label between
     * visible and invisible.
     */
    private boolean progressBlinkOn = false;

    // Playlist cache
    private PendingAction pendingAction;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Cache service instance from the binder; CacheSyncTask and the cache context-menu actions use
     * it directly, and several actions fall back to sending intents when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it run on the main thread; showTrackInfo and onPrepareDialog use it to move work off the
     * fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist RecyclerView; several methods use it without a null check, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * True when the track arrays must be expanded by the playlist manager; it selects the manager
     * path in onCreate, onRestart and onStop and is restored from saved state.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Cached views: seekBar is looked up again in updatePlayerUi, and the time and title views are
     * looked up lazily by their setters; onStop nulls trackTitleView and seekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Cached so showPlayPause can swap their visibility without a lookup on every state change.
     */
    private ImageButton playButton, pauseButton;

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_PENDING_TRACK_INFO is the progress dialog shown while info is fetched;
     * DIALOG_TRACK_INFO shows the result. Both are managed dialogs built in onCreateDialog and
     * filled in onPrepareDialog.
     */
    static final int DIALOG_PENDING_TRACK_INFO = 3;

    // Context menu groups
    final private static int GROUP_RINGTONE = 1, GROUP_NOTIFICATION_SOUND = 2, GROUP_ALARM_SOUND = 3;
    final private static int GROUP_SHARE = 4, GROUP_INFO = 6;

    /**
     * The cache and playback groups are added to the menu by AudioCacheService.addContextMenuItems
     * and handled in onContextItemSelected.
     */
    final private static int GROUP_DOWNLOAD_AND_PLAY = 11, GROUP_DOWNLOAD_TRACK = 12,
            GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * GROUP_PLAY_TRACK and GROUP_START_TRACK both end in playTrack; pause, stop and restart act
     * only on the service's current track.
     */
    final private static int GROUP_PLAY_TRACK = 14, GROUP_START_TRACK = 15,
            GROUP_PAUSE_TRACK = 16,
            GROUP_STOP_TRACK = 17,
            GROUP_RESTART_TRACK = 18,
            GROUP_REMOVE_FROM_CACHE = 19;

    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass sets the content view, so the lookups below find the audio_main views.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556992_activity_title);

        // Initialize the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // Replaces the stub with the music_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for showPlayPause; previous, next, shuffle and
        // repeat only need their click listener, so they stay local.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) prevBtn.setOnClickListener(this);

        ImageButton nextBtn = findViewById(R.id.next);
        if (nextBtn != null) nextBtn.setOnClickListener(this);

        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) shuffleBtn.setOnClickListener(this);

        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) repeatBtn.setOnClickListener(this);

        // The RecyclerView for the playlist
        trackList = findViewById(R.id.recycler);

        // Improve performance
        trackList.setHasFixedSize(true);
        // A vertical linear layout manager; saveListState and restoreListIndex use it for the
        // scroll position.
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Accent
        if (appNameIndex == -1)
            appNameIndex = AppInfo.getAppNameIndex(this);

        // Restores what onSaveInstanceState wrote; the keys must match it exactly.
        Bundle state = savedInstanceState;

        // True when the restored state shows the info dialog was open or a fetch was in progress;
        // it changes the max age passed to loadPlaylist below.
        boolean trackInfoPending;
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadStatusPageUrl = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            // A non-null item means the progress dialog was up, which also counts as pending.
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // setTrackTitle stores statusText again and writes it into the title view if the view
            // exists.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Get info from the Intent
        Intent intent = getIntent();
        // A launch from a notification or a shortcut can ask for one track to start playing.
        if (intent != null)
        {
            // -1 means no autoplay; refreshAdapter or the player connection consumes the value,
            // whichever finds both playlist and service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No automatic start of track 0 on a fresh creation; only autoPlayTrack can start playback
        // here.
        autoStartPending = false;
        // When the manager is already loading or expanding, its pending broadcast will deliver the
        // playlist, so none is requested or built here.
        if (!Audio556992_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the track types and files arrays whether the playlist needs the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556992_track_types, R.array.Audio556992_track_files);
            if (playlistExpandable)
            {
                // Need to expand the playlist, so use the PlaylistManager
                needRefreshAction = true;
                // The max age is 24 * 3600 * 1000 = 86,400,000 ms normally, but 0 when an info
                // dialog was open or pending before recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 3600 * 1000L : 0L);
            }
            else
            {
                // Don't need to expand the playlist, so build it here
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder is used by expandPlaylist and as the fallback asset folder in
                // onPrepareDialog.
                builder.folder = "Audio556992/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio556992_track_files, R.array.Audio556992_track_titles, R.array.Audio556992_track_descriptions, R.array.Audio556992_track_types);
                // Shuffle and repeat come from the effective modes, which prefer the values saved
                // in SharedPreferences.
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter, starts a cache sync and, if the service is already bound,
                // handles autoplay.
                refreshAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand, since a load is already under way.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio556992_track_types, R.array.Audio556992_track_files);
            }
            // While expanding, the refresh spinner is shown, or deferred until the menu exists.
            if (Audio556992_PlaylistManager.isExpanding(this))
            {
                // Playlist is being expanded
                showRefreshMenu();
            }
        }

        // Set the volume control stream to use the music audio channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Requests a content ad into the ad container as the activity is created; onDelayedAdLoad
        // asks again.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the current display rotation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 reads both colors from the toolbar theme.
        applyToolbarTheme(-1);

    }

    // A color of -1 means the colors are read from the toolbar theme
    private void applyToolbarTheme(int color)
    {
        // An argument of -1 selects the theme path; any other value becomes primaryColor directly.
        if (color == -1)
        {
            int toolbarThemeId = ThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute is unset, and primaryColor keeps
            // its previous value.
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.obtainThemeStyle(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = color;
        }

        // Now set the secondary color
        secondaryColor = primaryColor;
        // The theme id is looked up again because the earlier lookup only happens on the -1 path.
        int toolbarThemeId = ThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.obtainThemeStyle(this, toolbarThemeId), primaryColor);
        }

        // The ImageButton views are looked up as ImageView, their superclass, to apply SRC_IN
        // tints; every lookup is null-checked so layouts without a control still work.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch the active one to primaryColor.
        ImageView modeShuffleImageView = findViewById(R.id.indicator_shuffle);
        if (modeShuffleImageView != null)
        {
            modeShuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView modeRepeatImageView = findViewById(R.id.indicator_repeat);
        if (modeRepeatImageView != null)
        {
            modeRepeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the toolbar swatch color and a matching text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the background unchanged, but the text color is still applied
        // below.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            // Looks up the controls by the stub's id R.id.music_controls and expects a
            // LinearLayout there.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        // A textColor of -1 makes applyToolbarTheme fall back to the theme colors.
        applyToolbarTheme(textColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventTag() { return "Audio".toLowerCase() + "_event"; }

    // Start
    @Override
    public void onStart()
    {
        // Binding and registration happen here and are undone in onStop, so services and receivers
        // exist only while the activity is visible.
        super.onStart();

        // Re-read on every start so preference changes made elsewhere apply.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Both services are bound inside this one guard; the player intent carries the START
        // action and player type 0.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev614087.app999747.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            // The cache service connects separately and starts a cache sync when it arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBindPending = true;
        }

        // Registering only when null, together with onStop unregistering and nulling, keeps
        // exactly one registration per start.
        if (audioServiceReceiver == null)
        {
            // Covers player state, now-playing text, position, track change and error broadcasts,
            // all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app999747.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app999747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app999747.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app999747.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app999747.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Results from SetRingtoneService after a sound is set or fails.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614087.app999747.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Results of load, save and expand requests sent to Audio556992_PlaylistManager.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so it usually shows the no-track state;
        // onServiceConnected calls it again once audioService is set.
        updatePlayerUi();
    }

    // Restart
    @Override
    protected void onRestart()
    {
        // Only expandable playlists need action on restart, since a resource-built playlist stays
        // in memory.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refreshAds();

            // EXPANDED starts a new expansion, SAVED reloads the saved file with a max age of
            // 86,400,000 ms, and any other status does nothing.
            PlaylistStatus status = Audio556992_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 3600 * 1000L);
            }
        }
    }

    // Resume
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Pause
    @Override
    public void onPause()
    {
        // Saves the scroll position and current track on every pause so restoreListIndex can
        // return to them.
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Called by the base activity for a delayed ad request; it asks for a content ad into the same
     * container as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Ask for an ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    // Stop
    @Override
    public void onStop()
    {
        // Undoes onStart in the same order: save, cancel sync, unbind, unregister, then reset view
        // state.
        super.onStop();

        // Skipped while the manager is saving or expanding so this request does not overlap one
        // already under way.
        if (playlistExpandable && !Audio556992_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stop the async cache sync task
        if (cacheSyncTask != null)
        {
            // Cancel it so that onPostExecute() does not get called
            cacheSyncTask.cancel(true);
            // Dropped so a later startCacheSync creates a new task.
            cacheSyncTask = null;
        }

        // bindPending stays true after a successful connection, so this unbinds both pending and
        // active connections.
        if (bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        // Unregistered and nulled so onStart registers a fresh receiver.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the blink and leaves the time label visible.
        stopBlinking();

        // Forces fresh lookups after a restart: setTrackTitle finds the title view again and
        // updatePlayerUi finds the seek bar.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so no spinner request survives the stop.
        hideRefreshMenu();
    }

    // Destroy
    @Override
    public void onDestroy()
    {
        // Cancelling stops a running fetch; pendingTrackInfoItem is cleared so nothing refers to a
        // finished request.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();

    }

    // Retained state
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saved state
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        // Each key here is read back in onCreate.
        super.onSaveInstanceState(savedState);

        // Only written while a fetch is pending; onCreate then treats track info as pending.
        if (pendingTrackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadStatusPageUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise
        // TrackInfoScrollY is not written and onCreate uses 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An empty body without a super call, so nothing runs when the user leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // NOP
    }

    // Playlist Manager

    private void expandPlaylist()
    {
        // The manager receives the track arrays as resource ids in the extras instead of a built
        // list.
        Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556992_PlaylistManager.class);

        // The builder gets only folder, modes and activity class, and its result is handed to the
        // manager as the current playlist before the service starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio556992/playlist_2";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio556992_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556992_track_files);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556992_track_titles);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556992_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556992_track_types);

        // The same file name is used by loadPlaylist, savePlaylist and the reload intent in
        // download-and-play.
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556992_playlist.json");

        boolean saveAfterExpanding = true;
        // Asks the manager to save the list after expanding, so PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshMenu.
        showRefreshMenu();
    }

    // Adapter

    // Brings the rows' cache states in line with the cache and the player, once both the list and the cache service are there.
    private void startCacheSync()
    {
        // Cancelling the previous task first means only the newest sync can refresh the list,
        // since a cancelled task skips onPostExecute.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads playlist, audioService and cacheService
        // through owner.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    private void refreshAdapter()
    {
        // Runs even when trackList is null; the task itself does nothing until cacheService
        // exists.
        startCacheSync();
        // Update the adapter
        if (trackList == null)
        {
            return;
        }

        // The adapter is created once; later calls only hand it the new playlist, so the
        // RecyclerView keeps one adapter.
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556992));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position, if needed
        restoreListIndex();

        // Auto-start playback if needed
        if (playlist != null && audioService != null)
        {
            // The track plays only if the service is stopped, or paused on a different playlist.
            // If it is paused on this same playlist, the request is dropped so the paused track is
            // not replaced. Either way autoPlayTrack is reset.
            if (autoPlayTrack >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean existingPlaylist = playlist.matches(serviceList);
                if (audioService.isStopped() || (audioService.isPaused()
                        && !existingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoStartPending)
            {
                // Same start rule as autoplay, but for track 0.
                Playlist serviceList = audioService.getPlaylist();
                boolean existingPlaylist = playlist.matches(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !existingPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending it returns before the flag reset below.
                return;
            }

            // Reached after an autoplay or auto-start decision; clears the request whether or not
            // playback started.
            autoStartPending = false;
        }
    }

    /**
     * Runs off the main thread over every playlist row that has a cache entry: it corrects the
     * availability flag from whether the cached file exists, queues auto-downloads, and mirrors
     * the player's state onto the current track. It returns a Boolean that says whether anything
     * changed; onPostExecute, on the main thread, then refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; set by startCacheSync before execute.
         */
        Audio556992 owner;

        /**
         * An empty cancel hook; after cancellation neither this nor onPostExecute changes
         * anything.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Playlist and player service are read once into locals, so a playlist swapped on the
            // main thread does not change which list this pass walks; cacheService is read through
            // owner on every use.
            Playlist currentPlaylist = owner.playlist;
            AudioService currentService = owner.audioService;
            boolean changes = false;
            if (currentPlaylist != null && owner.cacheService != null)
            {
                // Cached files count only when caching is enabled; when it is disabled every
                // downloaded entry is marked unavailable below.
                boolean autoRetain = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (currentService != null)
                {
                    // On a different playlist the current item is AudioItem.empty(), so no row is
                    // treated as the playing track.
                    boolean isSamePlaylist = currentPlaylist.matches(currentService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Checked once per row so onStop's cancel ends the loop quickly.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem currentItem2 = currentPlaylist.getItem(i);
                        if (currentItem2 != null)
                        {
                            String filepath = currentItem2.uri;
                            boolean sameTrack = currentItem2.matches(currentItem);
                            // Rows without a cache entry are skipped for the availability fixes
                            // but still reach the playing-state mirroring below.
                            if (owner.cacheService.hasEntry(filepath))
                            {
                                CacheItem info = owner.cacheService.getItem(filepath);
                                // An entry marked downloaded whose file is gone, or with caching
                                // disabled, is marked unavailable. Example: the user cleared
                                // storage, so isCached is false and setAvailable(false) runs.
                                if (info.downloaded)
                                {
                                    boolean hasCache = autoRetain && owner.isCached(info.fileName);
                                    if (!hasCache)
                                    {
                                        owner.cacheService.setAvailable(filepath, false);
                                        changes = true;
                                    }
                                }
                                else if (info.state == CacheState.DOWNLOADED)
                                {
                                    // State DOWNLOADED without the downloaded flag: an existing
                                    // file makes it available again, otherwise the state goes back
                                    // to NONE; both count as a change.
                                    boolean hasCache = autoRetain && owner.isCached(info.fileName);
                                    if (hasCache)
                                    {
                                        owner.cacheService.setAvailable(filepath, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setState(filepath, CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                CacheState state = info.state;
                                // With auto-download on, queued rows start downloading unless the
                                // item cannot be downloaded or is a live stream.
                                if (autoDownload && state == CacheState.QUEUED)
                                {
                                    if (currentItem2.isDownloadable() && !currentItem2.kind.isLiveStream())
                                    {
                                        owner.cacheService.downloadFile(currentItem2.uri);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!isSamePlaylist || !sameTrack))
                                {
                                    // PLAYING or STREAMING on a row that is not the service's
                                    // current track is stale, so it becomes STOPPED.
                                    owner.cacheService.setState(filepath, CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves it unchanged.
                            if (isSamePlaylist && sameTrack)
                            {
                                if (currentService.isPlaying())
                                {
                                    if (currentService.isStreaming())
                                    {
                                        owner.cacheService.setState(filepath, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setState(filepath, CacheState.PLAYING);
                                    }
                                    changes = true;
                                }
                                else if (currentService.isPaused())
                                {
                                    owner.cacheService.setState(filepath, CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the availability fixes run; there is no
                    // auto-download and no playing-state mirroring.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem currentItem = currentPlaylist.getItem(i);
                        if (currentItem != null)
                        {
                            String filepath = currentItem.uri;
                            if (owner.cacheService.hasEntry(filepath))
                            {
                                CacheItem info = owner.cacheService.getItem(filepath);
                                if (info.downloaded)
                                {
                                    boolean hasCache = autoRetain && owner.isCached(info.fileName);
                                    if (!hasCache)
                                    {
                                        owner.cacheService.setAvailable(filepath, false);
                                        changes = true;
                                    }
                                }
                                else if (info.state == CacheState.DOWNLOADED)
                                {
                                    boolean hasCache = autoRetain && owner.isCached(info.fileName);
                                    if (hasCache)
                                    {
                                        owner.cacheService.setAvailable(filepath, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setState(filepath, CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changes;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast cannot see null, because doInBackground always returns a boolean.
            Boolean changes = (Boolean) result;
            // A cancel that arrives after the background work still blocks the refresh.
            if (!isCancelled())
            {
                // If there were any changes, update the adapter
                if (changes && owner.trackList != null)
                {
                    RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null)
                    {
                        // A full refresh, because the task does not record which rows changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Handle clicks on the list

    @Override
    public final void onTrackSelected(int position)
    {
        // Ignore invalid positions
        if (position < 0)
            return;

        // Plays the tapped row; playTrack also makes it the playlist's current index.
        playTrack(position);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    // Context menus
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Builds the long-press menu for the row at index.
        AudioItem item;

        // Ignore invalid positions
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        // A valid index can still return null; the header then falls back to the generic title and
        // the info entry is left out.
        item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices that report telephony.
        if (ringtoneEnabled && hasTelephony())
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);

        // current is true only when the service plays this playlist and the row is its current
        // index; isPlayingCurrentPlaylist ensures audioService is non-null before the playing and
        // paused checks run.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
        // The cache entries depend on whether the item can be downloaded, its cache record (null
        // without the cache service), and whether the row is the one playing or paused.
        AudioCacheService.addContextMenuItems(menu, index,
                item != null && item.isDownloadable() && !item.kind.isLiveStream(),
                (cacheService != null && item != null) ? cacheService.getItem(item.uri) : null,
                current && audioService.isPlaying(), current && audioService.isPaused());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        // The item id is the playlist index given to menu.add; -1 means the item was not built by
        // this menu.
        final int itemIndex = item.getItemId();
        int groupId;

        // Ignore invalid positions
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();

        switch (groupId)
        {
            case GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;

                    // If a playlist doesn't exist, we can't share an item
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // buildShareText returns an empty string when the item has no title
                            // and no uri; the app-name text replaces it.
                            String textToShare = buildShareText(audioItem);
                            if (textToShare.length() == 0)
                            {
                                textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // When settings can already be written it goes straight to the storage step;
                    // otherwise it asks for settings first, and onActivityResult continues from
                    // there.
                    if (canWriteSettings())
                        requestStorageThenSet(GROUP_RINGTONE, itemIndex);
                    else
                        requestSettingsThenSet(GROUP_RINGTONE, itemIndex);
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSet(GROUP_NOTIFICATION_SOUND, itemIndex);
                    else
                        requestSettingsThenSet(GROUP_NOTIFICATION_SOUND, itemIndex);
                }
                break;

            case GROUP_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSet(GROUP_ALARM_SOUND, itemIndex);
                    else
                        requestSettingsThenSet(GROUP_ALARM_SOUND, itemIndex);
                }
                break;

            case GROUP_INFO:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // Stored before showDialog because onPrepareDialog reads it to start the
                        // fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PENDING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }

                }
                break;

            case GROUP_REMOVE_FROM_CACHE:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // Deletes directly when bound; otherwise sends a DELETE intent so the
                        // cache service does it when it starts.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            // Send intent to AudioCacheService to do the delete
                            Intent intent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD_TRACK:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    // Live streams and items that cannot be downloaded are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            // Send intent to AudioCacheService to do the download
                            Intent intent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                            // AUTOPLAY false marks a download without playback afterwards.
                            intent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLiveStream())
                    {
                        // Builds a PLAY intent for this track, wraps it in a PendingIntent and
                        // hands it to the cache service to fire after the download.
                        PendingIntent notificationIntent = null;
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones; with flags 0 an equal intent under the same code would reuse the
                        // existing PendingIntent and its old extras.
                        int uniqueId = RequestCodeGenerator.next();

                        // Set up what we want to do once the track is downloaded
                        Playlist localPlaylist = playlist;
                        String localTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev614087.app999747.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_MANAGER_PREFIX", Audio556992_PlaylistManager.getActionPrefix());
                        if (localTitle != null && !localTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev614087.app999747.extra.TITLE", localTitle);
                        }

                        // A second PendingIntent, for reloading the saved playlist file, travels
                        // inside the play intent as PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio556992_PlaylistManager.createLoadIntent(this, "Audio556992_playlist.json");
                        intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        notificationIntent = PendingIntent.getService(this, uniqueId, intent, 0);
                        if (notificationIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // With the cache service bound the download starts directly with
                                // the play intent attached; otherwise the same PendingIntent goes
                                // in an AUTOPLAY download intent.
                                cacheService.startDownload(audioItem.uri, false, true, notificationIntent);
                            }
                            else
                            {
                                // Send intent to AudioCacheService to do the download
                                intent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(intent);
                            }

                            getEventTag();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Shown only when no PendingIntent could be created.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_PLAY_TRACK:
                playTrack(itemIndex);
                getEventTag();
                getActivityTitleForAnalytics();
                break;

            case GROUP_START_TRACK:
                playTrack(itemIndex);
                getEventTag();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE_TRACK:
                // Pause playback, if currently playing the selected track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_STOP_TRACK:
                // Stop playback, if currently playing the selected track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_RESTART_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    // For the current track it seeks the player to 0 and records position 0 in the
                    // cache service; for any other track it only records position 0. The list
                    // refreshes only when one of these ran.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        // Seek to the start of the current track
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getItemUri(itemIndex), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getItemUri(itemIndex), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        // Used without a null check, as elsewhere.
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Any handled group returns true, even when its guard skipped the action.
        return true;
    }

    // Permission management
    private void requestStorageThenSet(int type, final int itemIndex)
    {
        // Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
        // know which sound to set. If storage permission is missing it asks for it; otherwise it
        // sets the sound at once and clears the pending request.
        permissionRequest = type;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED)
        {
            // True after an earlier denial, so an explanation dialog is shown before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is permissionRequest, equal to type,
                                        // which onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio556992.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing forgets the request so a later
                                        // result cannot set a sound.
                                        permissionRequest = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequest = -1;
                                permissionItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed; the group id is used directly as the request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Maps the menu group to the matching RingtoneManager type.
            switch (type)
            {
                case GROUP_ALARM_SOUND:
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_RINGTONE:
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            permissionRequest = -1;
            permissionItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The three sound groups are this activity's request codes; any other code goes to the
        // superclass.
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                // An interrupted request delivers empty grantResults, which counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including the superclass codes, so a stale index is never
        // reused.
        permissionRequest = -1;
        permissionItemIndex = -1;
    }

    private void requestSettingsThenSet(int type, final int itemIndex)
    {
        // Shows an explanation first; OK opens the system write-settings screen for this package
        // with request code 50, and the pending fields are kept for onActivityResult.
        permissionRequest = type;
        permissionItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app999747"));

                                // Open the relevant Settings page; the pending request
                                // is finished in onActivityResult()
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequest = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission needs no runtime grant, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // Track info
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog; saved across recreation and re-applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; OK and cancel clear it, and onCreate restores it.
     */
    boolean showingTrackInfo;

    /**
     * The running info fetch, if any; the cancel path, showTrackInfo and onDestroy clear it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * Callback target for the info fetch; it clears the task fields at once and posts the dialog
     * work to the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // The info has been fetched; switch to the main thread to show it
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a new one.
                    removeDialog(DIALOG_PENDING_TRACK_INFO);

                    // Fills the trackInfo fields read by onPrepareDialog for DIALOG_TRACK_INFO.
                    applyTrackInfo(item, metadata);

                    // Set scroll to top since this is the first time the dialog is displayed
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadStatusPage(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url; otherwise true unless url equals the stored one. Example: stored null
     * and url "x" gives true.
     */
    private boolean isDifferentFromLastBadStatusPage(String url)
    {
        return url != null && !url.equals(lastBadStatusPageUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each managed dialog once; onPrepareDialog fills it before every showing.
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_PENDING_TRACK_INFO:
                // An indeterminate progress dialog; its content is started in onPrepareDialog.
                ProgressDialog pendingDialog = new ProgressDialog(this);
                dialog = pendingDialog;
                String message = getString(R.string.getting_track_info);
                pendingDialog.setMessage(message);
                pendingDialog.setIndeterminate(true);
                // Back-press cancels the running fetch and removes the dialog; with no task
                // running the cancel does nothing more.
                pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PENDING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // The dialog box has not been created, so create it
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int item)
                            {
                                // Both OK and cancel clear the flag so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Prepare a dialog box for display
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before each showing of a managed dialog.
        super.onPrepareDialog(id, dialog);

        // Populate the dialog with info before it is shown
        switch(id)
        {
            case DIALOG_PENDING_TRACK_INFO:
                AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // Live streams fetch stream info only for a uri different from
                    // lastBadStatusPageUrl; otherwise the dialog opens at once with empty
                    // metadata.
                    if (item.kind.isLiveStream())
                    {
                        boolean isNewTrack = isDifferentFromLastBadStatusPage(item.uri);
                        if (isNewTrack)
                        {
                            pendingTrackInfoItem = item;
                            Audio556992StreamInfoListener callback = new Audio556992StreamInfoListener(this, item);
                            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(callback);
                            trackInfoTask = liveTask;
                            liveTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        // Assets and remote files are read by different tasks but report to the
                        // same listener.
                        Audio556992TrackTagsListener callback = new Audio556992TrackTagsListener(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                // Without a playlist the folder falls back to the one used at
                                // build time.
                                String folder = (playlist != null) ? playlist.folder : "Audio556992/playlist_2";
                                // Joins folder and uri unless the folder is null or empty.
                                // Example: folder "Audio556992/playlist_2" and uri "a.mp3" give
                                // "Audio556992/playlist_2/a.mp3".
                                String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed.
                                assetTask.execute(getAssets().openFd(fullPath));
                            }
                            catch (IOException ex)
                            {
                                // On failure the fetch state is cleared and a runnable is posted
                                // to show the item without tags.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio556992UntaggedTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            // Any non-asset item is fetched by uri.
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, for instance after its state was lost, an error
                    // runnable is posted instead.
                    if (handler != null)
                    {
                        handler.post(new Audio556992TrackInfoErrorRunnable(this));
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set, which showTrackInfo does before
                // showDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows or hides its heading, separator line and text
                    // together, so an empty field leaves no gap; album, year, shoutcast and
                    // description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the content
                            // height is known; the offset is 0 for a fresh dialog and the saved
                            // value after recreation.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    // Activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestSettingsThenSet; resultCode is
        // ignored and canWriteSettings checks the real permission.
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    // Granted: continue with the storage step for the remembered sound and index.
                    if (permissionRequest != -1 && permissionItemIndex != -1)
                        requestStorageThenSet(permissionRequest, permissionItemIndex);
                }
                else
                {
                    permissionRequest = -1;
                    permissionItemIndex = -1;
                }
            }
            break;

            default:
                break;
        }

        // Every result also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for ringtones. Only then does SetRingtoneService get the item, folder and type.
     * Each failed check shows its own toast.
     */
    private void setSound(int itemIndex, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null)
                {
                    if (item.kind.isLiveStream())
                    {
                        // Cannot set a live stream as sound
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Initiate an intent to handle setting the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Notify that the storage is not available
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        // Only the three RingtoneManager types are valid; any other value throws, so callers pass
        // only those.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted()
    {
        // Compares the external storage state with MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text: title, then album, artist and year in parentheses, then the uri when
     * shareable. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". With no
     * title the uri alone is used.
     */
    private String buildShareText(AudioItem item)
    {
        String textToShare = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one detail exists; the details keep the
                // order album, artist, year, separated by commas.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The shareable uri is appended after a space.
                if (item.hasShareableUri())
                    title = (title.length() > 0 ? title + " " : title) + item.uri;

                textToShare = title;
            }
            else
            {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    textToShare = item.uri;
            }
        }

        // Only non-empty text is wrapped in the listening_to string; an empty result lets callers
        // use their own fallback.
        return (textToShare.length() > 0) ? getString(R.string.listening_to, textToShare) : textToShare;
    }

    @Override
    public void onClick(View v)
    {
        // A single listener for all controls, dispatching on the view id.
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the service this playlist and starts its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventTag();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.prev)
            {
                // When the service plays this playlist it receives the previous command; otherwise
                // only the local current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    // Send "previous" message to the player
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                // Next mirrors previous, but advances locally with AdvanceType.MANUAL.
                if (isPlayingCurrentPlaylist())
                {
                    // Send "next" message to the player
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL toggles to SHUFFLE, and any other mode goes back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    private void showRefreshMenu()
    {
        // With the menu built, the refresh item shows a progress view; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenu()
    {
        // Clears both the spinner and any deferred request.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated fresh each time; refreshItem is reassigned below, so a spinner
        // deferred earlier is applied here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share item is pinned to the toolbar with its share icon.
                int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(flags);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(flags);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item; otherwise refreshItem is nulled so
        // showRefreshMenu only defers.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshMenu();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the superclass as well to add child menu groups
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu radio item that matches the effective shuffle mode, and below the one
        // for the repeat mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int idToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(idToCheck);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF is the default check, covering any repeat mode not named in the switch.
                int idToCheck = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }

                item = sub.findItem(idToCheck);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Repeat items need a playlist to count as handled; the shuffle items set handled to
        // false, so the superclass also receives them.
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    String msg = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    String msg = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    String msg = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    handled = true;
                }
                break;


            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;


            // Playlist manager support
            case R.id.refresh:
                // Save the current scroll position
                saveListState();

                expandPlaylist();

                getEventTag();
                getActivityTitleForAnalytics();
                handled = true;
                break;


            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;


            case R.id.share:
                String textToShare = "";
                // Prefers the service's now-playing text and current uri; without a current track
                // it falls back to the playlist's current item, and then to the app name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    AudioItem currentItem = null;
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        textToShare = getString(R.string.listening_to, title);

                    // Add the audio track path
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (textToShare.length() > 0)
                            textToShare += " ";
                        textToShare += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    textToShare = buildShareText(playlist.getCurrentItem());
                }

                if (textToShare.length() == 0)
                {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);

                handled = true;
                break;


            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }

        // Unhandled items, and the shuffle items, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and its playlist matches this one; callers use it as
        // a guard before dereferencing audioService.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Always updates the playlist's current index; playback starts only when the adapter returns
     * an item and the service is bound.
     */
    private void playTrack(int trackIndex)
    {
        // If a playlist exists, be sure to set the correct current track
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the AudioItem selected in the list
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The item comes from the adapter, so an index the adapter does not know gives null and no
        // playback.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            // Hands the service this playlist, resets its error count and clears start-paused,
            // then sends PLAY with the track index.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStartPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Look up the title view again on the next update
            trackTitleView = null;
            // Without a connection it binds with the play intent and the connection callback
            // updates the UI; otherwise the UI updates now.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Repeat and shuffle modes live in this named preference file; the list position uses
        // getPreferences, the activity's own file.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app999747.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the preferences, then shows
     * an optional toast; the saved value wins in getEffectiveRepeatMode afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // Store the mode in the current playlist, if it exists
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the UI
        updateRepeatIndicator(mode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next read already sees the mode.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        // Store the mode in the current playlist, if it exists
        if (playlist != null)
        {
            // Switching to SHUFFLE reshuffles the activity's playlist.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the one just
            // shuffled, or when the activity has no playlist; a service list with the same order
            // is left as is.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
            {
                serviceList.shuffle();
            }
        }

        // Update the UI
        updateShuffleIndicator(mode);

        // Save the playlist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // readSavedRepeatMode gives OFF when nothing is stored, so the playlist, service and OFF
        // fallbacks apply only if it returns null.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        // Same resolution as the repeat mode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Restore the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Restore the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    // Restore the last list position
    private void restoreListIndex()
    {
        // Scrolls to the stored "listIndex", or to 0 when nothing is stored.
        int currentTrack = 0;

        // Get the last list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            currentTrack = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentTrack);
            }
        }
    }

    // Save the scroll position and current track
    private void saveListState()
    {
        // Stores the first fully visible row, or 0 when RecyclerView.NO_POSITION is returned
        // because no row is fully visible, plus the player state and current track when a playlist
        // exists.
        if (layoutManager != null)
        {
            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisItem == RecyclerView.NO_POSITION)
            {
                firstVisItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no total-time view.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is set even when the view is missing, so onSaveInstanceState keeps the latest
        // text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible; BlinkHelper repeats it
     * while started.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (progressBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    private void startBlinking()
    {
        // Starts only when the time view exists and makes the label visible first.
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        // The label is forced visible so a stop in the middle of a blink does not leave it hidden.
        if (blinker != null)
        {
            blinker.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or with an empty name; otherwise checks that the file at the
     * cache service's path exists.
     */
    private boolean isCached(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Fills the dialog fields; with stream metadata the song title goes under the item title after
     * a blank line and a five-line listener summary is built. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        if (metadata != null && metadata != ShoutcastMetadata.empty())
        {
            // Uses the platform line separator between lines.
            String nl = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Set Shoutcast info
            trackInfoShoutcast =
                    getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Clear previous info
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis)
    {
        // Formats milliseconds through TimeFormat.
        return TimeFormat.format(millis);
    }

    private static boolean isAutoRefreshEnabled()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    /**
     * Always false; the player connection passes it to setStartPaused, so the service is told not
     * to start paused.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Refreshes the seek bar and time label from the player, reposting itself every 1000 ms while
     * playing; it stops once the seek bar is gone or playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 goes to the bar unchanged, while the label shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                isDebugEnabled();
            }
        }
    };

    private void showPlayPause(boolean playing)
    {
        // The pause button shows only when playback is on and the service is on this playlist;
        // otherwise play shows.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it primaryColor; every other mode resets
        // the shuffle icon and tints it secondaryColor.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; active
        // modes get primaryColor and OFF gets secondaryColor.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later two-argument call replaces this filter, so ALL_TRACKS ends up
                    // tinted with primaryColor.
                    view.setColorFilter(ThemeHelper.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Syncs both indicators with the effective modes, which prefer the saved preferences.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up on each call because onStop nulls the cached one.
        seekBar = findViewById(R.id.seekbar);

        if(this.seekBar != null)
        {
            // With the service on this playlist the bar is enabled and filled; otherwise every
            // control goes back to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // If no current track title is known, set it here
                    boolean needTrack = true;
                    // The title is kept only when the view is cached and statusText is a real
                    // title rather than the no_track placeholder.
                    if (trackTitleView != null && statusText != null)
                    {
                        if (statusText.equals(getString(R.string.no_track)) == false)
                            needTrack = false;
                    }

                    if (needTrack)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the player only while it plays this playlist, but the time
                // label always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                showPlayPause(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                showPlayPause(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Update the adapter
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Playlist loading
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PLAYLIST_NOT_LOADED
        // triggers an expansion.
        Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.action.LOAD", null, this, Audio556992_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556992_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // Playlist saving
    private void savePlaylist()
    {
        // The list to save is handed over through the manager's static current playlist before the
        // service starts.
        Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.action.SAVE", null, this, Audio556992_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556992_playlist.json");

        Audio556992_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Player and cache service connections

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The binder is a ServiceBinder whose serviceReference yields the service instance.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Note that we've bound the service,
            // then cast it to the correct local class
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshed now that audioService is set, since onStart's call ran without it.
            updatePlayerUi();
            isDebugEnabled();

            // Blinking is only needed in the paused state, so start it here
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // If the service's playlist matches this one, the activity adopts the service's
                // object so both share one list; a different non-empty list is left alone; an
                // empty or missing one is replaced by this playlist.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.matches(serviceList))
                    {
                        // Switch to the service playlist
                        playlist = serviceList;

                        audioService.errorCount = 0;
                        audioService.setStartPaused(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStartPaused(isCacheEnabled());
                }

                isCacheEnabled();

                // Autoplay wins over auto-start; both are cleared once a track is started.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The service may supply the fallback modes, so the indicators are updated after
            // connecting.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the cache service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.mergeAndDeleteFile("audio_cache.dat");
            cacheService.selectCache("Audio556992_cache.dat");
            startCacheSync();
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A pending action is dropped once the cache service is gone.
            pendingAction = null;
            isCacheEnabled();
        }
    };

    // Broadcast receivers

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev614087.app999747.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service is playing this playlist.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev614087.app999747.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Playing refreshes the whole player UI, shows pause and stops the blink.
                    case Playing:
                        isAutoRefreshEnabled();
                        updatePlayerUi();
                        showPlayPause(true);
                        stopBlinking();
                        break;

                    // Paused shows play and makes the time label blink.
                    case Paused:
                        showPlayPause(false);
                        startBlinking();
                        break;

                    // Stopped resets the bar, shows play and blanks the title unless it is already
                    // the no_track placeholder.
                    case Stopped:
                        // Reset the seekbar
                        resetSeekBar();
                        showPlayPause(false);

                        stopBlinking();

                        // Clear the track title
                        boolean clearText = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (clearText)
                            setTrackTitle("");
                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the progress to 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        showPlayPause(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev614087.app999747.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app999747.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                else
                {
                    isDebugEnabled();
                }
            }
            else if ("com.mivorio.dev614087.app999747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; a stopped service blanks a real title
                // instead of showing new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlayerState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev614087.app999747.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev614087.app999747.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title.
                String errorText = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private void resetSeekBar()
    {
        // Looks up the seek bar if needed, resets it to 0 and shows "0:00".
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Applies the manager's results: LOADED and EXPANDED swap in the new playlist,
            // NOT_LOADED starts an expansion, and ERROR may hide the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: false without a service or when the service holds a
                // different playlist; true when the service's list is null or matches this one.
                boolean isCurrentPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio556992_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The loaded list gets the effective modes, so saved preferences override what
                    // the file stored.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist runs before the adapter refresh so the list already has the
                    // service's current track.
                    mergePlaylist(playlist);
                    refreshAdapter();

                    updateModeIndicators();

                    // Save the playlist so it can be re-loaded
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    isAutoRefreshEnabled();

                    updatePlayerUi();
                    isDebugEnabled();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the arrays are expanded instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // asked the manager to save after expanding.
                boolean isCurrentPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio556992_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshAdapter();

                    updateModeIndicators();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    isCacheEnabled();
                }

                // Hidden whether or not a playlist came back.
                hideRefreshMenu();
            }
            else if ("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status name is unknown; only ERROR_EXPANDING has an
                    // effect, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service the new list, carrying over the service's current track when the service
     * held an earlier version of the same list; a service on an unrelated list is left unchanged.
     */
    private void mergePlaylist(Playlist newList)
    {
        Playlist existingList = null;
        int existingSongIndex;

        // Nothing happens without a service or a new list.
        if (audioService != null && newList != null)
        {
            existingList = audioService.getPlaylist();
            if (existingList != null)
            {
                Playlist.syncState();
                // If the service's playlist is not the activity's playlist, check whether
                // the new playlist is an update of the service's playlist.
                if (!existingList.isSameObject(playlist))
                {
                    // Callers assign the new list to the playlist field first, so this compares
                    // the service's list with newList; a non-matching list returns without
                    // touching the service.
                    if (!existingList.matches(newList))
                    {
                        return;
                    }

                    // Find the current track in the new playlist
                    existingSongIndex = existingList.getCurrentIndex();
                    // The stored index is trusted only if its item is the service's current item;
                    // otherwise the current item is searched in the new list, first as an item,
                    // then by uri.
                    if (existingSongIndex == -1 || !AudioItem.sameTrack(existingList.getItem(existingSongIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            existingSongIndex = newList.indexOfItem(currentItem);
                            if (existingSongIndex == -1)
                            {
                                existingSongIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            existingSongIndex = -1;
                        }
                    }

                    // If the new playlist also contains the track, make it the current one
                    if (newList.isValidIndex(existingSongIndex))
                    {
                        newList.setCurrentIndex(existingSongIndex);
                    }
                }

                // Always set the player state
                newList.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist, so the new list is given to it
            // directly.
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }
}
