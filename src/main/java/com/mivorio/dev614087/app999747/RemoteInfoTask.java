package com.mivorio.dev614087.app999747;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file from its ID3v2 tag, the first bytes fetched over HTTP.
 * The listener gets them (or null) on the UI thread.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackTags> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * This runs off the UI thread and reads only urls[0]. Any IOException gives null, including an
     * EOFException for a file shorter than the 10-byte header.
     */
    @Override
    protected TrackTags doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            return TrackTags.readId3v2(new BufferedInputStream(connection.getInputStream()));
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        } finally {
            // only the tag was needed: drop the rest of the file
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * This runs on the UI thread, and not at all once the task is cancelled.
     */
    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTrackInfo(tags);
    }
}
