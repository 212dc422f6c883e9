/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist, expanding the
 * current playlist from string-array resources, and saving it, with each result reported as a
 * local broadcast. onStartCommand handles ACTION_CANCEL at once on the main thread, while
 * onHandleIntent processes the other actions one at a time in arrival order. A loaded or expanded
 * playlist goes into a static field that the rest of the package reads through getCurrentPlaylist.
 * Every status change is written to private shared preferences, so readStatus and the is* helpers
 * can report progress after the activity that started the job has gone. The loader and builder
 * fields hold the running job so cancel and onDestroy can stop it.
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
 * Background IntentService used for loading/saving a saved playlist and expanding playlist placeholders
 * If an activity is paused or destroyed then the playlist manager continues to run in the background.
 */
public class Audio556992_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus, or UNKNOWN before the first one; sendError and the
     * not-loaded broadcast copy its name into their extras. Volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    // Current instance of playlist
    private static Playlist currentPlaylist;

    /**
     * The loader of the latest load or save, since loadPlaylist and savePlaylist each replace it;
     * the main thread sets its status to CANCELLED while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest expansion, kept so cancel and onDestroy can call cancel() on it from
     * the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by ACTION_CANCEL and not cleared anywhere in this class; the load and expand paths
     * check it before they publish a result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The trailing dot is removed to form the shared preferences file name in saveStatus and
     * readStatus.
     */
    private static final String ACTION_PREFIX			= "com.mivorio.dev614087.app999747.Audio556992.PlaylistManager.";
    public static final String ACTION_LOAD 				= ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND 			= ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE 				= ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL 			= ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR 				= ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID		= "com.mivorio.dev614087.app999747.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_FILENAME	= "com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME";
    /**
     * Zero or less lets a saved playlist of any age load; when the extra is absent, onHandleIntent
     * uses one day.
     */
    public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS	= "com.mivorio.dev614087.app999747.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_STATUS			= "com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS";

    public static final String EXTRA_EXPAND_FILES_RES_ID 			= "com.mivorio.dev614087.app999747.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_EXPAND_TITLES_RES_ID 			= "com.mivorio.dev614087.app999747.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID 	= "com.mivorio.dev614087.app999747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID	 	= "com.mivorio.dev614087.app999747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING 	= "com.mivorio.dev614087.app999747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Package-wide slot for the active playlist; onHandleIntent also sets it after each successful
     * load or expansion.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The string names the worker thread; the initial UNKNOWN status stays in memory only until
     * the first setStatus.
     */
    public Audio556992_PlaylistManager() {
        super("Audio556992_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A save in progress is left to finish so the file is written in full, while an unfinished
        // load is flagged as cancelled; a pending or running expansion is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            // If service gets killed then cancel any load's/expand's
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier job. The cancel intent is still passed on to
     * super and queued, and onHandleIntent then does nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}<br/><br/>
     * Processes intent <i>action</i>'s :<br/>
     * <i>ACTION_LOAD</i>, - Load a saved playlist from a file</p>
     * <i>ACTION_EXPAND</i>, - Expand a playlist that contains placeholders for dynamically generated
     * playlists.
     * <i>ACTION_SAVE</i>, - Write the current playlist to a file<br/>
     * <i>ACTION_CANCEL</i> - handled in onStartCommand, which cancels all running tasks and stops the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day is default max age
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
                    // The result is dropped if anything was cancelled: the service-wide flag, this
                    // loader, or a builder left over from an earlier expansion.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
                        if (p != null) {
                            // Success
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers can read the new playlist through
                                // getCurrentPlaylist.
                                setCurrentPlaylist(p);
                                i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else {
                            // Playlist is either stale, or error loading
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            i.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        } 
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    // Wasn't provided with a valid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the static playlist so that a setCurrentPlaylist call
                // during the expansion does not change what is being expanded.
                final Playlist current = currentPlaylist;
                String currentPlaylistId = null;
                Playlist p = null;
                if (current != null) {
                    currentPlaylistId = current.id;
                    // Missing IDs default to 0; all four arrays must be supplied, because
                    // Resources.getStringArray throws for an ID it can't find.
                    final int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio556992_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // check, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, current.id);
                    } else if (current != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Expand the playlist
                            builder = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (builder != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                builder.repeatMode = current.repeatMode;
                                builder.shuffleMode = current.shuffleMode;
                                builder.folder = current.folder;
                                builder.activityClassName = current.activityClassName;
                                p = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from the main thread during build() is checked first, so a built
                    // playlist is thrown away if its builder was cancelled.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, currentPlaylistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // and before the static playlist is replaced.
                        AudioService.onPlaylistExpanded(p);
                        // Broadcast to those that are listening 
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(p);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Asked to save the expanded playlist
                            savePlaylist(p, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, currentPlaylistId);
                    }
                } else {
                    // Expanding needs a current playlist, so without one the error goes out with
                    // no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save the playlist
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Saves whatever the static playlist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }

        }
    }

    /**
     * Load a playlist from a file
     * @param filename Relative path
     * @param maxAgeMilliSecs Maximum allowed age of the saved playlist; 0 or less allows any age
     * @return The playlist, or null if the file can't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns a playlist only when it loads without failure or cancellation and passes the age
        // check; otherwise it returns null, and the status explains why.
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // See if the playlist is stale
                boolean stale = false;
                // The time is taken before load(), so the time spent reading the file is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // No point carrying on, its been cancelled or an error occured
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The age is measured from the save time the loader read; for example, with
                    // the one-day default of 86,400,000 ms, a playlist saved 90,000,000 ms ago is
                    // stale. A negative age, meaning a save time later than now, is also stale.
                    long age = now - loader.savedAtMillis;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // If the max age is 0 or less, then any age is allowed, so don't check the age
                        // If the max age is > 0, then we check
                        stale = true;
                        setStatus(PlaylistStatus.STALE);
                    }
                    // Only load the playlist if it is still fresh
                    if (!stale) {
                        // Only a fresh playlist is read in full; the status becomes FRESH and
                        // AudioService is notified before the playlist goes back to
                        // onHandleIntent.
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Success returns early after the SAVED status and broadcast; every other path falls through
     * to ERROR_SAVING and an error broadcast. The new loader wraps the playlist and replaces the
     * loader field, so onDestroy sees this save.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(p);
                if (loader == null) {
                    return;
                } else {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        // Broadcast to those that are listening
                        sendSaved(filename);
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Set the current status, both in memory... 
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // Updates the field first, because sendError reads it, and then persists the value for
        // readers outside the service.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * ...and saved to preferences
     * @param key The setting name
     * @param status The new status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so by the time setStatus returns, readStatus in any
        // component sees the new value.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieves the status of the playlist manager from preferences
     * (The status is stored in preferences since the activity that instantiated the 
     * playlist manager could have been closed)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Gives UNKNOWN when no status has been stored yet; a stored name that matches no constant
        // would make valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
    /**
     * Sets a max age of 0, so a playlist loaded through this intent is accepted however old its
     * save is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i =  new Intent(
                Audio556992_PlaylistManager.ACTION_LOAD,
                null, 
                context, 
                Audio556992_PlaylistManager.class);
        i.putExtra(
                Audio556992_PlaylistManager.EXTRA_PLAYLIST_FILENAME,
                filename);
        i.putExtra(
                Audio556992_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                0L);
        return i;
    }

    private void sendSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reports the status last set, so callers call setStatus before this; the filename and id
     * extras are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId){
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
}
