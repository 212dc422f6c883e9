/*
 * Receives broadcasts but ignores them, because onReceive has an empty body.
 */
package com.mivorio.dev614087.app999747;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
