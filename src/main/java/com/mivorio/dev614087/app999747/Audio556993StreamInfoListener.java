/*
 * Passes live-stream metadata results for one item on to Audio556993: received metadata is shown
 * through showTrackInfo, and a bad-URL or bad-status-page failure records the URL in
 * lastBadStatusPageUrl, while other error codes are ignored.
 */
package com.mivorio.dev614087.app999747;

final class Audio556993StreamInfoListener
    implements LiveStreamInfoTask.DownloadListener
{

    final Audio556993 outer;
    final AudioItem item;

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataFailed(String url, int errorCode)
    {
        if(errorCode == LiveStreamInfoTask.ERROR_BAD_URL || errorCode == LiveStreamInfoTask.ERROR_BAD_STATUS_PAGE)
            outer.lastBadStatusPageUrl = url;
    }

    Audio556993StreamInfoListener(Audio556993 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
