package com.mivorio.dev614087.app999747;

final class Audio556990Closure16 implements LiveStreamInfoTask.DownloadListener {
    final /* synthetic */ Audio556990 outer;
    final /* synthetic */ AudioItem item;

    Audio556990Closure16(Audio556990 audio556990, AudioItem audioItem) {
        this.outer = audio556990;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata) {
        Audio556990.access$2900(this.outer, this.item, metadata);
    }
    
    @Override
    public final void onMetadataFailed(String badHtml, int status) {
    	// Keep the server response for these two error codes
    	if (status == -3 || status == -1) {
    		this.outer.lastBadHtml = badHtml;
    	}
   }
}
