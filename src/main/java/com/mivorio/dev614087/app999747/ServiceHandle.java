package com.mivorio.dev614087.app999747;

/** A service that keeps the cache state of tracks; its StatusListener hears each state change. */
public interface ServiceHandle {

    interface StatusListener {
        /**
         * Receives the track by its url, with the state it has just changed to.
         */
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
