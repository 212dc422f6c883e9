/*
 * Reads the playback mode from the default shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.mivorio.dev614087.app999747;

import android.content.Context;
import android.preference.PreferenceManager;

// The user's podcast settings, in the default shared preferences.
public final class PodcastPreferences {
    private static final String KEY_PLAYBACK_MODE = "com.mivorio.dev614087.app999747.pref.PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored string that names no PlaybackMode.
        return PlaybackMode.valueOf(mode);
    }
}
