package com.mivorio.dev614087.app999747;

import android.os.AsyncTask;

/**
 * A task a page runs for its track-info dialog: the page holds the running one, and cancels it when
 * the wait dialog is dismissed or the page is destroyed.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
