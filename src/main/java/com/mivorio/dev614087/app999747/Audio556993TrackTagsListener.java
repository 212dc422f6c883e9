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
        outer.gettingTrackInfo = null;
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
        outer.trackInfoScrollY = 0;
        outer.trackInfoLoaded = true;
        outer.trackInfoTask = null;
        outer.showDialog(2);
    }

    Audio556993TrackTagsListener(Audio556993 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
