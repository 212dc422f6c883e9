/*
 * Receives the tags for one track, fills the track-info fields of Audio556993, and swaps the wait
 * dialog for the track-info dialog. When no tags arrive, artist, album and year are set to empty
 * strings; the title and description always come from the item, and the Shoutcast text is cleared.
 */
package com.mivorio.dev614087.app999747;

final class Audio556993TrackTagsListener
    implements TrackInfoListener
{

    final Audio556993 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackTags trackTags)
    {
        outer.removeDialog(Audio556993.DIALOG_WAIT_FOR_TRACK_INFO);
        // Clearing the pending item and the task marks the request as finished.
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if(trackTags != null)
        {
            outer.trackInfoArtist = trackTags.artist;
            outer.trackInfoAlbum = trackTags.album;
            outer.trackInfoYear = trackTags.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scrolls the newly shown dialog back to its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoTask = null;
        outer.showDialog(Audio556993.DIALOG_TRACK_INFO);
    }

    Audio556993TrackTagsListener(Audio556993 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
