/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It records each stage through setStatus in a private SharedPreferences file so that other
 * components can poll it with the static readers, and it reports each outcome through local
 * broadcasts. ACTION_LOAD reads a saved playlist and rejects it as stale when it is older than a
 * maximum age. ACTION_EXPAND builds a new playlist from four string-array resources, copies
 * settings from the current playlist, and can save the result; ACTION_SAVE writes the current
 * playlist. The static currentPlaylist is shared state: expanding and saving read it, and the
 * loaded and expanded broadcasts replace it. A cancel arrives through onStartCommand on the main
 * thread and sets volatile flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev614087.app999747;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import android.text.format.DateUtils;
import com.mivorio.dev614087.app999747.Playlist.PlaylistBuilder;
import com.mivorio.dev614087.app999747.Playlist.PlaylistLoader;
import com.mivorio.dev614087.app999747.Playlist.PlaylistLoader.LoaderStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556993_PlaylistManager extends IntentService
{
    /**
     * Holds the loader last created by loadPlaylist or savePlaylist; it is volatile because
     * onStartCommand and onDestroy run on the main thread and mark it cancelled while the worker
     * may be using it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Holds the builder of the latest expansion, so that a cancel or onDestroy on the main thread
     * can reach it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * The in-memory copy of the last stage passed to setStatus; onDestroy checks it, and
     * broadcastError puts its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and cleared nowhere in this class, so any load or expansion this
     * instance handles afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so they must not run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * The extras use a fixed prefix that differs from getActionPrefix, so don't build extra keys
     * from that method.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app999747.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app999747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app999747.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with
     * LocalBroadcastManager and not with the Context.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The private preferences file that holds only the status, under the key STATUS.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app999747.Audio556993.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it is shared by every caller and outlives a service instance; the worker writes
     * it in broadcastLoaded and broadcastExpanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets callers supply the playlist that ACTION_EXPAND and ACTION_SAVE will read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio556993_PlaylistManager()
    {
        super("Audio556993_PlaylistManager");
    }

    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish by not cancelling its loader while the status is
     * SAVING; a load is cancelled, and so is an expansion.
     */
    public void onDestroy()
    {
        //If the service was killed, stop loading the playlist, but not saving.
        if (status != PlaylistStatus.SAVING)
        {
            //The service wasn't saving, but still may have been loading.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.status = LoaderStatus.CANCELLED;
            }
        }
        //Expanding is always stopped.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect even
     * while the worker is busy with an earlier intent; the cancel intent is still queued through
     * super and then ignored by onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.status = LoaderStatus.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Calling stopSelf with no start id stops the service even if intents are still
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so loads, expansions and saves never overlap; they race
     * only with the main-thread cancel.
     */
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0, which turns
                // off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // The cancel flags are checked after loadPlaylist returns, so a cancel that
                    // arrives during the load discards any playlist it produced.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            broadcastLoaded(playlist, filename);
                        }
                        else
                        {
                            // Passes whatever status loadPlaylist left, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastNotLoaded(status, filename);
                        }
                    }
                    else
                    {
                        //If the loading was cancelled, report it as an error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so setStatus must be called
                        // before it.
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the shared playlist once keeps the source fixed even if
                // setCurrentPlaylist is called during the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null)
                {
                    // The old id is kept for the error broadcasts that follow the build.
                    final String oldPlaylistId = sourcePlaylist.id;
                    // Callers must supply all four ids; 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both a non-empty filename and the flag; a null filename still passes
                    // this test, so savePlaylist later rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A local snapshot of the field, so that a cancel arriving mid-expansion does
                    // not change which branch below runs.
                    final boolean cancelled = Audio556993_PlaylistManager.this.cancelled;

                    Playlist playlist = null;
                    if (cancelled)
                    {
                        //If the expanding was cancelled, set the status here, don't attempt to expand the playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else
                    {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before building so that a cancel on the main
                            // thread can reach this builder.
                            expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null)
                            {
                                files = resources.getStringArray(resIdFiles);
                                titles = resources.getStringArray(resIdTitles);
                                descriptions = resources.getStringArray(resIdDescriptions);
                                trackTypes = resources.getStringArray(resIdTrackTypes);
                                final PlaylistBuilder builder = expander;
                                // The expanded playlist inherits the source's folder, shuffle
                                // mode, repeat mode and activity class name.
                                builder.folder = sourcePlaylist.folder;
                                builder.shuffleMode = sourcePlaylist.shuffleMode;
                                builder.repeatMode = sourcePlaylist.repeatMode;
                                builder.activityClassName = sourcePlaylist.activityClassName;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked before the result, so a cancelled expansion is reported as
                    // cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        //If the expanding was cancelled, set the status here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; broadcastExpanded then replaces
                        // currentPlaylist before sending.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            broadcastExpanded(playlist);
                        }
                        if (saveAfterExpanding)
                        {
                            // Saving comes after the expanded broadcast, so receivers see EXPANDED
                            // before the save broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been set, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	//Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is
     * fresh; otherwise it returns null and leaves the reason in status. Example: with maxAge
     * 86400000 and a file saved two days ago, age is 172800000, which exceeds maxAge, so the
     * result is STALE; a save time later than now gives a negative age, which is also STALE;
     * maxAge 0 accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        long now;
        long age;

        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so time spent loading does not count towards
                // the age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    age = now - loader.savedAtMillis;
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is read only once the age check passes, and AudioService is
                        // told before it is returned.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename and an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader is replaced so that onDestroy sees the saving loader and, because the
            // status is SAVING, leaves it running.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * The status is updated in memory and then persisted, and both happen before any broadcast
	 * that reports it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows and readStatus in other components already sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written; otherwise it returns the stored enum
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These checks read the persisted status, so a process that ends mid-stage leaves that stage
	 * stored until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Both the action names and the broadcast names use this prefix; the extra keys do not.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev614087.app999747.Audio556993.PlaylistManager.";
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556993_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(PlaylistStatus status, String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can turn this name back into the enum with PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are added only when they are known, so receivers must allow
        // either one to be absent.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
