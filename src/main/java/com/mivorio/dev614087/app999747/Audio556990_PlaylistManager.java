/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. Load reads a saved file through Playlist.PlaylistLoader and accepts it only if it is
 * young enough. Expand rebuilds the current playlist from four string-array resources with
 * Playlist.PlaylistBuilder. Save writes the current playlist to a file. Every stage change goes
 * through setStatus into a private SharedPreferences file, so readStatus and its helpers let other
 * components check progress without binding, and cancel is acted on earlier, in onStartCommand on
 * the main thread.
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

public class Audio556990_PlaylistManager extends IntentService {
    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev614087.app999747.Audio556990.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app999747.Audio556990.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";    
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app999747.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app999747.Audio556990.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Created in onCreate, which runs before any intent is handled. Broadcasts sent through it
     * reach receivers in this app's process only.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Currently loaded playlist
     */
    private static Playlist currentPlaylist = null;
    
	/**
	 * These fields are written on the worker thread and read or changed on the main thread by
	 * onStartCommand and onDestroy; volatile makes each write visible across threads. Once
	 * cancelled is set, it stays true for the life of this service instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value persisted by setStatus, and is sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio556990_PlaylistManager() {
        super("Audio556990_PlaylistManager");
    }

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled. Otherwise a loader that is still loading or saving is flagged, and a pending
        // or running builder is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancel can
            // flag work already running on the worker. The intent is still passed to super,
            // reaching onHandleIntent later as a no-op.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null) {
                    loader.status = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the loader and builder
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
	

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); /*1 day*/
               	// A null or empty filename skips loading and reports ERROR_LOADING.
               	if (filename != null && !"".equals(filename)) {
               		Playlist playlist = loadPlaylist(filename, maxAge);
                	// Any of the three cancellation signals turns the result into
                	// CANCELLED_LOADING, even if a playlist was read.
                	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                		if (playlist != null) {
                			if (playlist != null) {
                				Intent result = new Intent();
                				result.setAction(BROADCAST_PLAYLIST_LOADED);
                				result.addCategory(Intent.CATEGORY_DEFAULT);
                				// Notify interested activities
                				setCurrentPlaylist(playlist);
                				result.putExtra(EXTRA_FILENAME, filename);
                				result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                				broadcastManager.sendBroadcast(result);
                			}
                		}
                		else {
                			// No playlist and no cancel: the status set in loadPlaylist (STALE,
                			// NOT_FOUND or ERROR_LOADING) travels in EXTRA_STATUS.
                			broadcastPlaylistNotLoaded(filename);
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding needs a playlist from an earlier load or expand; without one it
            	// reports ERROR_EXPANDING with neither filename nor ID.
            	final Playlist oldPlaylist = getCurrentPlaylist(); 
            	if (oldPlaylist != null) {
	            	final String playlistId = oldPlaylist.id;
	            	// Missing resource IDs default to 0, so the caller must supply all four string
	            	// arrays.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename still passes this test. savePlaylist then reports
	            	// ERROR_SAVING for it.
	            	boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist newPlaylist = null;
	            	if (!cancelled) {
		            	final Resources r = getResources();
		            	if (r != null) { 
		            		// The new builder takes the id, title, folder, shuffle and repeat
		            		// modes and activity class from the old playlist. Its tracks come from
		            		// the four resource arrays, matched by position.
		            		expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
		            		if (expander != null) {
		            			expander.folder = oldPlaylist.folder;
		            			expander.shuffleMode = oldPlaylist.shuffleMode;
		            			expander.repeatMode = oldPlaylist.repeatMode;
		            			expander.activityClassName = oldPlaylist.activityClassName;
		            			final String[] files = r.getStringArray(filesResId);
		            			final String[] titles = r.getStringArray(titlesResId);
		            			final String[] descriptions = r.getStringArray(descriptionsResId);
		            			final String[] trackTypes = r.getStringArray(trackTypesResId);
		            			newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            		}
		            	}	        
	            	}
	            	else {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	            	}
	            	// A builder cancelled while running yields CANCELLED_EXPANDING with the old
	            	// playlist's ID.
	            	if (expander == null || !expander.isCancelled()) {
		            	if (newPlaylist != null) {
		            		setStatus(PlaylistStatus.EXPANDED);
		            		// AudioService is told first, then the shared playlist is replaced and
		            		// receivers are notified.
		            		AudioService.onPlaylistExpanded(newPlaylist);
		            		if (newPlaylist != null) {
			    				Intent result = new Intent();
			    				result.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    				result.addCategory(Intent.CATEGORY_DEFAULT);
			    				setCurrentPlaylist(newPlaylist);
			    				result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    				broadcastManager.sendBroadcast(result);
		            		}
			            	// The save runs on the same worker thread, so the status moves from
			            	// EXPANDED through SAVING to SAVED or ERROR_SAVING.
			            	if (saveAfter) {
			            		savePlaylist(newPlaylist, filename);
			            	}
		            	}
		            	else if (!cancelled) {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		            	}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever getCurrentPlaylist holds. A null playlist or filename ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = getCurrentPlaylist(); 
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loaded without cancel or failure and is young enough;
     * otherwise it returns null, and the status set here tells why. The current time is taken
     * before loading, so the age is measured from the start of the request.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			final long currentTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled load that did not fail leaves the status at LOADING; the caller then
    			// sets CANCELLED_LOADING.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				final long age = currentTime - loader.savedAtMillis;
	    			// A limit of 0 or less accepts any age, which createLoadIntent relies on.
	    			// Example: saved 2 hours ago with the one-day default gives an age of
	    			// 7,200,000, which is at most 86,400,000, so FRESH. A saved time later than
	    			// now gives a negative age and counts as STALE when a limit is set.
	    			if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
	    				playlist = loader.readPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
	    				// AudioService hears of the playlist here, before the caller's broadcast.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
    			}
    			else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException ex) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ex)
    		{
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field lets cancel and onDestroy reach the saving loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        saved = true;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Every path that does not finish writing, including a null playlist or filename, reports
        // ERROR_SAVING and an error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Returns a prefix that both the action and broadcast names begin with.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app999747.Audio556990.PlaylistManager.";
    }

    /**
     * Keeps the in-memory field and the stored value in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREFERENCES_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the stored value is updated before the worker
                // moves on.
                edit.commit();
            }
        }
    }
    
    /**
     * Yields UNKNOWN when nothing has been stored yet. valueOf needs the stored text to be a
     * PlaylistStatus name, which saveStatus writes through name().
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }    
    
    /**
     * These helpers read the stored status, so they work from any component, including when the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }    
    
	/**
	 * A max age of 0 makes loadPlaylist accept the file regardless of when it was saved.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556990_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}   
	
	/**
	 * The status is included so receivers can tell stale, missing and unreadable files apart.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The filename and playlist ID extras are added only when non-null, so receivers must check
	 * whether each is present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}  	
}
