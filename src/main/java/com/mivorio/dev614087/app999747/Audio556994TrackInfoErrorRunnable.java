/*
 * Closes the wait-for-track-info dialog on the Audio556994 screen and shows a long toast saying
 * that track info could not be obtained.
 */
package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556994TrackInfoErrorRunnable
    implements Runnable
{
    final Audio556994 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(Audio556994.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio556994TrackInfoErrorRunnable(Audio556994 audio)
    {
        this.audio = audio;
    }
}
