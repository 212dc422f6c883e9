/*
 * Passes the results of a stream-info fetch for one AudioItem back to its Audio556994 screen:
 * received Shoutcast metadata is shown for that item.
 */
package com.mivorio.dev614087.app999747;

final class Audio556994StreamInfoListener implements LiveStreamInfoTask.DownloadListener
{
    final Audio556994 audio;
    final AudioItem item;

    Audio556994StreamInfoListener(Audio556994 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataFailed(String url, int errorCode)
    {
        //Only these error types remember the stream.
        if (errorCode == LiveStreamInfoTask.ERROR_BAD_URL || errorCode == LiveStreamInfoTask.ERROR_BAD_STATUS_PAGE)
        {
            audio.lastBadStatusPageUrl = url;
        }
    }
}
