/*
 * Clears the pending item and track-info task on Audio556996, takes title and description from the
 * item, blanks the tag and stream fields, then swaps the wait dialog for the track info dialog.
 */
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
        audio.removeDialog(Audio556996.DIALOG_WAIT_FOR_TRACK_INFO);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll offset is zeroed so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio556996.DIALOG_TRACK_INFO);
    }
}
