/*
 * Shows track info for one AudioItem without reading tags. Title and description come from the
 * item, while artist, album, year and Shoutcast text are blanked. The pending dialog is removed
 * and the track-info dialog is shown.
 */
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
        audio.removeDialog(Audio556992.DIALOG_PENDING_TRACK_INFO);
        audio.pendingTrackInfoItem = null;
        // Clearing both the pending item and the task here leaves the same end state as the tag
        // listener.
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio556992.DIALOG_TRACK_INFO);
    }
}
