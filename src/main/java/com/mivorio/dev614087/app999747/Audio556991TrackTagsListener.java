/*
 * Fills the Audio556991 track-info fields for one AudioItem when its tags arrive, then closes
 * dialog 3 and opens dialog 2.
 */
package com.mivorio.dev614087.app999747;

final class Audio556991TrackTagsListener implements TrackInfoListener {
    final Audio556991 outer;
    final AudioItem item;

    Audio556991TrackTagsListener(Audio556991 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags trackInfo) {
    	this.outer.removeDialog(3);
    	this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
        	this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
        	this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The title and description always come from the AudioItem, the pending item and task are
        // cleared, and the scroll position is reset before dialog 2 is requested.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoTask = null;
        this.outer.showDialog(2);
    }
}
