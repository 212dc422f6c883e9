/*
 * Closes dialog 3 on the Audio556990 instance and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556990TrackInfoErrorRunnable implements Runnable {
    final Audio556990 outer;

    Audio556990TrackInfoErrorRunnable(Audio556990 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
    	this.outer.removeDialog(3);
    	 Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
