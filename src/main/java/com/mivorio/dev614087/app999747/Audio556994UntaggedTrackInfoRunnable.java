/*
 * Shows the track-info dialog for an AudioItem that has no tags. It closes the wait dialog, clears
 * the pending item and task, and fills the fields with the item's title and description plus empty
 * artist, album, year and Shoutcast text.
 */
package com.mivorio.dev614087.app999747;

final class Audio556994UntaggedTrackInfoRunnable
    implements Runnable
{
    final Audio556994 audio;
    final AudioItem item;

    Audio556994UntaggedTrackInfoRunnable(Audio556994 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio556994.DIALOG_WAIT_FOR_TRACK_INFO);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio556994.DIALOG_TRACK_INFO);
    }
}
