/*
 * Closes the wait-for-track-info dialog on Audio556996 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556996TrackInfoErrorRunnable implements Runnable {
    final Audio556996 audio;

    Audio556996TrackInfoErrorRunnable(final Audio556996 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio556996.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
