/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued
 * request at a time, and keeps the latest good result in a static field that other classes read
 * through getCurrentPlaylist. onHandleIntent picks a branch from the intent action. Each branch
 * records its progress with setStatus, which updates a volatile field and also commits it to
 * private SharedPreferences so readStatus can poll it from outside. Results go out as local
 * broadcasts. A CANCEL request is caught in onStartCommand on the main thread, so it can flag and
 * cancel the active loader or builder while the worker is still busy.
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
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556991_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance; it is replaced only after a load or expand
     * that was not cancelled.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns the loader and builder while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL request and never reset in this instance, so every later request this
     * instance handles sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;

    public Audio556991_PlaylistManager() {
        super("Audio556991_PlaylistManager");
        // UNKNOWN is held only in memory until the first setStatus call writes a status to
        // preferences.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A running save is left alone when the status is SAVING, so the file is not cut off
        // half-written; loading is cancelled by writing the loader's status field directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL has to be handled here, before the intent is queued, because the worker
            // thread handles one intent at a time and would not reach a queued CANCEL until the
            // current load or build had finished.
            if (("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                if (builder != null) builder.cancel();
                this.stopSelf();
            }
        }

        // The intent is still passed on and queued, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME");
                // When the extra is absent, files up to one day old are accepted; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // For a null filename the error broadcast has no FILENAME extra, because
                // broadcastError skips null values.
                if (filename == null || ("").equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylistFile(filename, maxAge);
                    // Any one of the three cancel signals, the service flag, the loader or the
                    // builder, turns the result into CANCELLED_LOADING, even if a playlist was
                    // read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The STATUS extra carries the outcome that loadPlaylistFile set, such
                            // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
                            // nothing loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot, so the expansion works from the playlist that was current when
                // this request started.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // A missing resource ID defaults to 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME");
                    // An empty filename disables autosave, but a null filename passes this test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean autosave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist playlist;
                    // Once cancelled, the error is broadcast here. The checks below then send
                    // nothing more, because playlist is null and cancelled is true.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        playlist = null;
                    } else {
                        if (oldPlaylist == null) {
                            playlist = null;
                        } else {
                            final Resources res = super.getResources();
                            if (res == null) {
                                playlist = null;
                            } else {
                                // The new builder keeps the old playlist's id and title and copies
                                // its shuffle, repeat, folder and activity settings, so only the
                                // track list changes.
                                builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (builder != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    builder.shuffleMode = oldPlaylist.shuffleMode;
                                    builder.folder = oldPlaylist.folder;
                                    builder.repeatMode = oldPlaylist.repeatMode;
                                    builder.activityClassName = oldPlaylist.activityClassName;
                                    // The four arrays are passed together, so addTracks receives
                                    // files, titles, descriptions and types as parallel lists.
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            }
                        }
                    }

                    // A builder cancelled by CANCEL or onDestroy during build takes precedence
                    // over any playlist it returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an ERROR_SAVING broadcast.
                        if (autosave) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // No playlist has been loaded yet, so there is nothing to expand; the error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist or filename gives ERROR_SAVING
                // through savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME"));
            } else if (("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and is fresh enough; every
     * other outcome returns null with the reason in status. A cancel without failure leaves status
     * at LOADING.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is sampled before loading, so the file's age is measured from when the
                // request began.
                final long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge one day (86,400,000 ms), a file saved two hours earlier has age
                    // 7,200,000 and is FRESH, and one saved 25 hours earlier is STALE; with maxAge
                    // 0 any age is accepted.
                    final long age = time - loader.savedAtMillis;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh loads; stale files are never read
                        // past the header step.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns right after broadcasting SAVED. Invalid input or an IOException falls through to a
     * single ERROR_SAVING broadcast that carries the filename when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loading one, and the status is already SAVING, so
            // onDestroy will not cancel this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each call commits to preferences synchronously, which blocks only the worker thread that
     * calls it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference("STATUS", status);
    }

    private void writePreference(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = cw.getSharedPreferences("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted value, so it works from any component without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 disables the staleness check, so any saved file is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.action.LOAD", null, context, Audio556991_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is taken from the field, so callers must call setStatus before this;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev614087.app999747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of the action and broadcast strings but not the extra keys, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app999747.Audio556991.PlaylistManager.";
    }
}
