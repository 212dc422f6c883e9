package com.mivorio.dev614087.app999747;

// How a podcast episode is played: streamed from its url.
public enum PlaybackMode {
    /**
     * The only mode, so every episode is streamed.
     */
    STREAM
}
