package com.mivorio.dev614087.app999747;

import java.io.File;

/** Where the offline cache keeps its files, and whether it can be used. */
public final class CacheSettings {
    private static volatile File directory;

    private CacheSettings() {
    }

    /** Set by AudioCacheService when it is created. */
    static void setDirectory(File dir) {
        directory = dir;
    }

    static File getDirectory() {
        return directory;
    }

    /** The cache directory is known and can be written. */
    public static boolean isAvailable() {
        // Reads the volatile field once so the null check and the later calls use the same File.
        File dir = directory;
        // False until setDirectory has run. mkdirs means the first check may create the directory.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** Cached files are kept and played while the cache can be used. */
    public static boolean isCacheEnabled() {
        return isAvailable();
    }

    /** Queued tracks may be downloaded while the cache can be used. */
    public static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }
}
