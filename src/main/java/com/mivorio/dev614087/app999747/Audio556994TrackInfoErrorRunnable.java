package com.mivorio.dev614087.app999747;

import android.widget.Toast;

final class Audio556994TrackInfoErrorRunnable
    implements Runnable
{
    final Audio556994 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio556994TrackInfoErrorRunnable(Audio556994 audio)
    {
        this.audio = audio;
    }
}
