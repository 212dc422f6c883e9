package com.mivorio.dev614087.app999747;

final class Audio556993TrackTagsListener
    implements TrackInfoListener
{

    final Audio556993 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackTags trackTags)
    {
        outer.removeDialog(3);
        Audio556993.access$4500(outer);
        outer.trackInfoTitle = item.title;
        if(trackTags != null)
        {
            outer.trackInfoArtist = trackTags.artist;
            outer.trackInfoAlbum = trackTags.album;
            outer.trackInfoYear = trackTags.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.description;
        Audio556993.access$4300(outer);
        outer.trackInfoLoaded = true;
        Audio556993.access$4700(outer);
        outer.showDialog(2);
    }

    Audio556993TrackTagsListener(Audio556993 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
