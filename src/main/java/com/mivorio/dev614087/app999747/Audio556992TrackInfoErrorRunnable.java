/*
 * Run when track info cannot be fetched: it removes the Audio556992's pending-info dialog and
 * shows a long toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556992TrackInfoErrorRunnable implements Runnable {

    final Audio556992 audio;

    Audio556992TrackInfoErrorRunnable(Audio556992 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio556992.DIALOG_PENDING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
