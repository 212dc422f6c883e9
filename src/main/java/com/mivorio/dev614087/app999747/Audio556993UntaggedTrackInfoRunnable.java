package com.mivorio.dev614087.app999747;

final class Audio556993UntaggedTrackInfoRunnable
    implements Runnable
{

    final Audio556993 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio556993.access$4500(outer);
        Audio556993.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.description;
        Audio556993.access$4300(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    Audio556993UntaggedTrackInfoRunnable(Audio556993 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
