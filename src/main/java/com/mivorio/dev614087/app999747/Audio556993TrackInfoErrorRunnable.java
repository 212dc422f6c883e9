/*
 * Closes the wait-for-track-info dialog on Audio556993 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556993TrackInfoErrorRunnable
    implements Runnable
{

    final Audio556993 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(Audio556993.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio556993TrackInfoErrorRunnable(Audio556993 audio)
    {
        outer = audio;
    }
}
