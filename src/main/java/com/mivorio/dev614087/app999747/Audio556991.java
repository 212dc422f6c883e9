/*
 * Shows one fixed playlist of audio tracks with player controls, playing them through a bound
 * AudioService and caching them through a bound AudioCacheService. onCreate either builds the list
 * from resource arrays or asks Audio556991_PlaylistManager to load or expand it. The manager
 * reports back by broadcast, and the finished list is read from its static current playlist.
 * onStart binds both services and registers the local receivers, and onStop undoes all of it in
 * reverse. Player broadcasts drive the seek bar, play/pause buttons, title and list rows, and
 * CacheSyncTask reconciles per-track cache states in the background. Ringtone actions pass
 * pendingRequestCode and pendingTrackIndex through the write-settings screen and the
 * storage-permission prompt before SetRingtoneService is started.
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
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks;
 * refreshPlaylistAdapter passes this same object three times into the PlaylistAdapter constructor,
 * so row taps and row context menus come back here.
 */
public class Audio556991 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    /**
     * Registered in onStart for the five player actions and unregistered in onStop, so it only
     * updates the screen while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // Drops every broadcast unless the service's current playlist matches this activity's
            // list. This keeps playback started from another screen from repainting this one, and
            // it also fails while audioService is still null before binding completes.
            if (!isPlayingThisPlaylist())
                return;

            if (STATE_CHANGED_ACTION.equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or is not a PlayerState
                // constant name, so the sender must always include a valid name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // is shown, and the clock is reset to 0:00 before the first position broadcast
                    // arrives.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    // The play button comes back and the elapsed time starts blinking until a
                    // Preparing, Playing or Stopped broadcast calls stopBlink.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        // A real track title is blanked on stop, but the no-track message is left
                        // in place. The same rule is applied to now-playing text below while the
                        // service is stopped.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }

                // Every row is rebound after any state change so the list redraws against the new
                // player state. This relies on recyclerView having been assigned in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlayerUi takes from audioService.getDuration; a missing extra resets
                    // to 0.
                    int position = intent.getIntExtra("com.mivorio.dev614087.app999747.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track string. A real text is suppressed while
                // the service is stopped and a real title is already shown, matching the Stopped
                // branch above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null)
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                        }
                }

                setTrackTitle(nowPlayingText);
            }
            else if (TRACK_CHANGED_ACTION.equals(action)) {
                // nothing to do here
            }
            else if (ERROR_ACTION.equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE");

                // Only a present message replaces the title, and it is also stored in statusText.
                // Because of that, updatePlayerUi later keeps it instead of overwriting it with
                // the service's text.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio556991_PlaylistManager. The loaded or expanded list is not carried
     * in the intent but read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Decided before the playlist field is replaced: true only when the service has no
            // list or is playing the old list, so a service playing another screen's content keeps
            // its list.
            boolean updateService = false;

            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList == null) || serviceList.matches(playlist))
                        updateService = true;
                }

                // The modes are read before the swap. getRepeatMode and getShuffleMode prefer the
                // saved preferences, so the freshly loaded list takes the user's current modes
                // instead of those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist list = Audio556991_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Gives the service the new list object while keeping its current track index
                    // (see syncServicePlaylist); when the service plays an unrelated list this
                    // returns without touching it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back with the applied modes. savePlaylist also republishes
                    // this object as the manager's current playlist.
                    savePlaylist();

                    // audioService is non-null here because updateService can only become true
                    // inside the null check above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerUi();

                    // Restores the paused-state blink, which otherwise starts only on a Paused
                    // broadcast or on service connect.
                    if ((audioService != null) && isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                            startBlink();
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED or as an ERROR_EXPANDING status.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except nothing is saved here (the expand
                // request already asks the manager to save) and the player UI is not refreshed.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList == null) || serviceList.matches(playlist))
                        updateService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist list = Audio556991_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is hidden even when the manager
                // published no list.
                hideRefreshIcon();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // nothing to do here
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Of the error statuses, only a failed expansion changes the UI, by
                        // stopping the spinner that expandPlaylist showed.
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the cache reconciliation off the UI thread. The activity field must be set before
     * execute (startCacheSync does this), doInBackground returns a Boolean saying whether any
     * entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio556991 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Takes local snapshots so the whole loop works on one playlist and one service even
            // if the activity replaces its fields while the task runs.
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changes = false;

            // Brings the cache state of every track in line with the cache settings and the player state.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (currentService != null) {
                    boolean sameList = currentPlaylist.matches(currentService.getPlaylist());

                    // When the service plays another list, the placeholder from AudioItem.empty()
                    // stands in for its current track, so no row of this list is treated as
                    // playing.
                    AudioItem playingItem = sameList ? currentService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    // The loop checks isCancelled on each pass, because startCacheSync and onStop
                    // cancel the running task with interruption.
                    for (int i=0; (i<trackCount) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean playing = item.matches(playingItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Two fields describe a finished download: the downloaded flag and
                                // the DOWNLOADED state. A flagged entry whose file is gone or
                                // whose caching is off is marked unavailable. An entry in
                                // DOWNLOADED state without the flag becomes available if its file
                                // exists, otherwise it is reset to NONE.
                                if (cacheItem.downloaded) {
                                    // the cached file is gone or caching is off
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setAvailable(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                    changes = true;
                                }

                                // Queued entries start downloading only when auto download is
                                // allowed and the track is a downloadable non-live item. PLAYING
                                // or STREAMING entries that are not the service's current track of
                                // this list are set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // its in the queue
                                    if (item.isDownloadable() && !(item.kind.isLiveStream()))
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!sameList || !playing)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // if this is a playing item we should know about that
                            if (sameList && playing) {
                                // The service's current row gets STREAMING, PLAYING or PAUSED by
                                // the player state. When it is neither playing nor paused, the
                                // continue leaves the entry and the changes flag as they are. This
                                // step runs even if the URI had no cache entry.
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming())    // it's only streaming
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                } else
                                {
                                    if (!currentService.isPaused())
                                        continue;
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changes = true;
                            }
                        }
                    }
                } else {
                    // here we don't have to check for a current playing item because nothing is playing

                    int trackCount = currentPlaylist.size();
                    // Without a bound player only the download reconciliation above is applied.
                    // The continue statements skip entries that already agree, so changes stays
                    // false when nothing was touched.
                    for (int i=0; (i<trackCount) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setAvailable(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                // no cache service to update
            }

            // Boxed into Boolean for onPostExecute; it stays false when there is no playlist or no
            // cache service.
            return(changes);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; the unboxing relies on doInBackground always returning a
            // Boolean.
            boolean changes = (Boolean) result;

            // A cancelled task never redraws, so a superseded sync cannot repaint rows after its
            // replacement has started.
            if (!isCancelled() && changes)
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

    private Audio556991.AudioServiceReceiver audioReceiver;
    private Audio556991.SetRingtoneReceiver setRingtoneReceiver;
    private Audio556991.PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list shown in the recycler. It is replaced by loaded or expanded lists, and by the
     * service's own object when that matches on connect, so both then share one current index and
     * order.
     */
    private Playlist playlist;
    /**
     * Null until playerConnection connects. It is not cleared in onStop, only in onDestroy, so
     * code using it must also consider the bound flags.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects; CacheSyncTask does nothing while it is null.
     */
    private AudioCacheService audioCacheService;
    private PendingAction pendingAction;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle. Comparisons with the no-track string decide whether
     * later updates may overwrite it, and it is saved in instance state.
     */
    private String statusText;
    private Audio556991.CacheSyncTask cacheSyncTask;
    /**
     * Created in the constructor and used to post track-info results back to the thread that
     * created the activity.
     */
    private final Handler uiHandler;
    /**
     * Flipped on every blink tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu
     * consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; onRestart and onStop only reload or save in that case.
     */
    private boolean playlistExpandable;

    private boolean retainingConfig;

    // play the first track once the service connects
    private boolean playFirstOnConnect;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once by whichever of refreshPlaylistAdapter or onServiceConnected first runs with
     * both the list and the service present.
     */
    private int autoPlayTrackIndex;

    /**
     * Together with pendingTrackIndex, this carries a ringtone request through the write-settings
     * screen and the permission prompt. Codes 1, 2 and 3 mean ringtone, notification and alarm,
     * and -1 means nothing pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private Toast toast = null;

    /**
     * Starts at a fixed packed color and is overwritten by applyThemeColors whenever a text color
     * is passed in or the toolbar theme supplies one.
     */
    private int toolbarColor = -536870913;
    private int swatchColor;
    private int inactiveTintColor = -536870913;

    /**
     * serviceBound follows the player connection callbacks, while the two BindRequested flags
     * record that bindService was called, so onStop unbinds exactly what onStart or playTrack
     * bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBindRequested = false;

    /**
     * These four switches gate the matching context-menu entries and their handlers; all are
     * initialised to true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * Rotation recorded in onCreate, with -1 meaning not yet read.
     */
    private int lastRotation;

    /**
     * A textColor of -1 means the primary text color is taken from the toolbar theme; if that
     * theme attribute is absent, toolbarColor keeps its previous value. Controls and labels get
     * toolbarColor. Shuffle and repeat get the secondary color, because the update icon methods
     * later tint only their active modes with toolbarColor.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
                toolbarColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.obtainThemeStyle(this, toolbarThemeResId));
        }
        else
            toolbarColor = textColor;

        inactiveTintColor = toolbarColor;
        int toolbarThemeResId = ThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            inactiveTintColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.obtainThemeStyle(this, toolbarThemeResId), toolbarColor);

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarColor);
    }

    /**
     * Reschedules itself on the seek bar every 1000 ms for as long as the service reports playing,
     * so the chain ends by itself on pause or stop and must be restarted by updatePlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none, and the clock then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick from BlinkHelper shows or hides the elapsed-time view according to blinkVisible
     * and then flips the flag, which gives the paused-time blink.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility((View.INVISIBLE));

                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * The timer is stopped only when the time view is known, and the view is then forced visible
     * so a blink never ends on the hidden phase.
     */
    private void stopBlink() {
        if (blinkTimer != null)
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Looks the seek bar up if onStop cleared it, then rewinds both the bar and the clock.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist list) {
        if ((audioService != null) && (list != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.syncState();
                if (!serviceList.isSameObject(playlist)) {
                    // A service playing unrelated content keeps its list: the method returns
                    // before setPlaylist.
                    if (!serviceList.matches(list))
                        return;

                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOfItem(currentItem);
                            if (index == -1)
                                index = list.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }

                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }
                // Copies the player state so saveListPosition stores what the service is really
                // doing.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.errorCount = 0;
        }
    }

    /**
     * False for a missing service, a null or empty name, or a missing file; otherwise it checks
     * the file at the path the cache service builds. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Casts the binder to ServiceBinder and takes the service from its reference. Then it
        // refreshes the UI and shares playlists: an empty service gets this list, and a matching
        // service list replaces this one so both use the same object. Pending autoplay runs last,
        // with autoPlayTrackIndex first and playFirstOnConnect second.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null)
                if (isPlayingThisPlaylist())
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                        startBlink();

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList == null) || (serviceList.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                    } else if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);

                        // The adapter can still be missing when the list arrives before it is set,
                        // hence the null check before rebinding.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);

                        autoPlayTrackIndex = -1;
                        playFirstOnConnect = false;
                    } else if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so onStart rebinds
            // because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // mergeAndDeleteFile is called with the shared file name, then this activity's own
            // cache file is selected before startCacheSync, so the first sync reads entries from
            // that file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.mergeAndDeleteFile("audio_cache.dat");
            audioCacheService.selectCache("Audio556991_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            // Any action that was waiting on the cache service is dropped along with the
            // connection.
            pendingAction = null;
        }
    };

    /**
     * Re-finds the seek bar on each call, because onStop clears it. When the service plays this
     * list, it sets range, time labels and title and installs the seek listener. Otherwise it
     * disables the bar and shows zeros and the no-track text.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown or it is the
                    // no-track text, so an error message set by a broadcast stays visible.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormat.format(length));
                    } else
                        setTotalTime("0:00");

                    // Starts the once-per-second progressUpdater chain only while actually
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player, so progress set by broadcasts
                        // and progressUpdater is not sent back to the service.
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag while another list plays still moves the clock label but
                                // does not seek that other track.
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows pause or play from the live service state, since this branch is reached on
                // every start and connect.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Brings the rows' cache states in line with the cache and the player, once both the list and the cache service are there.
    private void startCacheSync() {
        // Only one sync runs at a time: an earlier task is cancelled before a new one starts, and
        // both the list refresh and the cache connection call this.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use and swaps the list in later, then restores the saved scroll
     * position and handles pending autoplay. The requested track plays only if the service is
     * stopped, or paused on another list. For example, with the service paused on this list and
     * AutoPlayTrack 2, nothing restarts, but the request is still consumed.
     */
    private void refreshPlaylistAdapter() {
        startCacheSync();
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556991));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                boolean playingList = false;

                if (autoPlayTrackIndex >= 0) {
                    playingList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingList))
                        playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playingList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingList))
                        playTrack(0);

                    playFirstOnConnect = false;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0)
            return;
        playTrack(position);

        String eventKey = getEventKey();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index first, so the index also changes when the adapter has no item
     * there or no service is bound. With a service, the list is handed over and the play action
     * with TRACK_INDEX is started. titleView is forgotten so the next title update looks it up
     * again. An unbound service is bound with that same play intent.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : adapter.getItem(position);

        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStartPaused(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio556991.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", position);
            startService(playIntent);

            // look the title view up again on the next update
            titleView = null;

            // After onStop unbinds, the connection is set up again here; with the connection live
            // the UI is refreshed directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    private static String getEventKey() {
        // Lower-casing the literal gives the key "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds shareable text from the item's tags. A title with tags yields "Title (album, artist,
     * year)" with absent parts dropped, for example title Intro and artist Band give "Intro
     * (Band)". A shareable URI is appended after a space. Without a title only the URI is used,
     * whether or not it is shareable. Any non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear) {
                    String albumInfo = itemTitle + " (";
                    if (haveAlbum) {
                        albumInfo += album;

                        if (haveArtist)
                            albumInfo += ", " + artist;
                        if (haveYear)
                            albumInfo += ", " + year;
                    } else if (haveArtist) {
                        albumInfo += artist;

                        if (haveYear)
                            albumInfo += ", " + year;
                    } else if (haveYear)
                        albumInfo += year;

                    albumInfo += ")";

                    itemTitle = albumInfo;
                }

                if (item.hasShareableUri()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += item.uri;
                }

                title = itemTitle;
            } else {
                String source = item.uri;
                if ((source != null) && (source.length() > 0))
                    title = item.uri;
            }
        }

        // An empty result is returned unwrapped, so callers can substitute the app name.
        if (title.length() > 0)
            title = getString(R.string.listening_to, title);

        return title;
    }

    private boolean isPlayingThisPlaylist() {
        // Guards every control that should act only on playback of this list; it is false whenever
        // either side is null.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Encodes the action in the group id and the row position in the item id, and
     * onContextItemSelected decodes both. Ringtone needs telephony. Cache and playback entries
     * come from AudioCacheService.addContextMenuItems, which gets whether the row can be
     * downloaded, its cache entry, and whether it is the service's playing or paused current row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasPhoneService())
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);

        // current is true only when the service plays this list and the row is its current index,
        // so the play, pause and stop flags refer to this row alone.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        AudioCacheService.addContextMenuItems(contextMenu, position,
                (item != null) && item.isDownloadable() && !item.kind.isLiveStream(),
                ((audioCacheService != null) && (item != null)) ? audioCacheService.getItem(item.uri) : null,
                current && audioService.isPlaying(), current && audioService.isPaused());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given to contextMenu.add; -1 marks items this activity
        // did not add.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 1 to 3 share one flow. Without write-settings access the settings screen is
            // requested first (request 50), and onActivityResult continues with the storage
            // permission, which finally calls setAsRingtone.
            case 1: {
                if (ringtoneEnabled)
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else
                        requestWriteSettings(1, position);
                break;
            }
            case 2: {
                if (notificationEnabled)
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else
                        requestWriteSettings(2, position);
                break;
            }
            case 3: {
                if (alarmEnabled)
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else
                        requestWriteSettings(3, position);
                break;
            }
            // Shares the row's now-playing text, falling back to "listening to" plus the app name
            // when the item gives none.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // download and play
            case 11: {
                // Only downloadable non-live items are downloaded. The PendingIntent from
                // buildAutoplayIntent goes with the download, either directly to the bound cache
                // service or as an extra of a DOWNLOAD intent when the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !(audioItem.kind.isLiveStream())) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent autoplayIntent = buildAutoplayIntent(requestCode, playlist, position, audioItem.title);

                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            String eventKey = getEventKey();
                            String activityName = getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // download without playing
            case 12: {
                // Same checks as group 11 but without an autoplay intent, so the track is only
                // cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !(audioItem.kind.isLiveStream()))
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                }

                break;
            }
            // cancel download
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14: {
                playTrack(position);
                String eventKey = getEventKey();
                String activityName = getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(position);
                String eventKey = getEventKey();
                String activityName = getActivityTitleForAnalytics();
                break;
            }
            // pause
            case 16: {
                // Pause and stop act only on the row that is the service's current track of this
                // same list; any other row is ignored.
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio556991.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            // stop
            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio556991.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // retry
            case 18: {
                // Rewinds the stored playback position of the row's URI to 0. If the row is the
                // playing current track, the player also seeks to 0, and the list is redrawn when
                // anything was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // delete
            case 19: {
                // Deletes through the bound cache service when connected, otherwise through a
                // DELETE intent to AudioCacheService carrying the URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev614087.app999747.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Stores the row for onPrepareDialog, and showDialog(3) shows the progress dialog
            // whose preparation starts the tag or metadata lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return(true);
    }

    /**
     * Checks run in order: external storage mounted, a valid row, not a live stream, and telephony
     * present for the ringtone type. The item, the playlist folder and the type then go to
     * SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

            if (audioItem != null) {
                if (audioItem.kind.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by this activity are accepted; any other value
     * throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks if the external storage is currently mounted and ready to access.
     *
     * @return true if external storage is available, false otherwise
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
            return (false);

        return (true);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play always hands this list to the service first, taking playback over from any
            // other list, and starts at the list's current index (0 without a list).
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio556991.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventKey = getEventKey();
                    String activityName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio556991.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio556991.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While this list is playing, previous and next go to the service. Otherwise only
                // the local current index moves and the rows are redrawn, so the next play starts
                // from there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio556991.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio556991.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between sequential and shuffle; tapping repeat cycles
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return (false);

        return (true);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * plays this list, so playback from another screen still shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        int showPause = 0;

        if (isPlaying)
            showPause = (isPlayingThisPlaylist() ? 1 : 0);

        if (playButton == null)
            playButton = this.findViewById(R.id.play);
        if (playButton != null) {
            if (showPause != 0)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; other modes reset
     * the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null)
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both ending with the active toolbarColor tint; OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null)
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorPrimary = ThemeHelper.getThemeColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);

                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Reuses a single Toast, so quick successive mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view lookups in these setters are cached until onStop, playTrack or the first call,
        // so repeated updates avoid findViewById.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view does not exist yet, so it survives into
        // saved state.
        statusText = title;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Asks the manager to read the saved JSON file if it is newer than maxAge milliseconds. The
     * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.LOAD", null, this, Audio556991_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556991_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes a list built without resource arrays, carrying folder, modes and activity class,
     * as the manager's current playlist. It then passes the four resource array ids and asks for a
     * save after expanding. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556991_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio556991/playlist_1";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio556991_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556991_track_files);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556991_track_titles);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556991_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556991_track_types);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556991_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.SAVE", null, this, Audio556991_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", "Audio556991_playlist.json");
        // The SAVE intent carries only the file name, so the list to write must be published as
        // the manager's current playlist before the service starts.
        Audio556991_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before the menu exists there is no item to put the spinner on, so the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void hideRefreshIcon() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // the share action is set to show as action in code as well as in the menu resource
        if ((shareMenuVisible)) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshIcon();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        int itemId = R.id.shuffle_mode_off;
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem itemToMark = subMenu.findItem(itemId);
                if (itemToMark != null)
                    itemToMark.setChecked(true);
            }
        }

        itemId = R.id.repeat_mode_off;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem itemToMark = subMenu.findItem(itemId);
                if (itemToMark != null)
                    itemToMark.setChecked(true);
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.share: {
                String nowPlayingText = "";

                // With a track loaded in the service, its own now-playing text and shareable URI
                // are used. Otherwise the text is built from this list's current item, and the app
                // name is the last fallback.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, statusText);

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null)
                        if (nowPlayingItem.hasShareableUri()) {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";
                            nowPlayingText += nowPlayingItem.uri;
                        }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first, because the rebuilt list is rebound through
                // refreshPlaylistAdapter, which restores it.
                saveListPosition();
                expandPlaylist();

                String eventKey = getEventKey();
                String activityName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * Missing preferences default to OFF; a stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return mode;
    }

    /**
     * Applies the mode to the service, to this list and to the icon, then persists it under
     * REPEAT_MODE with a synchronous commit so getRepeatMode sees it at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    /**
     * Turning shuffle on reshuffles this list. The service's list is reshuffled only when its
     * order differs from this list, so when both share one object it is shuffled once. The mode is
     * stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist otherPlaylist = null;
        if (audioService != null)
            otherPlaylist = audioService.getPlaylist();

        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist == null) || !otherPlaylist.hasSameOrder(playlist))
                    otherPlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private SharedPreferences getPrefs() {
        // A named preference file read by getRepeatMode and getShuffleMode, separate from the
        // per-activity getPreferences store that holds the list position.
        return (getSharedPreferences("com.mivorio.dev614087.app999747.AudioActivity", MODE_PRIVATE));
    }

    /**
     * The saved preference wins. The playlist, the service or OFF are consulted only when getPrefs
     * returns null, because loadRepeatMode otherwise always yields a value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode: the stored mode first, then the playlist, the service and
     * SEQUENTIAL only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored; NO_POSITION (for example an empty list)
            // is stored as 0. The player state and current track are stored alongside when a list
            // exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    int appNameIndex = -1;

    /**
     * Both buttons go to one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending values are recorded first so the rationale dialog and onRequestPermissionsResult
     * can still find the track. With the permission granted, the ringtone is set at once and the
     * pending values are cleared. Otherwise requestCode (1 to 3) is used as the permission request
     * code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio556991.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener,
                        cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the ringtone type and the row comes from pendingTrackIndex.
        // Nothing is set unless the first result is granted, and the pending values are cleared in
        // every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Records the request, then asks for confirmation before opening the system write-settings
     * screen for this package with request code 50; declining or cancelling clears the pending
     * values.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app999747"));

                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener,
                cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M no special access is needed, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                canWrite = false;
        }

        return (canWrite);
    }

    /**
     * Builds a PendingIntent that starts AudioService playing track index in the given list. It
     * carries the manager's action prefix and a nested PendingIntent that reloads the saved
     * playlist file, so the service can rebuild the list without this activity. A fresh request
     * code from RequestCodeGenerator keeps the nested PendingIntent from being merged with an
     * existing equal one.
     */
    private PendingIntent buildAutoplayIntent(int requestCode, Playlist playlistInfo, int index, String title) {
        Intent playIntent = new Intent("com.mivorio.dev614087.app999747.audio.action.PLAY", null, Audio556991.this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev614087.app999747.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
        if (playlistInfo != null)
            playIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_ID", playlistInfo.id);
        playIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_MANAGER_PREFIX", Audio556991_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev614087.app999747.extra.TITLE", title);

        Intent loadIntent = Audio556991_PlaylistManager.createLoadIntent(this, "Audio556991_playlist.json");
        playIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

        return PendingIntent.getService(Audio556991.this, requestCode, playIntent, 0);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio556991_activity_title));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability of the parent screen through the shared static checker with the
        // "material" key.
        return (reachabilityChecker.isReachable(this, "material"));
    }

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * State of the track-info flow: the item being looked up, the running task, and the texts and
     * scroll offset shown in dialog 2, all saved and restored across recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    boolean showingTrackInfo;

    /**
     * Called by the track-info listeners with the finished result. It clears the task and the
     * pending item, then on uiHandler removes progress dialog 3 and shows dialog 2. Artist, album
     * and year are cleared, so only the title, stream status and description sections appear.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable () {
                @Override
                public void run() {
                    removeDialog(3);

                    // Metadata that is null or the very object returned by
                    // ShoutcastMetadata.empty() means only the item title is shown, with no stream
                    // section.
                    if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String separator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        }
                        else
                            trackInfoTitle = audioItem.title;

                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString((metadata.streamStatus == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    boolean newMetadata = isDifferentFromLastBadStatusPage(audioItem.uri);
                }
            });
    }

    /**
     * Checks whether the given source differs from the last one that failed.
     *
     * @param html the source to check
     * @return true if it is not null and not the last failed source
     */
    private boolean isDifferentFromLastBadStatusPage(String url) {
        return ((url != null) && !url.equals(lastBadStatusPageUrl));
    }

    /**
     * volatile because it may be written outside the UI thread; it is saved under LastBad7Html and
     * read back in onCreate.
     */
    volatile String lastBadStatusPageUrl;


    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;

        switch (i) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(i);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the scroll position once the layout is done
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else
            if (id == 3) {
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null) {
                    // A live stream's metadata is fetched unless its URI is the last bad status
                    // page, in which case the info is shown at once with empty metadata.
                    if (audioItem.kind.isLiveStream()) {
                        if (isDifferentFromLastBadStatusPage(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            Audio556991StreamInfoListener listener = new Audio556991StreamInfoListener(this, audioItem);

                            LiveStreamInfoTask metadataTask = new LiveStreamInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        Audio556991TrackTagsListener listener = new Audio556991TrackTagsListener(this, audioItem);
                        // Asset tracks are opened by path. Folder "Audio556991/playlist_1" and URI
                        // "intro.mp3" give "Audio556991/playlist_1/intro.mp3", and an empty folder
                        // leaves the URI alone. An IOException shows untagged info instead. Other
                        // tracks are read by RemoteInfoTask from their URI.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String mediaFile = audioItem.uri;
                                String basePath = (playlist != null) ? playlist.folder : "Audio556991/playlist_1";
                                String assetPath = ((basePath == null) || "".equals(basePath)) ? mediaFile : basePath + "/" + mediaFile;

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                trackInfoTask = null;

                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Audio556991UntaggedTrackInfoRunnable(this, audioItem));
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted instead.
                    if (uiHandler != null)
                        uiHandler.post(new Audio556991TrackInfoErrorRunnable(this));
                }
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If access was granted and a request is pending,
        // the flow continues to the storage permission step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Local broadcast actions compared in the receivers; onStart builds the three IntentFilters
     * from these same constants.
     */
    private static final String RINGTONE_SET_ACTION = "com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.mivorio.dev614087.app999747.SetRingtoneService.ERROR";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.mivorio.dev614087.app999747.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String STATE_CHANGED_ACTION = "com.mivorio.dev614087.app999747.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.mivorio.dev614087.app999747.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.mivorio.dev614087.app999747.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.mivorio.dev614087.app999747.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.ERROR";

    /**
     * Sets the -1 "none" markers for the request codes, the autoplay index, the rotation and the
     * app name index, and creates uiHandler.
     */
    public Audio556991() {
        playlistExpandable = false;
        playFirstOnConnect = false;
        retainingConfig = false;
        serviceBound = false;
        serviceBindRequested = false;
        cacheServiceBound = false;
        lastRotation = -1;
        blinkVisible = false;
        appNameIndex = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        autoPlayTrackIndex = -1;
        uiHandler = new Handler();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556991_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        final RecyclerView recyclerView = findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.layoutManager = layoutManager;

        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1)
            appNameIndex = AppInfo.getAppNameIndex(this);

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadStatusPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        if (!Audio556991_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556991_track_types, R.array.Audio556991_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A restored or visible track-info dialog asks for a max age of 0 instead of one
                // day.
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A plain list is built directly from the four resource arrays with the stored
                // modes and shown without any service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio556991/playlist_1";
                builder = builder.withResources(this, R.array.Audio556991_track_files, R.array.Audio556991_track_titles,
                        R.array.Audio556991_track_descriptions, R.array.Audio556991_track_types);

                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // With saved state these flags came from the bundle; on a fresh start while the
            // manager is busy they are recomputed from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556991_track_types, R.array.Audio556991_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio556991_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 means none was found; the control bar keeps its background and only the
        // text colors are reapplied.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(this.swatchColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev614087.app999747.audio.action.START", null, Audio556991.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev614087.app999747.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio556991.AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio556991.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio556991.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return: an EXPANDED status triggers a new
        // expansion and a SAVED status a reload with a one-day maximum age.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refreshAds();

            PlaylistStatus playlistStatus = Audio556991_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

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

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause so refreshPlaylistAdapter can restore it
        // after a reload.
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable)
            if (!Audio556991_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    public void onDestroy() {
        // Any track-info lookup still running is cancelled, and the service reference is dropped
        // only here, after onStop has already unbound.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here when the activity is being recreated for a configuration change and reset in
        // onPause.
        retainingConfig = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the keys that onCreate reads back. The dialog's scroll offset is captured only
        // while the track-info dialog is showing, and otherwise the last stored offset is written.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadStatusPageUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restoration is done in onCreate instead, so this only calls the superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }
}
