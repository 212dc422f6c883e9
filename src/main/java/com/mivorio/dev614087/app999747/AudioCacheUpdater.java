/*
 * Background service that records a finished audio download in a saved cache map and reports the
 * outcome through local broadcasts. onStartCommand runs on the main thread: it counts each start
 * under the instance lock, puts the service in the foreground on Android O and later, and acts on
 * cancel requests at once by cancelling the running task. onHandleIntent then takes queued intents
 * one at a time on the worker thread. For a set-downloaded intent it loads the map, marks the key
 * as downloaded at the given path, saves the map, and sends a saved, cancelled or error broadcast
 * that carries the request's extras. When the count of unhandled starts reaches zero, the
 * foreground notification is removed.
 */
package com.mivorio.dev614087.app999747;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

	/**
	 * Used both to create the channel in onCreate and to build the notification, so the
	 * notification posts to the channel created here.
	 */
	private static String channelId = "audio_cache";
	/**
	 * One id for every startForeground call, so repeated starts replace a single notification
	 * instead of adding new ones.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The main thread and the worker thread both set and clear this, in onStartCommand, onDestroy
	 * and onHandleIntent.
	 */
	private boolean foregroundShown;
	// intents started and not yet handled, under the lock of this
	private int pendingIntents;
	/**
	 * Volatile because the worker thread publishes each task here and the main thread reads it to
	 * cancel.
	 */
	private volatile DownloadTask downloadTask;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; on older versions no channel is made and
		// no foreground notification is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// The field is read once into a local so that a null written by the worker between the
		// check and cancel() cannot be used.
		DownloadTask task = downloadTask;
		if (task != null) {
			task.cancel();
			downloadTask = null;
		}
		if (foregroundShown) {
			stopForeground(true);
			foregroundShown = false;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			// Counted before super queues the intent, so the worker's decrement can never reach
			// zero while this start is still pending; null intents are counted too and decremented
			// when onHandleIntent runs with null.
			pendingIntents++;
		}
		if (intent != null) {
			// Each start on O or later rebuilds the notification and sets foregroundShown before
			// startForeground, so the final decrement knows there is a notification to remove.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Setup the foreground notification.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.ic_menu_save)
						.setShowWhen(false);
				Notification notification = builder.build();
				foregroundShown = true;
				startForeground(notificationId, notification);
			}
			String action = intent.getAction();
			// Cancel acts here on the main thread, not in the queue, so it can reach a task the
			// worker is running now; the queued copy later only lowers the count.
			if (action != null && action.equals(ACTION_CANCEL)) {
				DownloadTask task = downloadTask;
				if (task != null) {
					task.cancel();
				}
				stopForeground(true);
				foregroundShown = false;
				// stopSelf() with no start id stops the service even while other intents are still
				// queued, and onDestroy then cancels any task that remains.
				stopSelf();
			}
		}
		// super hands the intent to the worker thread's queue.
		return super.onStartCommand(intent, flags, startId);
	}

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The label lets every failure or cancellation jump straight to the pending-count
		// decrement at the end.
		handle:
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SET_DOWNLOADED.equals(action)) {
				String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
				// All three extras must be non-empty; if any one is missing or empty, only an
				// error broadcast is sent.
				if (cacheFilename != null && cacheFilename.length() > 0) {
					String cacheKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_KEY);
					if (cacheKey != null && cacheKey.length() > 0) {
						String cachePath = intent.getStringExtra(EXTRA_AUDIO_CACHE_PATH);
						if (cachePath != null && cachePath.length() > 0) {
							AudioCacheMap cacheMap = new AudioCacheMap();
							// Each step gets a fresh task, published in downloadTask so a cancel
							// from the main thread can reach it while load runs.
							DownloadTask task = new CancelableDownload();
							downloadTask = task;
							try {
								cacheMap.load(this, cacheFilename, task);
								if (task.isCancelled()) {
									broadcastCancelled(intent);
									downloadTask = null;
									break handle; // stop everything here
								}
								downloadTask = null;
							} catch (FileNotFoundException ignored) {
								// no saved map yet, continue with the new one
							} catch (IOException e) {
								e.printStackTrace();
								// an error abort
								broadcastError(intent);
								downloadTask = null;
								break handle;
							}
							// These are reached only after the load succeeded or no saved map
							// existed, so an existing map is updated rather than replaced.
							cacheMap.setLocalPath(cacheKey, cachePath);
							// mark as downloaded
							cacheMap.setAvailable(cacheKey, true);
							// set the state to downloaded
							cacheMap.setState(cacheKey, CacheItem.CacheState.DOWNLOADED);

							if (cacheFilename != null && cacheFilename.length() > 0) {
								task = new CancelableDownload();
								downloadTask = task;
								try {
									cacheMap.save(this, cacheFilename, task);
									if (task.isCancelled()) {
										broadcastCancelled(intent);
										break handle;
									}
									downloadTask = null;

									// The saved broadcast copies the request's extras so receivers
									// can tell which key was saved.
									Intent broadcast = new Intent();
									broadcast.setAction(AudioCacheUpdater.BROADCAST_SAVED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null) {
										broadcast.putExtras(intent.getExtras());
									}
									broadcastManager.sendBroadcast(broadcast);
									break handle;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Reached only when save threw an IOException.
							broadcastError(intent);
						} else {
							broadcastError(intent);
						}
					} else {
						broadcastError(intent);
					}
				} else {
					broadcastError(intent);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
		// Same lock as the increment; the notification stays while later starts are still queued.
		synchronized (this) {
			if (--pendingIntents == 0 && foregroundShown) {
				stopForeground(true);
				foregroundShown = false;
			}
		}
	}

	/**
	 * Same layout as the saved broadcast, with the cancelled action; broadcastError below differs
	 * only in its action.
	 */
	private void broadcastCancelled(Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheUpdater.BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheUpdater.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private static final String ACTION_SET_DOWNLOADED =
			"com.mivorio.dev614087.app999747.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String ACTION_CANCEL =
			"com.mivorio.dev614087.app999747.AudioCacheUpdater.action.CANCEL";

	public static final String BROADCAST_ERROR =
			"com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.ERROR";

	public static final String BROADCAST_CANCELLED =
			"com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.CANCELLED";

	public static final String BROADCAST_SAVED =
			"com.mivorio.dev614087.app999747.AudioCacheUpdater.broadcast.SAVED";

	private static final String EXTRA_AUDIO_CACHE_FILENAME =
			"com.mivorio.dev614087.app999747.extra.AUDIO_CACHE_FILENAME";

	private static final String EXTRA_AUDIO_CACHE_KEY =
			"com.mivorio.dev614087.app999747.extra.KEY";

	private static final String EXTRA_AUDIO_CACHE_PATH =
			"com.mivorio.dev614087.app999747.extra.PATH";
}
