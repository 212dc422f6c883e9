/*
 * An IntentService worker that, on its background thread, reads one saved cache map per request,
 * publishes it to AudioCacheService and reports the outcome through a local broadcast. The
 * loadTask field is the only state shared between that worker thread and onDestroy, which runs on
 * the main thread and cancels the load in progress.
 */
package com.mivorio.dev614087.app999747;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in FILENAME and hands it to AudioCacheService.putCacheMap. Broadcasts (local) LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the request's MERGE_AND_DELETE (the service then merges the
 * loaded map into its own and deletes the file).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app999747.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev614087.app999747.extra.MERGE_AND_DELETE";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on another thread; it is
     * null whenever no load is running.
     */
    private volatile DownloadTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Read once into a local, so the finally block resetting the field between the check and
        // the call cannot cause a null dereference.
        DownloadTask task = loadTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An absent extra reads as false; the value is only echoed back in the broadcast.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        AudioCacheMap map = new AudioCacheMap();
        DownloadTask task = new CancelableDownload();
        loadTask = task;
        try {
            map.load(this, filename, task);
            // load returns normally when cancelled, so the task is checked to tell a partial read
            // from a full one; a partial map never reaches the service.
            if (task.isCancelled()) {
                broadcast("CANCELLED", filename, mergeAndDelete);
            } else {
                AudioCacheService.putCacheMap(filename, map);
                broadcast("LOADED", filename, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
        } catch (IOException e) {
            broadcast("ERROR", filename, mergeAndDelete);
        } finally {
            // Cleared so a later onDestroy does not cancel a task that has already finished.
            loadTask = null;
        }
    }

    private void broadcast(String name, String filename, boolean mergeAndDelete) {
        // The action is a fixed prefix plus the outcome name, so a receiver can filter on the
        // outcomes it wants.
        Intent i = new Intent("com.mivorio.dev614087.app999747.AudioCacheLoader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
