/*
 * Passes live-stream metadata results for one item to Audio556996: received metadata is shown for
 * that item, and a failure caused by a bad URL or a bad status page records the URL.
 */
package com.mivorio.dev614087.app999747;

final class Audio556996StreamInfoListener implements LiveStreamInfoTask.DownloadListener {
    final Audio556996 audio;
    final AudioItem item;

    Audio556996StreamInfoListener(final Audio556996 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(final ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataFailed(String url, int errorCode) {
        // Other error codes are ignored.
        if (errorCode == LiveStreamInfoTask.ERROR_BAD_URL || errorCode == LiveStreamInfoTask.ERROR_BAD_STATUS_PAGE) {
            audio.lastBadStatusPageUrl = url;
        }
    }
}
