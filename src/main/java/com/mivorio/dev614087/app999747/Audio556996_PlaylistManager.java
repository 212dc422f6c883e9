/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can query progress through the static
 * helpers. A load reads a saved playlist through Playlist.PlaylistLoader and rejects it if it is
 * older than the allowed age. An expand rebuilds the current playlist from four resource string
 * arrays through Playlist.PlaylistBuilder and can then save it. The last loaded or expanded
 * playlist lives in a static field, so expand and save act on whatever an earlier request left
 * there.
 */
package com.mivorio.dev614087.app999747;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists as required and provides status reporting via broadcast.
 * This is a "one-shot" service - once it completes the onHandleIntent() it stops itself.
 */
public class Audio556996_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name below, returned by getActionPrefix so callers can
     * build or match them.
     */
    static final String IntentActionPrefix = "com.mivorio.dev614087.app999747.Audio556996.PlaylistManager.";

    /**
     * Extras read from request intents; the four resource id extras default to 0 when absent.
     */
    static final String InputExtra_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app999747.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String InputExtra_FILENAME = "com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME";
    static final String InputExtra_FILES_RES_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.FILES_RES_ID";
    static final String InputExtra_TITLES_RES_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.TITLES_RES_ID";
    static final String InputExtra_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String InputExtra_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String InputExtra_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app999747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras put on outgoing broadcasts; OutputExtra_FILENAME holds the same string as
     * InputExtra_FILENAME.
     */
    static final String OutputExtra_STATUS = "com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS";
    static final String OutputExtra_FILENAME = "com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME";
    static final String OutputExtra_PLAYLIST_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A load answers with PLAYLIST_LOADED on success, PLAYLIST_NOT_LOADED when the file is stale,
     * missing or unreadable, and ERROR when cancelled or given no filename.
     */
    static final String Action_LOAD = IntentActionPrefix + "action.LOAD";
    static final String Broadcast_PLAYLIST_LOADED = IntentActionPrefix + "broadcast.PLAYLIST_LOADED";
    static final String Broadcast_PLAYLIST_NOT_LOADED = IntentActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An expand answers with PLAYLIST_EXPANDED, followed by a save broadcast when saving after
     * expanding was requested.
     */
    static final String Action_EXPAND = IntentActionPrefix + "action.EXPAND";
    static final String Broadcast_PLAYLIST_EXPANDED = IntentActionPrefix + "broadcast.PLAYLIST_EXPANDED";

    static final String Action_SAVE = IntentActionPrefix + "action.SAVE";
    static final String Broadcast_PLAYLIST_SAVED = IntentActionPrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * ERROR is shared by every failure and cancellation path; receivers tell the cases apart by
     * the status name in OutputExtra_STATUS.
     */
    static final String Action_CANCEL = IntentActionPrefix + "action.CANCEL";
    static final String Broadcast_ERROR = IntentActionPrefix + "broadcast.ERROR";

    /** LocalBroadcastManager used for sending broadcasts within the application. */
    private LocalBroadcastManager broadcastManager;

    /** Flag used to indicate that the user wants expansion/loading cancelled. */
    private volatile boolean cancelled;

    /**
     * The status name is stored under this file and key on every setStatus, so readStatus can see
     * it from any context, even after the service has stopped.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app999747.Audio556996.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * In-memory copy of the last status, read by onDestroy and included in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The current playlist, set to the last loaded or expanded playlist. */
    private static Playlist currentPlaylist;
    /**
     * The active loader and builder are kept in fields so onStartCommand and onDestroy, which run
     * on the main thread, can cancel work running on the worker thread. Volatile makes those
     * cross-thread writes visible.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audio556996_PlaylistManager() {
        super("Audio556996_PlaylistManager");
    }

    /**
     * The playlist is static, so it is shared across service instances and outlives a destroyed
     * service for as long as the process lives.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast sent from onHandleIntent relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the recorded status is SAVING, an unfinished load or save is marked cancelled by
        // writing the loader's status directly, while a save that setStatus has marked as SAVING
        // is left to finish its write.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
        }

        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
        // takes effect at once instead of waiting in the queue. The intent is still passed to
        // super and queued, but onHandleIntent ignores it.
        if ((intent != null) && Action_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any builder still pending or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle an intent sent by startService(). All intents will be handled serially.
     *
     * @param intent
     *  The intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(InputExtra_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used when the extra is
                // absent; createLoadIntent passes 0, which skips the age check.
                long maxAge = intent.getLongExtra(InputExtra_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);               // Default to 24 hours cache life

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and never becomes current.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null){
                        // Send a broadcast saying we have loaded a new playlist.

                        if (p != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(p);

                            broadcastIntent.putExtra(OutputExtra_FILENAME, filename);
                            broadcastIntent.putExtra(OutputExtra_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status set while loading (stale, not found, error) is reported as is
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status name lets receivers tell apart STALE, NOT_FOUND and
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(OutputExtra_STATUS, status.name());
                        broadcastIntent.putExtra(OutputExtra_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load or expand; without one,
                // ERROR_EXPANDING is broadcast with neither filename nor id.
                final Playlist oldPlaylist = getCurrentPlaylist();

                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;

                    String oldPlaylistId = oldPlaylist.id;

                    int resFilesId = intent.getIntExtra(InputExtra_FILES_RES_ID, 0);
                    int resTitlesId = intent.getIntExtra(InputExtra_TITLES_RES_ID, 0);
                    int resDescriptionsId = intent.getIntExtra(InputExtra_DESCRIPTIONS_RES_ID, 0);
                    int resTrackTypesId = intent.getIntExtra(InputExtra_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(InputExtra_FILENAME);
                    // An empty filename turns saving off. A null filename still reaches
                    // savePlaylist when saving is requested, and it then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(InputExtra_SAVE_AFTER_EXPANDING, false);

                    // If a cancel arrived before building began, the error is broadcast here; the
                    // !cancelled test further down stops a second error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if ((oldPlaylist != null) && (getResources() != null)) {
                        // The builder reuses the old id and title, and the lines below copy the
                        // folder, shuffle, repeat and activity settings, so the expanded playlist
                        // replaces the old one under the same identity.
                        playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

                        if (playlistBuilder != null) {
                            final Resources res = getResources();
                            final String[] files = res.getStringArray(resFilesId);
                            final String[] titles = res.getStringArray(resTitlesId);
                            final String[] descriptions = res.getStringArray(resDescriptionsId);
                            final String[] trackTypes = res.getStringArray(resTrackTypesId);

                            playlistBuilder.folder = oldPlaylist.folder;
                            playlistBuilder.shuffleMode = oldPlaylist.shuffleMode;
                            playlistBuilder.repeatMode = oldPlaylist.repeatMode;
                            playlistBuilder.activityClassName = oldPlaylist.activityClassName;

                            newPlaylist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A cancelled builder takes precedence over any result, so a partly built
                    // playlist is never published.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before the broadcast goes
                        // out and before it becomes current.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Send a broadcast saying we have expanded a new playlist.

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);

                            broadcastIntent.putExtra(OutputExtra_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the now expanded playlist if requested.

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread and sends its own SAVED or
                            // ERROR broadcast after the EXPANDED one.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(InputExtra_FILENAME);

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (Action_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough; in
     * every other case it returns null, leaving the reason in the status. The timestamp is taken
     * before loading, so time spent reading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;

        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves the status at LOADING; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // If cancelled, return null
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // If stale, then return a null
                    final long age = now - loader.savedAtMillis;

                    // With maxAge 86,400,000 and a file saved 25 hours earlier, age is 90,000,000,
                    // so the file is STALE. A negative age, meaning the save time is later than
                    // now, is also treated as stale. A maxAge of 0 or less accepts any age.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh loads, before the caller makes the
                        // playlist current and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Save a playlist. Expects to be run on a background thread. Errors will be notified via broadcast.
     *
     * @param p
     *  The playlist to save.
     *
     * @param filename
     *  The file location where it should be saved.
     */
    private void savePlaylist(Playlist p, String filename) {
        // error starts true, so a null playlist, a missing filename or an exception all reach the
        // error branch; only a completed save clears it.
        boolean error = true;

        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by one wrapping this playlist, so onDestroy sees that a
            // save is in progress.
            loader = new Playlist.PlaylistLoader(p);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Send a broadcast saying we have saved the playlist.

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
    }

    /**
     * Updates the field and the stored copy together, so broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREFS_STATUS, s);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards, even
                // from another component, sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it turns the stored name back
     * into the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read only the stored status, so they report the last recorded step, whether or
     * not the service is still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(OutputExtra_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every error carries the current status; the filename and playlist id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(OutputExtra_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(OutputExtra_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(OutputExtra_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return IntentActionPrefix;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        // An explicit intent aimed at this service, so the load runs here through onHandleIntent.
        final Intent loadIntent = new Intent(Audio556996_PlaylistManager.Action_LOAD, null, ctx, Audio556996_PlaylistManager.class);

        loadIntent.putExtra(InputExtra_FILENAME, filename);
        loadIntent.putExtra(InputExtra_MAX_AGE_MILLISECS, 0L);                                                             // Zero disables the age check

        return loadIntent;
    }
}
