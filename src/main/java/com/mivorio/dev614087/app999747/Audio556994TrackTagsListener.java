package com.mivorio.dev614087.app999747;

final class Audio556994TrackTagsListener
    implements TrackInfoListener
{
    final Audio556994 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackTags tags)
    {
        audio.removeDialog(3);
        Audio556994.access$4500(audio);
        audio.trackInfoTitle = item.title;
        if (tags != null)
        {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio556994.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio556994.access$4700(audio);
        audio.showDialog(2);
    }

    Audio556994TrackTagsListener(Audio556994 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
