package com.mivorio.dev614087.app999747;

final class Audio556992TrackTagsListener implements TrackInfoListener {

    final Audio556992 audio;
    final AudioItem item;

    Audio556992TrackTagsListener(Audio556992 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags tags) {
        audio.removeDialog(3);
        Audio556992.access$4500(audio);

        audio.trackTitle = item.title;

        if (tags != null) {
            audio.trackArtist = tags.artist;
            audio.trackAlbum = tags.album;
            audio.trackYear = tags.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio556992.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio556992.access$4700(audio);
        audio.showDialog(2);
    }
}
