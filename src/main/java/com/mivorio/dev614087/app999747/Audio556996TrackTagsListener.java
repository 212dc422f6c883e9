/*
 * Receives tags for one item and fills the Audio556996 fields that the track info dialog reads,
 * then swaps the wait dialog for that dialog.
 */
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
        audio.removeDialog(Audio556996.DIALOG_WAIT_FOR_TRACK_INFO);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Null tags leave artist, album and year empty rather than null; title and description
        // always come from the item.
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
        // The stream field is blanked and the scroll offset zeroed so no values from an earlier
        // dialog remain.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(Audio556996.DIALOG_TRACK_INFO);
    }
}
