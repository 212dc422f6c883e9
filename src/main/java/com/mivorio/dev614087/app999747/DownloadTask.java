package com.mivorio.dev614087.app999747;

/** A running transfer (a download, or a cache file being loaded or saved) that another thread may cancel. */
public interface DownloadTask {
    void cancel();

    /**
     * The worker polls this between chunks; cancel itself stops nothing.
     */
    boolean isCancelled();
}
