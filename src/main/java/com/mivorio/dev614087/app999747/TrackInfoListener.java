package com.mivorio.dev614087.app999747;

/**
 * Receives the tags an AssetInfoTask or RemoteInfoTask read, on the UI thread.
 */
interface TrackInfoListener {
    /**
     * @param tags the track's tags, or null when it has no ID3 tag or it couldn't be read
     */
    void onTrackInfo(TrackTags tags);
}
