/*
 * Receives the result of a live-stream metadata request for one AudioItem. Metadata is passed to
 * the Audio556992 to show, and a bad URL or bad status page stores the failing URL in the
 * Audio556992.
 */
package com.mivorio.dev614087.app999747;

final class Audio556992StreamInfoListener implements LiveStreamInfoTask.DownloadListener {

    final Audio556992 audio;
    final AudioItem item;

    Audio556992StreamInfoListener(Audio556992 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataFailed(String url, int errorCode) {
        // Remember the stream for these failure codes
        switch(errorCode) {
            // Any other error code falls through the switch and leaves lastBadStatusPageUrl
            // unchanged.
            case LiveStreamInfoTask.ERROR_BAD_URL:
            case LiveStreamInfoTask.ERROR_BAD_STATUS_PAGE:
                audio.lastBadStatusPageUrl = url;
                break;
        }
    }
}
