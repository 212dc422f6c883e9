package com.mivorio.dev614087.app999747;

final class Audio556991StreamInfoListener implements LiveStreamInfoTask.DownloadListener {
    final Audio556991 outer;
    final AudioItem item;

    Audio556991StreamInfoListener(Audio556991 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onMetadataFailed(String badHtml, int status) {
    	// Keep the server response for these two error codes
    	if (status == LiveStreamInfoTask.ERROR_BAD_URL || status == LiveStreamInfoTask.ERROR_BAD_STATUS_PAGE) {
    		this.outer.lastBadHtml = badHtml;
    	}
   }
}
