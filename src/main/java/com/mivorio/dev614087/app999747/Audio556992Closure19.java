package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556992Closure19 implements Runnable {

    final Audio556992 audio;

    Audio556992Closure19(Audio556992 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
