package com.mivorio.dev614087.app999747;

// How a podcast episode is played: streamed from its url, or downloaded first.
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
