package com.mivorio.dev614087.app999747;

final class Audio556993Closure16
    implements LiveStreamInfoTask.DownloadListener
{

    final Audio556993 outer;
    final AudioItem item;

    @Override
    public final void onMetadataReceived(ShoutcastMetadata shoutcastmetadata)
    {
        Audio556993.access$2900(outer, item, shoutcastmetadata);
    }

    @Override
    public final void onMetadataFailed(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.streamStatusMessage = s;
    }

    Audio556993Closure16(Audio556993 audio556993, AudioItem audioitem)
    {
        outer = audio556993;
        item = audioitem;
    }
}
