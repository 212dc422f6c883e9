package com.mivorio.dev614087.app999747;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page (http://host:port/7.html) of a live stream's Shoutcast server and parses it
 * into ShoutcastMetadata. On the UI thread the listener gets the metadata, or first the error (the
 * stream's URL and an error code) and then ShoutcastMetadata.empty().
 */
final class LiveStreamInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    interface DownloadListener {
        void onMetadataReceived(ShoutcastMetadata metadata);

        /**
         * @param url the stream's URL the task was executed with
         * @param errorCode ERROR_BAD_STATUS_PAGE, ERROR_IO or ERROR_BAD_URL
         */
        void onMetadataFailed(String url, int errorCode);
    }

    /** The server answered without a readable status page. */
    static final int ERROR_BAD_STATUS_PAGE = -1;
    /** The server couldn't be reached. */
    static final int ERROR_IO = -2;
    /** The stream's URL is malformed. */
    static final int ERROR_BAD_URL = -3;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    LiveStreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        // Kept for onPostExecute, which reports this url to the listener on failure. errorCode is
        // only read when the result is null.
        url = urls[0];
        try {
            URL streamUrl = new URL(url);
            // The status page is on the stream's own server: protocol, host and port are kept, and
            // the path and query are dropped. getPort() gives -1 when the URL names no port, and
            // the URL constructor then uses the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers send the stream itself, not the page, to a client that isn't a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                ShoutcastMetadata metadata = null;
                // A status other than 200 leaves metadata null, so it is reported as
                // ERROR_BAD_STATUS_PAGE, not ERROR_IO.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    metadata = parse(readText(connection.getInputStream()));
                if (metadata == null)
                    errorCode = ERROR_BAD_STATUS_PAGE;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException exc) {
            errorCode = ERROR_BAD_URL;
        } catch (IOException exc) {
            errorCode = ERROR_IO;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            listener.onMetadataFailed(url, errorCode);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onMetadataReceived(metadata);
    }

    // The page's body is "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title"
    private static ShoutcastMetadata parse(String html) {
        // Tags are stripped before splitting. The limit of 7 keeps commas in the song title, so
        // "12,1,40,100,9,128,Artist, Song" gives the title "Artist, Song".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7)
            return null;

        try {
            return new ShoutcastMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException exc) {
            return null;
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        in.close();
        // Decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
