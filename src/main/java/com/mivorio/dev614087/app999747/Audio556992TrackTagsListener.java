/*
 * Called with the tags read for one AudioItem. It closes the pending dialog, clears the pending
 * item and task, fills the Audio556992 track-info fields from the item and tags, and opens the
 * track-info dialog.
 */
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
        audio.removeDialog(Audio556992.DIALOG_PENDING_TRACK_INFO);
        audio.pendingTrackInfoItem = null;

        audio.trackInfoTitle = item.title;

        // Null tags give the same blank artist, album and year that an untagged item gets.
        if (tags != null) {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Clearing the Shoutcast text and resetting scroll to 0 drops values left from any earlier
        // track-info display before the dialog opens.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(Audio556992.DIALOG_TRACK_INFO);
    }
}
