package com.mivorio.dev614087.app999747;

final class Audio556994UntaggedTrackInfoRunnable
    implements Runnable
{
    final Audio556994 audio;
    final AudioItem item;

    Audio556994UntaggedTrackInfoRunnable(Audio556994 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio556994.access$4500(audio);
        Audio556994.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio556994.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
