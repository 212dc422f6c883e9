package com.mivorio.dev614087.app999747;

final class Audio556996TrackTagsListener implements TrackInfoListener {
    final Audio556996 audio;
    final AudioItem item;

    Audio556996TrackTagsListener(final Audio556996 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackTags trackTags) {
        audio.removeDialog(3);
        Audio556996.access$4500(audio);
        audio.trackInfoTitle = item.title;
        if (trackTags != null) {
            audio.trackInfoArtist = trackTags.artist;
            audio.trackInfoAlbum = trackTags.album;
            audio.trackInfoYear = trackTags.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio556996.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio556996.access$4700(audio);
        audio.showDialog(2);
    }
}
