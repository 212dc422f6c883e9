package com.mivorio.dev614087.app999747;

import android.app.Activity;
import android.widget.LinearLayout;

// STAND-IN: the program's ad service is not rebuilt here. This plain stand-in shows no ad:
// the pages' ad layout stays as their layout leaves it.
public final class AdManager {

    private AdManager() {
    }

    // Would load a content ad into the given layout of the activity.
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    // Would refresh the ads on show.
    public static void refreshAds() {
    }
}
