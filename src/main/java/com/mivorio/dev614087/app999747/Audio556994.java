/*
 * Shows a list of audio tracks with a transport bar and drives playback through a bound
 * AudioService, and download state through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or requested from the Audio556994_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them, so most player state is refreshed from the service on each connection. Long-press menu
 * actions set a track as a system sound after permission steps, share it, show its info through
 * managed dialogs and background lookups, or control its cached download. CacheSyncTask runs off
 * the main thread to bring cache entries in line with files on disk and with the player's state.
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

import java.io.File;
import java.io.IOException;

public class Audio556994 extends MivorioActivity
        implements View.OnClickListener,
                    PlaylistAdapter.TrackClickListener,
                    PlaylistAdapter.TrackContextListener {
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Showing
     * DIALOG_WAIT_FOR_TRACK_INFO is what starts a track-info lookup, because the lookup is
     * launched from onPrepareDialog for that id; DIALOG_TRACK_INFO then displays the strings held
     * in the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
    /**
     * These request codes equal CONTEXT_GROUP_RINGTONE, CONTEXT_GROUP_NOTIFICATION and
     * CONTEXT_GROUP_ALARM (1, 2 and 3). requestStoragePermissionAndSet passes the context group
     * straight to requestPermissions, so onRequestPermissionsResult picks the sound type from the
     * request code alone; changing one set of values without the other breaks that match.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAndSet;
     * onActivityResult reacts only to this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu groups: the group id carries the chosen action and the item id carries the row
     * position, which onContextItemSelected reads back. Groups 1, 2, 3, 4 and 6 are added by
     * onCreateItemContextMenu itself; the higher groups are matched in onContextItemSelected
     * alongside them.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_GET_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_GROUP_TOGGLE_SELECTION = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED_FILE = 19;
    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 marks the index as not yet looked up; onCreate fills it from AppInfo, and the share paths
     * use it to put the app name into the fallback share text.
     */
    int appNameIndex = -1;
    /**
     * pendingRequestCode and pendingTrackIndex remember which sound type and which row the user
     * picked while a permission dialog or the settings screen is open. -1 means nothing is
     * pending; the grant, refusal, cancel and direct-set paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. UI paths test it for
     * null because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the state bundle and compared with the no_track string to decide whether a title from the
     * service may overwrite it.
     */
    private String statusText;
    /**
     * serviceBinding means bindService has been called in this start cycle and an unbind is owed
     * in onStop; serviceBound becomes true only once onServiceConnected has run. onStart checks
     * both so a second bind is not issued while one is outstanding.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBinding = false;
    private Toast toast = null;
    /**
     * Tint colours replaced by applyThemeColors at the end of onCreate and again when the toolbar
     * swatch arrives. accentColor tints active controls; inactiveColor tints the shuffle and
     * repeat indicators while their mode is off.
     */
    private int inactiveColor = -536870913;
    private int accentColor = -536870913;
    private int swatchColor;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Each flag gates both adding its item in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    /**
     * Read and then flipped on each blink tick, so it holds the visibility the next tick will
     * apply.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Track-info dialog content. setTrackInfo fills these, onPrepareDialog renders them, and
     * onSaveInstanceState with onCreate carry them across recreation so a visible dialog is
     * rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the menu choice until showTrackInfo or a
     * cancel clears it. It is parcelled into the state bundle, and onCreate treats a restored
     * value as a reason to load the playlist with a zero age limit.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI compared in isDifferentFromLastBadStatusPage: when a live stream's URI equals it, the
     * info dialog opens with empty metadata instead of starting a network lookup. Saved under the
     * LastBad7Html key.
     */
    volatile String lastBadStatusPageUrl;
    /**
     * True when the track list must be expanded by the playlist manager service instead of being
     * built directly; it decides whether onStop saves and onRestart reloads or expands.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or adapter refresh plays track 0; onCreate resets it
     * to false.
     */
    private boolean playOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationRetained;
    protected LinearLayoutManager layoutManager;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingAction pendingAction;

    protected RecyclerView recyclerView;

    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a spinner request made before the menu item existed, so onCreateOptionsMenu can start it
     * later; it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * lookup callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistAdapter, whichever can play first, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Connection to the playback service. On connect it hands over or adopts the playlist, syncs
     * the controls and performs a pending auto-play; on disconnect only the bound flag is cleared
     * and the old reference stays.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; its get() result can be null, which
            // the later null checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            noteProgressUpdate();

            // A service already paused on this playlist when the screen returns makes the current
            // time blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Playlist hand-off. If the service has no tracks, it takes this activity's list. If
            // its list matches this one, the activity adopts the service's instance so both share
            // one object and the adapter shows that object. A non-matching service list is left
            // alone. refreshCacheStates returns false, so setStartPaused receives false in both
            // branches.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStartPaused(refreshCacheStates());
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setStartPaused(refreshCacheStates());
                        refreshCacheStates();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                refreshCacheStates();

                // An explicit track from the intent wins over playOnConnect; both are cleared
                // after use so a reconnect does not start playback again. This runs only when both
                // playlist and service are present; otherwise the request waits for
                // refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }

            // The indicators read stored preferences first, so they show the saved mode even when
            // the service reports another.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it merges the shared cache file into the service
     * before selecting this screen's own cache file, then starts a CacheSyncTask, which checks
     * nothing until audioCacheService is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDeleteFile("audio_cache.dat");
            audioCacheService.selectCache("Audio556994_cache.dat");
            startCacheSync();
            refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingAction = null;
            refreshCacheStates();
        }
    };
    /**
     * Blink tick: with blinkVisible false, the first tick after start hides the current time, the
     * next shows it, and so on, marking a paused player.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress ticker: updates the seek bar and time label from the service position and reposts
     * itself after 1000 ms while the service is playing. A position of -1 shows 0:00. Once onStop
     * has nulled seekBar, the chain ends without reposting.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosn = audioService.getCurrentPosition();
                    if (currentPosn != -1) {
                        seekBar.setProgress(currentPosn);
                        setCurrentTime(TimeFormat.format(currentPosn));
                    } else {
                        seekBar.setProgress(currentPosn);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                noteProgressUpdate();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556994_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the control bar from a ViewStub, wires the buttons, restores saved state, then loads
     * or builds the playlist depending on whether the track list must be expanded and whether the
     * manager service is already busy. Services are bound in onStart, not here, so the playlist
     * may be ready before or after the service connects.
     */
    @Override
    public void onCreate(Bundle b) {
        // Becomes true when a track-info dialog was visible or a lookup was in progress before
        // recreation; it forces a zero age limit on the playlist load below.
        boolean restoringTrackInfo = false;
        super.onCreate(b);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556994_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated view keeps the id from its own layout rather than taking the
            // stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are looked up once just to attach this activity as click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value already set is kept.
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameIndex(this);
        }

        // Keys read here mirror those written in onSaveInstanceState; a missing TrackInfoScrollY
        // defaults to 0.
        if (b != null) {
            showingTrackInfo = restoringTrackInfo = b.getBoolean("ShowingTrackInfo");
            lastBadStatusPageUrl = b.getString("LastBad7Html");
            pendingTrackInfoItem = b.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            // Restores the visible title at once, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistIsExpandable = b.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnConnect = false;

        // With the manager idle, an expandable list is requested from it and arrives later by
        // broadcast, while a plain list is built from resource arrays right away. maxAge is
        // 24*60*60*1000 = 86,400,000 ms, one day, or 0 when a track-info dialog is being restored.
        // An expandable list also turns on the refresh action.
        if (!Audio556994_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio556994_track_types, R.array.Audio556994_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                final long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // The resource arrays supply files, titles, descriptions and types; the folder
                // prefixes asset paths, and the stored shuffle and repeat modes are applied so the
                // new list agrees with the indicators.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio556994/playlist_4";
                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio556994_track_files,
                        R.array.Audio556994_track_titles, R.array.Audio556994_track_descriptions, R.array.Audio556994_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent; its
            // broadcast is picked up once onStart registers the receiver. On a fresh start the
            // expandable flag is recomputed; after recreation it came from the bundle.
            if (b == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio556994_track_types, R.array.Audio556994_track_files);
            }

            if (Audio556994_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets accentColor from textColor, or from the toolbar theme's primary text colour when
     * textColor is -1, then sets inactiveColor to the theme's secondary text colour, falling back
     * to accentColor. If the theme attribute resolves to 0, accentColor keeps its earlier value.
     * Play, pause, prev, next and the text views get accentColor; shuffle and repeat get
     * inactiveColor until updateShuffleIndicator or updateRepeatIndicator retints them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.obtainThemeStyle(this, themeResId));
            }
        } else {
            this.accentColor = textColor;
        }

        inactiveColor = accentColor;
        int themeResId = ThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.obtainThemeStyle(this, themeResId), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Called with the toolbar's palette colours. swatchColor -1 leaves the control bar background
     * unchanged, but the text colour is still applied, and textColor -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Returns "audio_event"; callers discard the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback and cache services once per start cycle and registers the three local
     * receivers; onStop releases the bindings and receivers taken here. refreshPlayerUi runs
     * before the connection arrives, so the controls first show the disabled, no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // PLAYER_TYPE 0 is sent with the start action; the cache service is bound in the
                // same step so both bindings share the serviceBinding guard.
                Intent serviceIntent = new Intent("com.mivorio.dev614087.app999747.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
                cacheServiceBinding = true;
            }
        }

        // Receivers are nulled in onStop, so each start cycle registers a fresh instance; the null
        // check avoids registering one twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999747.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999747.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999747.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app999747.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Only for expandable lists: the manager's stored status decides whether to expand again or to
     * reload the saved file with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refreshAds();
            final PlaylistStatus status = Audio556994_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position is saved on each pause so restoreListPosition can return to it;
     * configurationRetained is reset so it reports only a retain that happened after this pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving or expanding. The cache sync is cancelled, both services unbound, receivers
     * unregistered, and blinking and the refresh spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio556994_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlink();

        // Nulling titleView makes refreshPlayerUi overwrite the title from the service after the
        // next connection; nulling seekBar stops progressRunnable from reposting and makes
        // refreshPlayerUi look the view up again.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup and drops references before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is recorded only while
     * the info dialog is showing and its scroll view exists; otherwise the key is absent and
     * onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        if (pendingTrackInfoItem != null) {
            b.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        b.putString("LastBad7Html", lastBadStatusPageUrl);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    b.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        b.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    /**
     * Asks the playlist manager service to expand the resource track list. A base playlist with
     * folder, build mode and stored modes is placed in the manager's static slot before the
     * service starts; the resource array ids travel as extras, and SAVE_AFTER_EXPANDING asks the
     * manager to save the result. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status,
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556994_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio556994/playlist_4";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio556994_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556994_track_files);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556994_track_titles);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556994_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556994_track_types);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556994_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Brings the rows' cache states in line with the cache and the player, once both the list and the cache service are there.
    private void startCacheSync() {
        // A running sync is cancelled so only the newest pass reports changes; the task reads the
        // playlist and services straight from this activity when it runs.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and handles a
     * pending auto-play. Auto-play starts only when the service is stopped, or paused on a
     * different playlist, so a paused session of this playlist is not restarted. autoPlayTrack is
     * cleared either way; playOnConnect is cleared after its branch ran. Without a service the
     * request waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio556994));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean fromSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnConnect) {
                final boolean fromSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playOnConnect = false;
        }
    }

    /**
     * Negative positions are ignored; otherwise the tapped row is played.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current, then, if the adapter has an item there and the service is present,
     * hands the playlist to the service and sends a play intent with the index. Without a service
     * only the index changes. titleView is nulled so refreshPlayerUi writes the new title; if the
     * connection is not up yet, binding again lets onServiceConnected refresh the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setStartPaused(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app999747.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, retints the indicator and persists
     * the name with commit, which writes synchronously. The toast appears only for a non-empty
     * message; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local list when switching to SHUFFLE, then the service's list unless it already
     * has the same order as the local one. When both references hold the same object, the first
     * shuffle makes the orders equal, so that list is not shuffled twice. Switching to SEQUENTIAL
     * does not reorder either list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    !(playlist != null ? servicePlaylist.hasSameOrder(playlist) : false)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. getStoredRepeatMode returns null only when the preferences
     * object is null, since a missing key defaults to OFF, so the playlist, service and OFF
     * fallbacks apply only then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: stored value, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key yields OFF. valueOf throws IllegalArgumentException if the stored string is
     * not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same scheme for shuffle: a missing key yields SEQUENTIAL, and an unknown name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), plus
     * the playlist's player state and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the toolbar or removed, and the refresh item is kept only when
     * needRefreshAction is set. Keeping refreshMenuItem lets startRefreshAnimation attach the
     * spinner; a spinner requested before the menu existed starts here. The three-argument super
     * call belongs to MivorioActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared. A repeat mode other than ONE_TRACK or ALL_TRACKS maps to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave result false, so the superclass also sees the item; repeat entries are
     * handled only when a playlist exists. Unhandled ids fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.share: {
                // Share text comes from the service when it has a current track: title Song with a
                // shareable URI u gives the listening_to string for Song followed by " u".
                // Otherwise the playlist's current item goes through buildShareText, and when
                // neither produced text, the app name is put into the listening_to string.
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            // Stop goes through the service as an intent; without a service nothing is sent but
            // the item is still consumed.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }

        return (result) ||
                super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist matches this activity's. Player UI updates and the player
     * receiver are gated on this so playback of another list is not shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row, with each item's id set to the row position. Ringtone
     * is offered only on devices with a phone radio. Cache items are delegated to
     * AudioCacheService.addContextMenuItems with download eligibility, the row's cache entry, and
     * whether this row is the service's current track and playing or paused.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // current is true only when the service plays this playlist, which also keeps
            // audioService non-null for the two calls below.
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            AudioCacheService.addContextMenuItems(menu, position,
                    audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLiveStream(),
                    (audioCacheService != null && audioItem != null) ? audioCacheService.getItem(audioItem.uri) : null,
                    current && audioService.isPlaying(), current && audioService.isPaused());
        }
    }

    /**
     * The item id is the row position; -1 and unknown groups go to the superclass. Sound-setting
     * items first check write-settings access: with it the flow goes on to storage permission,
     * without it the user is sent to the settings screen first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_GROUP_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_GROUP_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_GROUP_ALARM, position);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_GROUP_ALARM, position);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SHARE:
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows the wait dialog; onPrepareDialog starts the
                // lookup.
                case CONTEXT_GROUP_GET_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                    break;

                // Download then play: the play intent carries index, player type, playlist id,
                // manager prefix, title and a pending intent that loads the saved playlist JSON,
                // and is wrapped in a PendingIntent under a fresh request code so separate
                // downloads get distinct pending intents. A bound cache service receives it
                // directly; otherwise the same data goes out in a DOWNLOAD intent with AUTOPLAY
                // true.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.kind.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev614087.app999747.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio556994_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev614087.app999747.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio556994_PlaylistManager.createLoadIntent(this,
                                    "Audio556994_playlist.json");
                            playIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download: a direct call when the cache service is bound, otherwise a
                // DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.kind.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and toggle-selection both start the chosen track.
                case CONTEXT_GROUP_PLAY_TRACK: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_GROUP_TOGGLE_SELECTION: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the row is the current track of the service's
                // playlist; errorCount and the start-paused flag are reset first.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setStartPaused(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case CONTEXT_GROUP_STOP:
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setStartPaused(false);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Restart: on the current track the service seeks to 0 and the cache's stored
                // position is cleared; on other rows only the stored position is reset, which
                // needs the cache service. Rows are redrawn when anything changed.
                case CONTEXT_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // A direct delete when bound, otherwise a DELETE intent to the cache service.
                case CONTEXT_GROUP_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Records the pending sound type and row. Without storage permission it shows a rationale
     * dialog or requests the permission directly, using the context group as request code (1, 2 or
     * 3, matching REQUEST_PERMISSION_*); with permission it sets the sound at once and clears the
     * pending values.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio556994.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio556994.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_GROUP_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; dismissing with back
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm. An empty result array, as from
     * an interrupted request, or a refusal sets nothing. Pending values are cleared on every path,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending choice before showing the dialog, since it must survive the trip to the
     * system settings screen; onActivityResult with REQUEST_WRITE_SETTINGS continues from there.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionsIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev614087.app999747"));
                                startActivityForResult(permissionsIntent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * From API 23 (M), writing system settings needs a user grant checked at runtime; earlier
     * versions report true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Entry point for lookup results, callable from background callbacks: it clears the task and
     * pending item, then posts to the main-thread handler, which removes the wait dialog, fills
     * the info fields, resets the scroll to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem trackInfoTrack, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    setTrackInfo(trackInfoTrack, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadStatusPage(trackInfoTrack.uri);
                }
            });
        }
    }

    /**
     * With real metadata (anything other than the empty() instance, compared by identity) the
     * title gets two line separators and the song title appended, and a multi-line status block is
     * built: online or offline, current and unique listeners, peak, maximum and bitrate. Otherwise
     * the title stands alone. Artist, album and year are set empty, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem trackInfoTrack, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String trackNewline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = trackInfoTrack.title + trackNewline + trackNewline + metadata.getSongTitle();
            } else {
                trackInfoTitle = trackInfoTrack.title;
            }
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + trackNewline
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + trackNewline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + trackNewline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + trackNewline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = trackInfoTrack.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoTrack.description;
    }

    /**
     * False for a null URI, so a live stream without a URI shows empty info instead of starting a
     * lookup.
     */
    private boolean isDifferentFromLastBadStatusPage(String url) {
        return url != null && !url.equals(lastBadStatusPageUrl);
    }

    /**
     * Creates the two managed dialogs. The info view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its fields and scroll view. Closing the info dialog by OK
     * or cancel clears showingTrackInfo; cancelling the wait dialog with a task running cancels
     * it, drops the pending item and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework reshows one after
     * recreation. For the info dialog each section is shown when its string is non-empty and
     * hidden otherwise. For the wait dialog this is where the lookup starts, so a restored
     * pendingTrackInfoItem restarts its lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied after layout by posting; this
                                // happens only on the path where the description is shown, which
                                // then returns.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }

                }
                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO: {
                if (pendingTrackInfoItem != null) {
                    AudioItem audioItem = pendingTrackInfoItem;
                    // Live streams: a URI equal to the last bad status page, or a null URI, shows
                    // empty metadata at once; otherwise a LiveStreamInfoTask is started on the
                    // URI.
                    if (audioItem.kind.isLiveStream()) {
                        if (!isDifferentFromLastBadStatusPage(audioItem.uri)) {
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        } else {
                            pendingTrackInfoItem = audioItem;
                            final Audio556994StreamInfoListener listener = new Audio556994StreamInfoListener(this, audioItem);
                            final LiveStreamInfoTask infoTask = new LiveStreamInfoTask(listener);
                            trackInfoTask = infoTask;

                            infoTask.execute(audioItem.uri);
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        final Audio556994TrackTagsListener listener =
                                new Audio556994TrackTagsListener(this, audioItem);
                        // Bundled assets are opened under the playlist folder, or the default
                        // folder when there is no playlist: folder Audio556994/playlist_4 and uri
                        // a.mp3 give Audio556994/playlist_4/a.mp3. If opening fails, the task and
                        // pending item are cleared and Audio556994UntaggedTrackInfoRunnable is
                        // posted instead.
                        if (audioItem.isAsset()) {
                            final AssetInfoTask infoTask = new AssetInfoTask(listener);
                            trackInfoTask = infoTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String assetFileName = audioItem.uri;
                                String assetFolderName = (playlist != null) ? playlist.folder : "Audio556994/playlist_4";

                                if (assetFolderName != null && !"".equals(assetFolderName)) {
                                    assetFileName = assetFolderName + "/" + assetFileName;
                                }

                                afd = getAssets().openFd(assetFileName);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio556994UntaggedTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Other items are looked up remotely from their URI.
                            final RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // No pending item, for example when showTrackInfo already cleared it, so the
                    // error runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio556994TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Returning from the settings screen: if write access is now granted and a choice is pending,
     * continue with the storage-permission step; otherwise forget the choice. Other request codes
     * just pass to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports true unless TelephonyManager says PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as having a radio.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones a phone radio. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.kind.isLiveStream()) {
                        if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Type names for toasts; a type other than the three RingtoneManager constants throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the title plus a parenthesised list of artist, album and year joined by comma and
     * space, then the URI when shareable, all wrapped in the listening_to string. For example
     * title Song, artist A, album B and a shareable URI u give listening_to of "Song (A, B) u".
     * Without a title the URI alone is used. An empty result is returned unwrapped so callers can
     * detect it and fall back.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null &&
                    trackTitle.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                shareText = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null &&
                        url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    /**
     * Transport buttons. Play hands the playlist to the service and starts at its current index,
     * or 0 without a playlist. Prev and next go through the service only when it plays this
     * playlist; otherwise they move the local current index and redraw the rows. Shuffle toggles;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for each change.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Attaches the spinner to the refresh item when the menu exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu to honour.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on each call since onStop nulls it. When the service plays this
     * playlist it enables seeking, sets the range to the duration, shows position and duration (-1
     * shows 0:00), sets the title when the view is not cached, no title was set, or it shows the
     * no-track text, and starts the ticker while playing. Otherwise the bar is disabled and the
     * controls reset to the no-track state. Without a seek bar nothing changes.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // User drags seek the service only while it plays this playlist; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Requests a load of the saved JSON playlist with maxAge in milliseconds; results come back
     * through PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.action.LOAD", null,
                this, Audio556994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556994_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist object is placed in the manager's static slot before the SAVE request is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.action.SAVE", null,
                this, Audio556994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556994_playlist.json");
        Audio556994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; playing counts only when the service is on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and other values reset the shuffle icon with the inactive tint; SHUFFLE keeps the
     * current drawable and uses the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS ends with the accent tint because the second
     * setColorFilter call replaces the first. OFF and other values use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeHelper.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, updating its text on each call, so repeated toggles show the latest
     * message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons see the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops blinking and leaves the current time visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Zeroes the bar and time label, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for it.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * notePlayerRefresh and noteNowPlayingChanged return true and noteProgressUpdate returns
     * false; none has another effect, and callers ignore the values.
     */
    private static boolean notePlayerRefresh() {
        return true;
    }

    private static boolean noteProgressUpdate() {
        return false;
    }

    private static boolean noteNowPlayingChanged() {
        return true;
    }

    /**
     * Returns false with no other effect; where its result is passed to setStartPaused, the
     * service receives false.
     */
    private static boolean refreshCacheStates() {
        return false;
    }

    /**
     * Player broadcasts are ignored unless the service's playlist matches this one. STATE_CHANGED
     * must carry a PlayerState name in its STATE extra, since valueOf throws on a null or unknown
     * name. The known states update title, buttons, blinking and progress, and rows are redrawn
     * afterwards so the current row reflects the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app999747.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A stop blanks a real title but keeps the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        notePlayerRefresh();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app999747.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.mivorio.dev614087.app999747.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormat.format(currentTime));
                } else {
                    noteProgressUpdate();
                }
            } else if ("com.mivorio.dev614087.app999747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                noteNowPlayingChanged();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614087.app999747.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev614087.app999747.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when one is given.
                final String errorText = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app999747.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlist manager results. LOADED and EXPANDED both adopt the manager's playlist, reapply the
     * stored modes, merge the service's position, rebind the adapter and sync the service when it
     * had no list or a matching one; LOADED also saves the list and refreshes the player UI,
     * EXPANDED stops the spinner. NOT_LOADED triggers an expansion, and an ERROR with
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the list
                // shown until now.
                boolean syncWithService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio556994_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    notePlayerRefresh();
                    refreshPlayerUi();
                    noteProgressUpdate();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                    refreshCacheStates();
                }
            } else if ("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncWithService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio556994_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshCacheStates();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev614087.app999747.Audio556994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service's position onto the newly loaded list. If the service holds a different
     * object whose list does not match, it returns early and the service keeps its own list.
     * Otherwise the current index comes from the service's list, or is looked up in the loaded
     * list by item and then by URI, and a valid index is applied. The player state is copied and
     * the service switches to the loaded list.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.syncState();
                // Callers pass the field playlist itself, which already refers to the loaded list,
                // so this compares the service's list with the loaded one; when they are one
                // object no index mapping is needed.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the track the service
                    // is playing. Example: service index -1 while it plays a track found at
                    // position 5 of the loaded list, so indexOfItem gives 5 and that becomes
                    // current.
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStates();
        }
    }

    /**
     * Background pass that brings each track's cache entry in line with files on disk and with the
     * player's state. activity must be set before execute; the task reads its fields from the
     * worker thread, checks isCancelled between tracks and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio556994 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;
            // Without a bound cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (currentService != null) {
                    boolean isPlayingPlaylist = currentPlaylist.matches(currentService.getPlaylist());
                    // When the service plays another playlist, isPlayingPlaylist is false, so no
                    // row gets a playing state and rows with entries marked PLAYING or STREAMING
                    // are set to STOPPED.
                    AudioItem playingTrack = isPlayingPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(playingTrack);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Repair rules: an entry flagged downloaded whose file is gone, or
                                // with caching disabled, is marked unavailable; an entry in state
                                // DOWNLOADED but not flagged is marked available if its file
                                // exists, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState newState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable non-live
                                // tracks start downloading.
                                if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.kind.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING ||
                                        newState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing list is marked STREAMING, PLAYING
                            // or PAUSED; when the service is neither playing nor paused the row is
                            // left as it is.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the two repair rules run, and entries
                    // needing no repair are skipped with continue.
                    int trackCount = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws the rows on the main thread only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
