/*
 * Shows track info for an item without tags: it closes the wait dialog, clears the pending item
 * and the task, takes the title and description from the item, leaves artist, album, year and
 * Shoutcast empty, and then opens the track-info dialog.
 */
package com.mivorio.dev614087.app999747;

final class Audio556993UntaggedTrackInfoRunnable
    implements Runnable
{

    final Audio556993 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(Audio556993.DIALOG_WAIT_FOR_TRACK_INFO);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio556993.DIALOG_TRACK_INFO);
    }

    Audio556993UntaggedTrackInfoRunnable(Audio556993 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
