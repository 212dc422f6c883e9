/*
 * Closes dialog 3 on the Audio556991 instance and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556991TrackInfoErrorRunnable implements Runnable {
    final Audio556991 outer;

    Audio556991TrackInfoErrorRunnable(Audio556991 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
    	this.outer.removeDialog(3);
    	 Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
