package com.mivorio.dev614087.app999747;

/** One track's entry in the offline cache: its state, whether its file is downloaded, and the file's name. */
public class CacheItem {

    /** The cache state of a track, as the cache service, the updater and the pages set it. */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    // true once the track's file is complete in the cache directory
    public boolean downloaded;
    // the file's name inside the cache directory ("" when there is none)
    public String fileName = "";
    // download progress in percent
    public int progress;
    // where playback resumes, in ms
    public int playbackPosition;

    /**
     * A new item on each call, so callers can change it freely: state NONE, not downloaded,
     * progress and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Gives an item whose fields can be changed without touching this one; fileName is a String
     * and is never changed in place, so sharing it is enough.
     */
    CacheItem copy() {
        CacheItem out = new CacheItem();
        out.state = state;
        out.downloaded = downloaded;
        out.fileName = fileName;
        out.progress = progress;
        out.playbackPosition = playbackPosition;
        return out;
    }
}
