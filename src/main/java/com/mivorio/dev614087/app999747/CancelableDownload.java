package com.mivorio.dev614087.app999747;

/** A DownloadTask whose cancel flag is set on one thread and read on the worker thread. */
public class CancelableDownload implements DownloadTask {
    /**
     * Volatile so the worker thread sees a cancel made on another thread without a lock.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
