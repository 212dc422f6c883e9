package com.mivorio.dev614087.app999747;

/* Shows the track info dialog without tag information. */
final class Audio556996UntaggedTrackInfoRunnable implements Runnable {
    final Audio556996 audio;
    final AudioItem item;

    Audio556996UntaggedTrackInfoRunnable(final Audio556996 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio556996.access$4500(audio);
        Audio556996.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio556996.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
