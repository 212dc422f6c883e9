package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556990Closure19 implements Runnable {
    final /* synthetic */ Audio556990 outer;

    Audio556990Closure19(Audio556990 audio556990) {
        this.outer = audio556990;
    }

    @Override
    public final void run() {
    	this.outer.removeDialog(3);
    	 Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
         toast.show();
    }
}
