package com.mivorio.dev614087.app999747;

final class Audio556992UntaggedTrackInfoRunnable implements Runnable {

    final Audio556992 audio;
    final AudioItem item;

    Audio556992UntaggedTrackInfoRunnable(Audio556992 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio556992.access$4500(audio);
        Audio556992.access$4700(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio556992.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
