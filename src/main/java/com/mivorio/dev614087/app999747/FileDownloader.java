/*
 * Downloads a URL to a file on the service's single worker thread, one queued request at a time,
 * and reports each step by local broadcast. A cancel is handled twice: onStartCommand, on the main
 * thread, records the cancel time and stops the running transfer at once, while its copy in the
 * queue later clears that record in onHandleIntent. The cancels map, runningUrl and runningTask
 * are shared between the two threads, and the lock on cancels keeps the recording and checking of
 * cancels atomic with registering the running task. Bytes are written to a partial file that is
 * renamed to the target only after a complete, uncancelled read.
 */
package com.mivorio.dev614087.app999747;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH + PARTIAL_SUFFIX until complete), sending the ACCEPT_HEADER and
 * refusing a reply whose MIME type is one of UNACCEPTABLE_MIME_TYPES. Broadcasts (local) DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. The CANCEL action (FROM_URI, TIMESTAMP)
 * stops the running download of that url, or drops a queued one, if it was requested before the cancel.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev614087.app999747.FileDownloader.action.CANCEL";

    static final String PARTIAL_SUFFIX = ".part";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app999747.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app999747.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app999747.extra.TIMESTAMP";

    // url -> time of its latest cancel request; downloads requested up to then are cancelled
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    private volatile String runningUrl;
    private volatile DownloadTask runningTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent reaches the worker queue, so a cancel takes effect even while
        // another download is blocking the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                synchronized (cancels) {
                    // A cancel without TIMESTAMP counts as sent now, so it covers every request
                    // already queued for this url.
                    cancels.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                    DownloadTask task = runningTask;
                    if (task != null && url.equals(runningUrl)) {
                        // Holding the lock stops onHandleIntent from registering a new task
                        // between this check and the put above.
                        task.cancel();
                    }
                }
            }
        }
        // The cancel intent is still queued, so onHandleIntent sees it after every earlier request
        // and can then forget it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops the transfer loop if the service is torn down mid-download; the worker finishes
        // with CANCELLED.
        DownloadTask task = runningTask;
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
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this cancel has been handled
            if (url != null) {
                // Later requests for this url are no longer covered by the cancel once it has
                // passed through the queue.
                cancels.remove(url);
            }
            return;
        }
        DownloadTask task;
        synchronized (cancels) {
            Long cancelTime = (url != null) ? cancels.get(url) : null;
            // A request without TIMESTAMP counts as 0, so any recorded cancel drops it. Example:
            // cancel at 1000; a request stamped 900 is dropped, one stamped 1200 runs.
            if (cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime) {
                broadcast("CANCELLED", intent, null);
                return;
            }
            task = new CancelableDownload();
            runningUrl = url;
            runningTask = task;
        }
        try {
            download(intent, url, task);
        } finally {
            // Cleared in finally so a later cancel for this url doesn't touch a finished task.
            runningTask = null;
            runningUrl = null;
        }
    }

    private void download(Intent intent, String url, DownloadTask task) {
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE an existing target is reported as DOWNLOADED without contacting the
        // server.
        if (!intent.getBooleanExtra("com.mivorio.dev614087.app999747.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        File partial = new File(toPath + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev614087.app999747.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Accepts any 2xx; e.g. 204 gives 2 and passes, while 304 gives 3 and is an error.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + url);
                return;
            }
            String type = connection.getContentType();
            // Keeps only the lowercased MIME type, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header becomes "".
            type = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev614087.app999747.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                broadcastError(intent, "Unacceptable content type " + type + " " + url);
                return;
            }
            broadcast("DOWNLOADING", intent, null);

            // getContentLength gives -1 when the server doesn't send a length, and that -1 is
            // broadcast as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always broadcast progress; after that, at most
            // one per 500 ms.
            long lastProgress = 0;
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after a read, so the chunk just read is discarded and the loop ends.
                    if (task.isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (task.isCancelled()) {
                partial.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // Sends the final count, which the 500 ms throttle may have skipped.
            broadcastProgress(intent, done, total);
            if (!partial.renameTo(target)) {
                partial.delete();
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Any I/O failure, including one while reading the body, removes the partial file
            // before reporting ERROR.
            partial.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * PROGRESS_BYTES and TOTAL_BYTES are longs.
     */
    private void broadcastProgress(Intent request, long done, long total) {
        Intent i = new Intent();
        i.putExtra("com.mivorio.dev614087.app999747.extra.PROGRESS_BYTES", done);
        i.putExtra("com.mivorio.dev614087.app999747.extra.TOTAL_BYTES", total);
        broadcast("PROGRESS", request, i);
    }

    private void broadcastError(Intent request, String message) {
        Intent i = new Intent();
        i.putExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE", message);
        broadcast("ERROR", request, i);
    }

    // sends FileDownloader.broadcast.<name> with the request's extras and those of more
    private void broadcast(String name, Intent request, Intent more) {
        Intent i = new Intent("com.mivorio.dev614087.app999747.FileDownloader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // Request extras go in first, so an extra in more with the same key replaces the
            // request's one.
            i.putExtras(request.getExtras());
        }
        if (more != null && more.getExtras() != null) {
            i.putExtras(more.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
