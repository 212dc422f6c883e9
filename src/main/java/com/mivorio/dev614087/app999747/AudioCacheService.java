/*
 * Keeps the active map from remote audio URLs to locally cached files, starts downloads for it,
 * and persists or reloads it through separate worker services. Requests arrive either as start
 * intents in onStartCommand or as direct calls on the object handed out by onBind. Work runs in
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, whose results come back
 * through four local broadcast receivers registered in onCreate and are re-sent as AudioCache
 * broadcasts. The state these paths share is: cacheMap and currentFilename for the active cache,
 * static cacheMaps for maps looked up by file name, the pending save and load names that filter
 * duplicates and stale results, queuedDownloads and activeDownloads for foreground tracking, and
 * two timestamps that decide whether a save is needed.
 */
package com.mivorio.dev614087.app999747;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.view.ContextMenu;

import com.mivorio.dev614087.app999747.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceHandle {
	/**
	 * Name of the SharedPreferences file that holds the "notfound_" flags written by setNotFound
	 * and read by isNotFound.
	 */
	private static final String PREFS_NAME = "AudioCacheService";

	/**
	 * Action for onStartCommand that saves the named cache file, or currentFilename when no name
	 * is given.
	 */
	private static final String SAVE_CACHE = "com.mivorio.dev614087.app999747.AudioCache.action.SAVE_CACHE";

	/**
	 * Name of the cache file that backs cacheMap. It stays empty until switchCache sets it. It is
	 * the fallback name for save and load intents, and it is tagged onto each download so the
	 * receiver can tell downloads for this cache apart from others.
	 */
	private String currentFilename = "";
	/**
	 * A load held back until the pending save settles. The saver receiver starts it after SAVED,
	 * CANCELLED or ERROR. It is cleared when startLoad or a LOADED broadcast handles that name.
	 */
	private String pendingFilename = "";

	/**
	 * Name of the save now in flight. startSave skips a second request for the same name, and the
	 * saver receiver ignores results for any other name. onCreate sets it to "" so those equals
	 * checks never see null.
	 */
	private String pendingSaveFilename;
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Name of the plain load now in flight, with the same duplicate and stale-result filtering as
	 * pendingSaveFilename. Merge-and-delete loads do not set it.
	 */
	private String pendingLoadFilename;
	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Turns delete results reported by a map into DELETED broadcasts. On failure it sends an ERROR
	 * broadcast whose message is built from unable_to_delete_file and the path.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
		@Override
		public void onDeleteResult(final String url, final String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created with the same 1024 that defaultCacheSize returns. onCreate replaces it if it is null
	 * or the shared EMPTY map.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(1024, mapListener);
	/**
	 * Stamped on each status change and after each load or merge. hasUnsavedChanges compares it
	 * with lastSavedTime, which only the SAVED result for the pending save name advances.
	 */
	private long lastChangeTime;
	private long lastSavedTime;
	/**
	 * URLs started by startDownload or reported as DOWNLOADING. Every removal site sets it back to
	 * null once it is empty, so isQueued and each removal must check for null.
	 */
	private Set<String> queuedDownloads;

	/**
	 * Optional extra receiver of status changes. It is called after the STATUS_CHANGE broadcast,
	 * and only when it is non-null.
	 */
	private ServiceHandle.StatusListener listener;
	/**
	 * Attached to every map that becomes active. Each change stamps lastChangeTime, which makes a
	 * later saveIfChanged start a save, then sends STATUS_CHANGE with the state's enum name and
	 * the url.
	 */
	private ServiceHandle.StatusListener statusListener = new ServiceHandle.StatusListener() {
		@Override
		public void onStatusChanged(final String url, final CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			final Intent i = new Intent();
			i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev614087.app999747.extra.STATUS", state.name());
			i.putExtra("com.mivorio.dev614087.app999747.extra.FILE", url);
			localBroadcastManager.sendBroadcast(i);

			if (listener != null) {
				listener.onStatusChanged(url, state);
			}
		}
	};

	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused, so progress updates change one
	 * notification instead of making new ones.
	 */
	private NotificationCompat.Builder notificationBuilder;

	// Number of foreground starts that are still waiting for their download to finish.
	private int activeDownloads;

	/**
	 * Set in onCreate. All receivers register through it and all broadcasts go out through it, so
	 * these events stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Points CacheSettings at the audio_cache folder in internal storage. On API 26 and later it
	 * creates a silent, low-importance "audio_cache" channel. It then attaches statusListener to
	 * the map and registers the four receivers. The null checks mean each receiver is registered
	 * only once per instance. The saver and loader registrations also reset their pending names to
	 * "".
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		CacheSettings.setDirectory(new File(getFilesDir(), "audio_cache"));

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on. The id "audio_cache" must match the one
		// getNotificationBuilder passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(1024, mapListener);
		}
		// Wired before any download can start, so the first state change already stamps
		// lastChangeTime and broadcasts.
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			// Downloader events: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR. Each
			// carries FROM_URI, and each is matched to a cache through AUDIO_CACHE_FILENAME.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app999747.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev614087.app999747.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev614087.app999747.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev614087.app999747.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app999747.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// The saver reports SAVED, CANCELLED or ERROR, each keyed by FILENAME.
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app999747.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app999747.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app999747.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				pendingSaveFilename = "";
			}
		}

		// The loader reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. MERGE_AND_DELETE tells
		// merge requests apart from plain loads.
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				pendingLoadFilename = "";
			}
		}

		// The updater records downloads that belong to a cache file other than the current one,
		// and reports back by KEY.
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing here beyond keeping the
	 * service started. START_NOT_STICKY stops the system from recreating the service after it is
	 * killed unless start intents are still pending.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev614087.app999747.AudioCache.action.START")) {
		} else if (action.equals(SAVE_CACHE)) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename. If both are empty,
			// startSave drops the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set and no status change since the last confirmed save, nothing
			// is written.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev614087.app999747.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoad(filename);
		} else if (action.equals("com.mivorio.dev614087.app999747.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev614087.app999747.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FROM_URI");
			// Maps the intent extras one to one onto startDownload, and the boolean result is
			// discarded. A null FROM_URI makes startDownload return false.
			startDownload(
					url,
					intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY_INTENT")
					);
		} else if (action.equals("com.mivorio.dev614087.app999747.AudioCache.action.DELETE")) {
			final String url = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FROM_URI");
			// The result is discarded. Success or failure of the file delete arrives later as a
			// DELETED or ERROR broadcast.
			deleteCachedFile(url);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Each call counts one more active download. Calling startForeground again with the same id
	 * only replaces the notification. Every decrement site stops foreground once the count falls
	 * to 0.
	 */
	private void startForegroundNotification(final Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The builder is ongoing and alerts only once, so the repeated notify calls from PROGRESS stay
	 * silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Receivers are unregistered first, so no late result reaches this instance. saveIfChanged
	 * then still starts a saver for currentFilename if there are unsaved changes. Listeners are
	 * detached because the map may still be held in the static cacheMaps after this service is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.listener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Follows one download's lifecycle. An event is handled when its AUDIO_CACHE_FILENAME equals
	 * currentFilename, or when the active map already has an entry for its URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename;

			String action = intent.getAction();
			filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was requested while the same cache file was active. A
			// null tag never matches.
			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ( "com.mivorio.dev614087.app999747.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String url = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FROM_URI");
				// Marking the URL queued here lets the end branches below recognise it and release
				// one active download.
				if (url != null && url.length() > 0 && (isCurrent || cacheMap.hasEntry(url))) {
					String path = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.TO_PATH");
					cacheMap.setState(url, CacheState.DOWNLOADING);
					markQueued(url);

					Intent i = new Intent();
					i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", url);
					i.putExtra("com.mivorio.dev614087.app999747.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(i);
				}
			}

			// A finished download marks the entry available and DOWNLOADED, fires the autoplay
			// PendingIntent if one was asked for, and releases the foreground count. If the
			// download came from another cache, it is also handed to the updater.
			if ( "com.mivorio.dev614087.app999747.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				String url = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						String path = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.TO_PATH");
						cacheMap.setAvailable(url, true);
						cacheMap.setState(url, CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								// A cancelled PendingIntent is ignored, and the download still
								// counts as finished.
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before the URL is removed below, since after removal isQueued would
						// return false.
						boolean decrementActive = isCurrent || isQueued(url);
						if (queuedDownloads != null) {
							queuedDownloads.remove(url);
							if (queuedDownloads.isEmpty()) {
								queuedDownloads = null;
							}
						}
						broadcastDownloaded(url, path);
						// When the last counted download ends, pending changes are saved and
						// stopForeground(true) also removes the progress notification.
						if (decrementActive) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download for another cache file is written into that file by the updater.
					if (!isCurrent) {
						// The updater gets all of the original extras plus the cache file name,
						// the URL as KEY, and the local path. Its SAVED result comes back to
						// AudioCacheUpdaterReceiver.
						String path = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() &&
								url != null && !url.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent i = new Intent("com.mivorio.dev614087.app999747.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.mivorio.dev614087.app999747.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.mivorio.dev614087.app999747.extra.KEY", url);
							i.putExtra("com.mivorio.dev614087.app999747.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
				return;
			}

			// Shows the file name part of TO_PATH and the byte progress on the foreground
			// notification. The name is cut after the last '/' or, failing that, the last '\', so
			// "dir/track.mp3" shows as "track.mp3".
			if ( "com.mivorio.dev614087.app999747.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String url = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						long progress = intent.getLongExtra("com.mivorio.dev614087.app999747.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev614087.app999747.extra.TOTAL_BYTES", 0);
						String file = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.TO_PATH");
						if (file == null) {
							file = "";
						} else {
							int ix = file.lastIndexOf('/');
							if (ix < 0) {
								ix = file.lastIndexOf('\\');
							}
							if (ix >= 0) {
								file = file.substring(ix + 1);
							}
						}

						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(file);
						builder.setProgress((int) total, (int) progress, false);
						// Uses the same id as startForeground, so this updates the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, builder.build());
					}
				}
				return;
			}

			// Sets the state to CANCELLED. Only downloads that count toward activeDownloads
			// release it; others just change state.
			if ( "com.mivorio.dev614087.app999747.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String url = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						cacheMap.setState(url, CacheState.CANCELLED);
						if (isCurrent || isQueued(url)) {
							if (queuedDownloads != null) {
								queuedDownloads.remove(url);
								if (queuedDownloads.isEmpty()) {
									queuedDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ( "com.mivorio.dev614087.app999747.FileDownloader.broadcast.ERROR".equals(action) ) {
				String url = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(url)) {
						cacheMap.setState(url, CacheState.ERROR);
						// A non-empty message is forwarded with the URL as FILE. Otherwise
						// broadcastError sends an ERROR whose FILE is empty.
						String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							final Intent i = new Intent();
							i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE", errorMessage);
							i.putExtra("com.mivorio.dev614087.app999747.extra.FILE", url);
							localBroadcastManager.sendBroadcast(i);
						} else {
							broadcastError();
						}
						if (isCurrent || isQueued(url)) {
							if (queuedDownloads != null) {
								queuedDownloads.remove(url);
								if (queuedDownloads.isEmpty()) {
									queuedDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Only results for pendingSaveFilename count, so results for a save that a newer request
	 * replaced are ignored. Every outcome clears the pending name and starts any load held back in
	 * pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.mivorio.dev614087.app999747.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFilename)) {
					// Only a successful save advances lastSavedTime. After a cancel or error,
					// hasUnsavedChanges stays true, so the next saveIfChanged tries again.
					lastSavedTime = System.currentTimeMillis();

					final Intent i = new Intent();
					i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev614087.app999747.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(i);

					pendingSaveFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}

			if ( "com.mivorio.dev614087.app999747.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFilename)) {
					broadcastCancelled(filename);

					pendingSaveFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}

			if ( "com.mivorio.dev614087.app999747.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFilename)) {
					broadcastError();

					pendingSaveFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Merge requests put the current entries into the map loaded for another file, make
			// that map active under currentFilename, then delete the other file and forget it.
			// Plain loads apply only when the loaded file is still the current one.
			if ( "com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Merge the loaded cache into the current one, then delete its file.
						boolean doMerge = false;
						if (
								filename.length() > 0 &&
										(!filename.equals(currentFilename))
								) {
							// Null means no map is registered under that name. In that case
							// nothing is merged, deleted, flagged or broadcast.
							AudioCacheMap newCache = getCacheMap(filename);
							if (newCache != null) {
								doMerge = true;
								if (newCache != null) {
									newCache.listener = mapListener;
									newCache.statusListener = statusListener;
									if (newCache != cacheMap) {
										if (cacheMap != null) {
											newCache.merge(cacheMap);
										}
										cacheMap = newCache;
									}

									// Registering the merged map under currentFilename makes the
									// next save of the current file write the merged entries.
									putCacheMap(currentFilename, cacheMap);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the cache map files are kept apart from
								// the audio_cache folder.
								File newFile = getFileStreamPath(filename);
								final String cacheFilePath = newFile.getAbsolutePath();
								if (newFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.Callback() {

										@Override
										public void onDeleted(final boolean success) {
											if (!success) {
												broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, cacheFilePath));
											}
										}
									}).execute(cacheFilePath);
								}
								// Flagged at once, without waiting for the delete result, so
								// mergeAndDeleteFile will not ask for this file again.
								setNotFound(AudioCacheService.this, filename);

								// Drops the loaded map's registration under the merged file's
								// name.
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
						}

						if (doMerge) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFilename)) {
							// If the loader left a different map under this name, the entries the
							// placeholder gathered while loading are merged into it and it becomes
							// active. If the same map is still registered, nothing is merged.
							switchCache(filename, true);

							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);

							pendingLoadFilename = "";
						}
					}
				}
				return;
			}

			// A cancelled load is reported only when it matches the load in flight, which then
			// clears.
			if ( "com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFilename)) {
					broadcastCancelled(filename);

					pendingLoadFilename = "";
				}
				return;
			}

			if ( "com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.MERGE_AND_DELETE", false);
				// A merge source that is missing is only flagged, so no later merge is tried for
				// it. A plain load of the current request reports a generic error.
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(pendingLoadFilename)) {
					broadcastError();

					pendingLoadFilename = "";
				}
				return;
			}

			if ( "com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.MERGE_AND_DELETE", false);
				// Merge failures are dropped without a flag, so a later mergeAndDeleteFile call
				// may request the same file again.
				if (mergeAndDelete) {
				} else if (filename != null && filename.equals(pendingLoadFilename)) {
					broadcastError();

					pendingLoadFilename = "";
				}
				return;
			}
		}
	}

	/**
	 * Handles results from the updater, which records downloads for a cache file other than the
	 * current one. Only keys still in queuedDownloads release one active download. SAVED
	 * broadcasts DOWNLOADED whether or not the key was counted.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", false);
					// Autoplay fires here and not in the downloader receiver, because that
					// receiver only fires it for entries of the active map.
					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isQueued(key)) {
						if (queuedDownloads != null) {
							queuedDownloads.remove(key);
							if (queuedDownloads.isEmpty()) {
								queuedDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			// Cancel and error results only release the foreground count for counted keys. No
			// AudioCache broadcast is sent for them.
			if ( "com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.KEY");
				if (key != null && key.length() > 0 && isQueued(key)) {
					if (queuedDownloads != null) {
						queuedDownloads.remove(key);
						if (queuedDownloads.isEmpty()) {
							queuedDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			if ( "com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
				String key = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.KEY");
				if (key != null && key.length() > 0 && isQueued(key)) {
					if (queuedDownloads != null) {
						queuedDownloads.remove(key);
						if (queuedDownloads.isEmpty()) {
							queuedDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	// Cache maps shared with the saver, loader and updater services, keyed by cache file name.
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null or empty name is ignored. A null map removes the entry instead of storing it, which
	 * keeps null out of the ConcurrentHashMap, since that map does not accept null values.
	 */
	public static void putCacheMap(final String filename, final AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, before any map is registered, or when the name is unknown.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		AudioCacheMap out = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				out = cacheMaps.get(filename);
			}
		}
		return out;
	}

	/**
	 * Saves the active map under currentFilename, but only when a status change came after the
	 * last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFilename, cacheMap);
		}
	}

	private void saveCache(final String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * Registers the map under its name before starting the saver, so getCacheMap(filename) can
	 * find it. A request for the name already in flight is skipped. A different name replaces the
	 * pending one: with "a" in flight, a save of "b" makes "b" pending, and a later SAVED for "a"
	 * is then ignored.
	 */
	private void startSave(final String filename, final AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			if (!filename.equals(pendingSaveFilename)) {
				Intent i = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, cacheMap);
				i.putExtra("com.mivorio.dev614087.app999747.extra.FILENAME", filename);
				pendingSaveFilename = filename;
				ContextCompat.startForegroundService(this, i);
			}
		}
	}

	/**
	 * Like startSave, but started as a plain service. A load for the name already pending is
	 * skipped, and pendingFilename is cleared when it names this file.
	 */
	final void startLoad(final String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(pendingLoadFilename)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev614087.app999747.extra.FILENAME", filename);
				pendingLoadFilename = filename;
				startService(i);

				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Asks the loader for the file with MERGE_AND_DELETE set, and skips files flagged not found
	 * and the current file. The result is handled in AudioCacheLoaderReceiver. pendingLoadFilename
	 * is not set, so repeated calls are not filtered.
	 */
	public final void mergeAndDeleteFile(final String filename) {
		if (filename.length() > 0 && !isNotFound(this, filename)) {
			if (!filename.equals(currentFilename)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev614087.app999747.extra.FILENAME", filename);
				i.putExtra("com.mivorio.dev614087.app999747.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}

	/**
	 * Registers the active map under currentFilename before asking for a save of that name.
	 */
	private void saveCurrentCache() {
		putCacheMap(currentFilename, cacheMap);
		saveCache(currentFilename);
	}

	/**
	 * With no map registered under the name, a fresh empty map becomes active, is registered, and
	 * a load starts. The LOADED broadcast for it is handled on the main thread after
	 * currentFilename has been set below. With a registered map, that map takes this service's
	 * listeners and, when copyExisting is set, the current entries.
	 */
	private void switchCache(final String filename, boolean copyExisting) {
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			cacheMap = new AudioCacheMap(1024, mapListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			startLoad(filename);
		} else {
			newCache.listener = mapListener;
			newCache.statusListener = statusListener;
			if (copyExisting) {
				if (cacheMap != null && newCache != cacheMap) {
					newCache.merge(cacheMap);
				}
			}
			cacheMap = newCache;
		}

		currentFilename = filename;
	}

	/**
	 * Selecting the current name does nothing. With no current name yet, entries collected before
	 * any file was chosen are merged into the selected cache. Otherwise the current cache is saved
	 * first and the new one replaces it without merging. With a null map, it switches directly.
	 */
	public final void selectCache(final String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				saveCurrentCache();
			}

			switchCache(filename, false);
		}
	}

	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * A strict comparison. Both start at 0, so a fresh service has nothing to save, and a change
	 * stamped in the same millisecond as the save does not count.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSavedTime);
	}

	/**
	 * Creates the set on first use. Adding a URL that is already there changes nothing.
	 */
	private void markQueued(final String url) {
		if (queuedDownloads == null) {
			queuedDownloads = new ArraySet<String>();
		}
		queuedDownloads.add(url);
	}

	final boolean isQueued(final String url) {
		return (queuedDownloads != null && url != null && queuedDownloads.contains(url));
	}

	/**
	 * Plain download with no overwrite and no autoplay. It returns startDownload's result.
	 */
	public final boolean downloadFile(final String url) {
		return startDownload(url, false, false, null);
	}

	final void broadcastDownloaded(final String url, final String path) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", url);
		i.putExtra("com.mivorio.dev614087.app999747.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastAlreadyInCache(String url, String path) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", url);
		i.putExtra("com.mivorio.dev614087.app999747.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns true without a new request when the URL is already queued, or when it is cached and
	 * its file still exists; the latter sets READY and broadcasts ALREADY_IN_CACHE. Returns false
	 * for no map, an empty URL, or unavailable storage. Otherwise it counts a foreground download,
	 * marks the entry QUEUED, and starts FileDownloader. With overwrite set, or when the cached
	 * file is missing, it downloads again.
	 */
	public final boolean startDownload(
			final String url,
			final boolean overwrite,
			final boolean autoPlay,
			final PendingIntent pendingIntent) {
		if (isQueued(url)) {
			return true;
		}

		if (cacheMap == null || url == null || url.length() <= 0) {
			return false;
		}

		if (!overwrite && cacheMap.isCached(url)) {
			String path = cacheMap.getLocalPath(url);
			File file = new File(path);
			if (file.exists()) {
				cacheMap.setState(url, CacheState.READY);
				broadcastAlreadyInCache(url, path);
				return true;
			}
		}

		if (!CacheSettings.isAvailable()) {
			return false;
		}

		// Foreground and the count start before the downloader runs, so each started request is
		// matched by one DOWNLOADED, CANCELLED or ERROR event that releases it.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		cacheMap.setState(url, CacheState.QUEUED);

		final File dir = new File(cacheMap.getDirectory());
		dir.mkdirs();
		// The local path is created and stored in the map first, and TO_PATH is read back from the
		// map.
		final String path = cacheMap.createLocalPath(url);
		cacheMap.setLocalPath(url, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev614087.app999747.extra.TO_PATH", cacheMap.getLocalPath(url));
		intent.putExtra("com.mivorio.dev614087.app999747.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY", autoPlay);
		// Ties the download to the cache that was active when it started. If another cache is
		// active when it finishes, the downloader receiver hands it to the updater.
		intent.putExtra("com.mivorio.dev614087.app999747.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.mivorio.dev614087.app999747.extra.TIMESTAMP", System.currentTimeMillis());
		if (pendingIntent != null) {
			intent.putExtra("com.mivorio.dev614087.app999747.extra.AUTOPLAY_INTENT", pendingIntent);
		}
		intent.putExtra("com.mivorio.dev614087.app999747.extra.OVERWRITE", overwrite);

		// Asks the downloader to reject HTML responses, so an HTML page is not stored as audio.
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev614087.app999747.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

		startService(intent);

		markQueued(url);
		return true;
	}

	/**
	 * Only entries in QUEUED or DOWNLOADING are cancelled. The outcome arrives as a CANCELLED
	 * broadcast that updates the state and the foreground count.
	 */
	public final void cancelDownload(final String url) {
		if (cacheMap == null) {
			return;
		}

		if (url == null || url.length() <= 0) {
			return;
		}

		CacheState state = cacheMap.getState(url);
		if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING) {
			return;
		}

		Intent intent = new Intent("com.mivorio.dev614087.app999747.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev614087.app999747.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev614087.app999747.extra.AUDIO_CACHE_FILENAME", currentFilename);
		startService(intent);
	}

	/**
	 * Returns false when there is no map, the URL is empty, storage is unavailable, or the URL is
	 * not cached. An empty local path returns true with nothing changed. A file that is already
	 * gone is marked unavailable and READY without a broadcast. Otherwise the delete runs in the
	 * background, and the callback updates the map and sends DELETED or ERROR.
	 */
	public final boolean deleteCachedFile(final String url) {
		if (cacheMap == null) {
			return false;
		}

		if (url == null || url.length() <= 0) {
			return false;
		}

		if (!CacheSettings.isAvailable()) {
			return false;
		}

		if (!cacheMap.isCached(url)) {
			return false;
		}

		final String filePath = cacheMap.getLocalPath(url);
		if (filePath == null || filePath.length() <= 0) {
			return true;
		}

		File file = new File(filePath);
		if (!file.exists()) {
			cacheMap.setAvailable(url, false);
			cacheMap.setState(url, CacheState.READY);
			return true;
		}

		new FileDeleteTask(new FileDeleteTask.Callback() {

			@Override
			public void onDeleted(final boolean success) {
				if (success) {
					cacheMap.setAvailable(url, false);
					cacheMap.setState(url, CacheState.READY);
					broadcastDeleted(url, filePath);
				} else {
					broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
				}
			}
		}).execute(filePath);

		return true;
	}

	/**
	 * Returns "" once onDestroy has cleared cacheMap, even though currentFilename keeps its last
	 * value.
	 */
	public final String getCurrentFilename() {
		return (cacheMap != null) ? currentFilename : "";
	}

	/**
	 * Like the accessors below, this forwards to the active map and falls back to a neutral value
	 * (an empty item, false, "", or nothing) once cacheMap is null.
	 */
	public final CacheItem getItem(final String url) {
		return (cacheMap != null) ? cacheMap.getItem(url) : CacheItem.empty();
	}

	public final boolean hasEntry(final String url) {
		return (cacheMap != null) ? cacheMap.hasEntry(url) : false;
	}

	public final boolean isCached(final String url) {
		return (cacheMap != null) ? cacheMap.isCached(url) : false;
	}

	public final void setAvailable(final String url, boolean available) {
		if (cacheMap != null) {
			cacheMap.setAvailable(url, available);
		}
	}

	public final void setProgress(final String url, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(url, progress);
		}
	}

	public final void setState(final String url, final CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(url, state);
		}
	}

	public final void setProgressAndState(final String url, int downloadProgress, final CacheState state) {
		if (cacheMap != null) {
			cacheMap.setProgressAndState(url, downloadProgress, state);
		}
	}

	public final String getLocalPath(final String url) {
		return (cacheMap != null) ? cacheMap.getLocalPath(url) : "";
	}

	public final String getSecondaryPath(final String url) {
		return (cacheMap != null) ? cacheMap.getSecondaryPath(url) : "";
	}

	// The full path of a CacheItem's fileName.
	public final String getCacheFilePath(final String fileName) {
		return new File((cacheMap != null) ? cacheMap.getDirectory() : "", fileName).getPath();
	}

	// Where playback of the url resumes (ms), kept with its cache entry.
	public final void setPlaybackPosition(final String url, int position) {
		if (cacheMap != null) {
			cacheMap.setPlaybackPosition(url, position);
		}
	}

	// Adds the cache groups 11-19 of a track's context menu (ids = position), each where it applies: the track is
	// downloadable (remote, not live), its cache entry (null if unknown), and whether it is the player's track, playing or paused.
	public static void addContextMenuItems(final ContextMenu menu, final int position, final boolean downloadable,
			final CacheItem item, final boolean playing, final boolean paused) {
		// A null item counts as state NONE and not downloaded. For example, a downloadable track
		// in DOWNLOADING that is not playing gets groups 13 and 14 only.
		final CacheState state = (item != null) ? item.state : CacheState.NONE;
		final boolean inProgress = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
		final boolean downloaded = item != null && item.downloaded;
		if (downloadable && !downloaded && !inProgress) {
			menu.add(11, position, 0, R.string.cache_menu_download_and_play);
			menu.add(12, position, 0, R.string.cache_menu_download);
		}
		if (inProgress) {
			menu.add(13, position, 0, R.string.cache_menu_cancel_download);
		}
		// The play and pause entries exclude each other: not playing adds group 14, and playing
		// adds group 16.
		if (!playing) {
			menu.add(14, position, 0, R.string.cache_menu_play);
		} else {
			menu.add(16, position, 0, R.string.cache_menu_pause);
		}
		if (playing || paused) {
			menu.add(17, position, 0, R.string.cache_menu_stop);
			menu.add(18, position, 0, R.string.cache_menu_restart);
		}
		if (downloaded) {
			menu.add(19, position, 0, R.string.cache_menu_delete_cached_file);
		}
	}

	/**
	 * Each bind returns a new ServiceBinder around this service. Returning true from onUnbind
	 * makes the system call onRebind on later binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	// Remembers cache files that no longer exist so they are not merged again.
	private static void setNotFound(Context context, String key) {
		// Empty or null keys are ignored. The flag is stored as "notfound_" plus the file name,
		// and apply writes it in the background.
		if (key != null && key.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * False for an empty key or a name that was never flagged.
	 */
	private static boolean isNotFound(Context context, String key) {
		boolean out = false;
		if (key != null && key.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				out = preferences.getBoolean("notfound_" + key, false);
			}
		}
		return out;
	}

	final void broadcastLoaded(final String filename) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app999747.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(final String filename) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app999747.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(final String url, final String path) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app999747.extra.FROM_URI", url);
		i.putExtra("com.mivorio.dev614087.app999747.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Generic error with an empty FILE, used when no message or matching name is at hand.
	 */
	final void broadcastError() {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app999747.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The first argument goes into FILE and, depending on the caller, is either a cache file name
	 * or a download URL.
	 */
	final void broadcastErrorMessage(final String filename, final String message) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app999747.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE", message);
		i.putExtra("com.mivorio.dev614087.app999747.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(i);
	}
}
