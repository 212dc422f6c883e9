/*
 * Shows track info for an AudioItem without tags. It closes dialog 3, clears the pending item and
 * task, and takes the title and description from the item with every tag field empty. It then sets
 * showingTrackInfo on the Audio556991 instance and opens dialog 2.
 */
package com.mivorio.dev614087.app999747;

final class Audio556991UntaggedTrackInfoRunnable implements Runnable {
    final Audio556991 outer;
    final AudioItem item;

    Audio556991UntaggedTrackInfoRunnable(Audio556991 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
    	this.outer.removeDialog(3);
    	this.outer.pendingTrackInfoItem = null;
    	//use track description instead
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // The tag fields are set to empty strings, not null, the same values the tags listener
        // writes when it has no result.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);    
    }
}
