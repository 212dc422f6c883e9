package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556991Closure19 implements Runnable {
    final /* synthetic */ Audio556991 outer;

    Audio556991Closure19(Audio556991 audio556991) {
        this.outer = audio556991;
    }

    @Override
    public final void run() {
    	this.outer.removeDialog(3);
    	 Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
         toast.show();
    }
}
