package com.mivorio.dev614087.app999747;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its Callback on the main thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // A path that is already gone counts as deleted. One failure makes the result false,
            // but the remaining paths are still tried. With no paths the result is true.
            deleted &= new File(path).delete() || !new File(path).exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
