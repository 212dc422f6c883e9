/*
 * Saves one offline-cache map to its file while the service runs in the foreground, then tells the
 * pages how the save ended. On Android O and later, onStartCommand posts the notification before
 * the IntentService queues the intent. onHandleIntent then runs on the worker thread: it fetches
 * the map that AudioCacheService holds under the file name and saves it with a cancelable task.
 * The task is kept in a shared field so that onDestroy, on the main thread, can cancel a save that
 * is still running.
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

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService.putCacheMap left under FILENAME into that file, in the foreground.
 * Broadcasts (local) SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The same key names the file in the incoming intent and in every outgoing broadcast, so
     * receivers can tell which save a result belongs to.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app999747.extra.FILENAME";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it is
     * non-null only while map.save runs.
     */
    private volatile DownloadTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels and the foreground requirement exist only from Android O on, so older versions
        // run the save without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .setShowWhen(false)
                    .build());
        }
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Read once into a local, because the worker thread may set the field to null between the
        // check and the cancel.
        DownloadTask task = saveTask;
        if (task != null) {
            task.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no map stored under the name there is nothing to save, so the outcome is reported
        // as ERROR.
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }
        DownloadTask task = new CancelableDownload();
        saveTask = task;
        try {
            map.save(this, filename, task);
            // A save that returns after onDestroy cancelled its task is reported as CANCELLED, not
            // as SAVED.
            broadcast(task.isCancelled() ? "CANCELLED" : "SAVED", filename);
        } catch (IOException e) {
            broadcast("ERROR", filename);
        } finally {
            // Cleared even on failure, so a later onDestroy doesn't cancel a task that has already
            // finished.
            saveTask = null;
        }
    }

    private void broadcast(String name, String filename) {
        // The outcome is part of the action, for example the action prefix followed by "SAVED".
        Intent i = new Intent("com.mivorio.dev614087.app999747.AudioCacheSaver.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
