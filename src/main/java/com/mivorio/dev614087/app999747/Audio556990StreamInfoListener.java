/*
 * Passes LiveStreamInfoTask results for one AudioItem back to an Audio556990 instance. Received
 * metadata is shown through showTrackInfo. On failure, the stream URL is kept in
 * lastBadStatusPageUrl only for the two listed codes; other codes are ignored.
 */
package com.mivorio.dev614087.app999747;

final class Audio556990StreamInfoListener implements LiveStreamInfoTask.DownloadListener {
    final Audio556990 outer;
    final AudioItem item;

    Audio556990StreamInfoListener(Audio556990 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onMetadataFailed(String url, int errorCode) {
    	// Remember the stream for these two error codes
    	if (errorCode == LiveStreamInfoTask.ERROR_BAD_URL || errorCode == LiveStreamInfoTask.ERROR_BAD_STATUS_PAGE) {
    		this.outer.lastBadStatusPageUrl = url;
    	}
   }
}
