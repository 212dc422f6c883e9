/*
 * Checks the two track-info tasks against inputs the test builds itself. AssetInfoTask reads tags
 * from an asset descriptor, here a temp file of hand-built ID3v2.4 and ID3v1 bytes, and answers
 * through a TrackInfoListener. LiveStreamInfoTask fetches a Shoutcast-style status page from a
 * local HttpServer and reports either metadata or a failure with a code. Both answer off the test
 * thread, so each case polls its listener through PageTestSupport.waitFor.
 */
package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Only the latest server started by serve is kept here.
     */
    private HttpServer server;
    private PageTestSupport support;

    @Before
    public void setUp() {
        support = new PageTestSupport();
    }

    @After
    public void stopServer() {
        // Null when the test has already stopped its last server itself.
        if (server != null)
            server.stop(0);
        support.tearDown();
    }

    /** Serves one path with a status and a body on localhost; returns the server's base URL. */
    private String serve(String path, int status, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Records whether the callback ran, since a null tags value is itself a valid answer.
     */
    private static class TagsListener implements TrackInfoListener {
        boolean called;
        TrackTags tags;

        @Override
        public void onTrackInfo(TrackTags tags) {
            this.called = true;
            this.tags = tags;
        }
    }

    private static class StreamListener implements LiveStreamInfoTask.DownloadListener {
        /**
         * Keeps metadata objects and failure strings in arrival order, so a test can check both
         * what came and in which order.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onMetadataReceived(ShoutcastMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onMetadataFailed(String url, int errorCode) {
            calls.add(url + " " + errorCode);
        }
    }

    // An ID3v2.4 text frame, ISO-8859-1 (its size sync-safe: the plain number below 128)
    private static void frame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        // Four size bytes then two flag bytes, then the encoding byte 0 for ISO-8859-1; the size
        // counts that byte plus the text, e.g. "Title" gives 6.
        out.write(new byte[]{0, 0, 0, (byte) (value.length + 1), 0, 0, 0}, 0, 7);
        out.write(value, 0, value.length);
    }

    private static byte[] id3v24(String artist, String album, String date) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", "Title");
        frame(frames, "TPE1", artist);
        frame(frames, "TALB", album);
        frame(frames, "TDRC", date);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ten-byte header: "ID3", major version 4, revision 0, no flags, then the four size bytes
        // with only the last one set. The four frames here come to 16 + 20 + 19 + 21 = 76 bytes,
        // under 128.
        out.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) frames.size()}, 0, 10);
        out.write(frames.toByteArray(), 0, frames.size());
        out.write(new byte[200], 0, 200); // the audio
        return out.toByteArray();
    }

    private static byte[] id3v1(String artist, String album, String year) {
        // Fixed 128-byte ID3v1 layout: "TAG", a 30-byte title left zero, then artist at 33, album
        // at 63 and the four-byte year at 93. length() serves as the byte count, which holds for
        // these single-byte characters.
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        System.arraycopy(artist.getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, artist.length());
        System.arraycopy(album.getBytes(StandardCharsets.ISO_8859_1), 0, tag, 63, album.length());
        System.arraycopy(year.getBytes(StandardCharsets.ISO_8859_1), 0, tag, 93, year.length());
        return tag;
    }

    private TrackTags assetTags(byte[] file) throws Exception {
        File f = File.createTempFile("track", ".mp3");
        Files.write(f.toPath(), file);
        // Offset 0 and the file's length make the descriptor cover the whole file.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
        TagsListener listener = new TagsListener();
        new AssetInfoTask(listener).execute(afd);
        // Waits on called rather than on tags, because a file with no tag answers null.
        support.waitFor(() -> listener.called);
        assertEquals(true, listener.called);
        return listener.tags;
    }

    @Test
    public void id3v2FramesComeBeforeId3v1() throws Exception {
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        // The v2 tag is at the front and a v1 tag fills the last 128 bytes; the v2 values must
        // win, with the year reduced to "2019".
        both.write(id3v24("V2 Artist", "V2 Album", "2019-05-01"));
        both.write(id3v1("V1 Artist", "V1 Album", "1999"));
        TrackTags tags = assetTags(both.toByteArray());
        assertEquals("V2 Artist|V2 Album|2019", tags.artist + "|" + tags.album + "|" + tags.year);

        ByteArrayOutputStream v1Only = new ByteArrayOutputStream();
        // 300 zero bytes come first, so the only tag is the v1 tag at the end of the file.
        v1Only.write(new byte[300]);
        v1Only.write(id3v1("V1 Artist", "V1 Album", "1999"));
        tags = assetTags(v1Only.toByteArray());
        assertEquals("V1 Artist|V1 Album|1999", tags.artist + "|" + tags.album + "|" + tags.year);

        // No tag at all gives a null TrackTags, not an empty one.
        assertNull(assetTags(new byte[300]));
    }

    @Test
    public void liveStreamStatusPageIsParsed() throws Exception {
        // Comma-separated fields in the body: current listeners, stream status, peak, maximum,
        // unique listeners and bitrate, then the song title, which keeps its own comma.
        String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        // Only /7.html is served, so this success shows the task reads that path on the stream
        // URL's host.
        String base = serve("/7.html", 200, page.getBytes(StandardCharsets.UTF_8));
        StreamListener listener = new StreamListener();
        new LiveStreamInfoTask(listener).execute(base + "/;stream.mp3");
        support.waitFor(() -> !listener.calls.isEmpty());
        ShoutcastMetadata metadata = (ShoutcastMetadata) listener.calls.get(0);
        // Success is a single metadata call and nothing else.
        assertEquals(1, listener.calls.size());
        assertEquals("12 1 40 100 9 128", metadata.currentListeners + " " + metadata.streamStatus + " " + metadata.peakListeners
                + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " " + metadata.bitrate);
        assertEquals("Artist - Song, Live", metadata.getSongTitle());
    }

    private List<Object> streamFailure(String url) throws Exception {
        StreamListener listener = new StreamListener();
        new LiveStreamInfoTask(listener).execute(url);
        // A failure is two calls: the URL with a code, then the shared empty metadata object.
        support.waitFor(() -> listener.calls.size() == 2);
        assertSame(ShoutcastMetadata.empty(), listener.calls.get(1));
        return listener.calls;
    }

    @Test
    public void liveStreamFailureGivesTheUrlAndACode() throws Exception {
        String base = serve("/7.html", 200, "<html><body>Server is down</body></html>".getBytes(StandardCharsets.UTF_8));
        // A status page without the expected fields gives -1.
        assertEquals(base + "/live -1", streamFailure(base + "/live").get(0));
        server.stop(0);

        base = serve("/other", 200, new byte[0]);  // no status page: 404
        assertEquals(base + "/live -1", streamFailure(base + "/live").get(0));
        server.stop(0);
        server = null;
        // With the server stopped the connection fails, giving -2; a URL without a host gives -3.
        assertEquals(base + "/live -2", streamFailure(base + "/live").get(0));   // nothing listens any more
        assertEquals("nohost:/live -3", streamFailure("nohost:/live").get(0));
    }
}
