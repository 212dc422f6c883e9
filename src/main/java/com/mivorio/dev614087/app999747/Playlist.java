package com.mivorio.dev614087.app999747;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A page's list of tracks, with the current track and the order the player goes through them
 * (list order, or a shuffled order), built by a PlaylistBuilder and saved / loaded by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum BuildMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final Random random = new Random();

    /** Stays the same through expanding, saving and loading: playlists with the same id are versions of one list */
    public String id;
    public String title;
    /** The asset folder of the page's bundled tracks, e.g. "Audio556991/playlist_1" */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Class name of the page that owns the playlist */
    public String activityClassName;
    /** The player's state when the page last handed the list to the service */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** Shuffled order of the item indexes, used while shuffleMode is SHUFFLE */
    private int[] playOrder;
    /**
     * -1 when the list is empty. setCurrentIndex doesn't check the range, but getItem() returns
     * null for an index out of range.
     */
    private int currentIndex;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // playOrder always has one entry per item. readPlaylist() writes into this array, so a
        // saved order can't be longer than its items.
        this.playOrder = sequentialOrder(items.size());
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether the page's track list holds a placeholder: an entry naming a podcast feed, whose tracks
     * EXPAND fetches.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesArrayId);
        final String[] files = res.getStringArray(filesArrayId);
        // Stops at the shorter array. A feed entry with an empty file name isn't counted as a
        // placeholder.
        for (int i = 0; (i < types.length) && (i < files.length); ++i) {
            if ((AudioItem.Kind.fromTypeName(types[i]) == AudioItem.Kind.PODCAST_FEED) && (files[i].length() > 0))
                return true;
        }
        return false;
    }

    /** Kept for the pages, which call it before comparing the service's playlist with theirs: there is no shared state to bring up to date. */
    public static void syncState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // A null uri matches no item, even one whose uri is null.
            if ((uri != null) && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Another version of the same list (e.g. before and after expanding, or saved and loaded). */
    public boolean matches(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** Whether both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size()))
            return false;
        for (int position = 0; position < size(); ++position) {
            // Each list is walked in its own play order: the same tracks shuffled differently
            // don't count as the same order.
            if (!items.get(indexAt(position)).matches(other.items.get(other.indexAt(position))))
                return false;
        }
        return true;
    }

    /** A new random play order, starting at the current track. */
    public void shuffle() {
        final int[] order = sequentialOrder(items.size());
        // Fisher–Yates: j is drawn from 0..i, so every permutation is equally likely.
        for (int i = order.length - 1; i > 0; --i) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track to the front, e.g. order [2,0,1] with currentIndex 1 becomes
        // [1,0,2]. With no current track (-1) nothing matches and the order stays random.
        for (int i = 0; i < order.length; ++i) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
        playOrder = order;
    }

    /**
     * Moves to the next track in play order. An ended track is played again under ONE_TRACK; after the last
     * track the list starts again under ALL_TRACKS, otherwise it stays on the last track.
     * @return false when there is no next track
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty())
            return false;
        // Repeating one track only applies when the track ended; a MANUAL next still moves on.
        if ((advanceType == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return true;
        // With no valid current track, positionOf gives -1 (or currentIndex itself is -1), so
        // playback starts at position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // currentIndex is left unchanged, so the list stays on its last track.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track the list wraps to the last under ALL_TRACKS.
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // With no valid current track the position is below zero, and this returns false even
            // under ALL_TRACKS.
            if ((repeatMode != RepeatMode.ALL_TRACKS) || !isValidIndex(currentIndex))
                return false;
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int indexAt(int position) {
        // playOrder is read only in SHUFFLE. If shuffle() was never called it is still sequential,
        // so SHUFFLE then plays in list order.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int position = 0; position < playOrder.length; ++position) {
            if (playOrder[position] == index)
                return position;
        }
        return -1;
    }

    private static int[] sequentialOrder(int size) {
        final int[] order = new int[size];
        for (int i = 0; i < size; ++i)
            order[i] = i;
        return order;
    }

    /**
     * Builds a playlist from a page's track arrays (files, titles, descriptions, track types). A podcast-feed
     * entry is fetched over HTTP and replaced by the tracks its feed lists; that is slow, so it is done on the
     * PlaylistManager's thread, and a page only builds lists without placeholders itself.
     */
    public static class PlaylistBuilder {
        private enum BuilderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String folder;
        /** Set by the pages; no build mode but AUTOMATIC exists, so the build doesn't depend on it */
        public BuildMode buildMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel() runs on another thread while addTracks and addFeedTracks poll
         * the state.
         */
        private volatile BuilderState state = BuilderState.PENDING;
        private volatile HttpURLConnection connection;

        /** A page's builder: the playlist gets its id from the folder the page sets. */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        /** The builder of an expanded playlist, which keeps the id and title of the placeholder list. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == BuilderState.CANCELLED)
                return this;
            // Every call sets RUNNING again, so a later call replaces the DONE or FAILED left by
            // an earlier one. Only CANCELLED sticks.
            state = BuilderState.RUNNING;
            try {
                // titles, descriptions and trackTypes must be at least as long as files. The loop
                // also ends as soon as cancel() changes the state.
                for (int i = 0; (i < files.length) && (state == BuilderState.RUNNING); ++i) {
                    final AudioItem.Kind kind = AudioItem.Kind.fromTypeName(trackTypes[i]);
                    if (kind == AudioItem.Kind.PODCAST_FEED)
                        addFeedTracks(files[i]);
                    else
                        items.add(new AudioItem(kind, files[i], titles[i], descriptions[i]));
                }
                if (state == BuilderState.RUNNING)
                    state = BuilderState.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                // Checked so a FAILED result never overwrites CANCELLED.
                if (state == BuilderState.RUNNING)
                    state = BuilderState.FAILED;
            } catch (RuntimeException e) {
                // cancel() disconnects the feed from another thread: the JVM's HttpURLConnection may then fail with any exception
                if (state != BuilderState.CANCELLED)
                    throw e;
            }
            return this;
        }

        /** Reads an RSS feed: each item's title, description and enclosure url become a remote track. */
        private void addFeedTracks(String feedUrl) throws IOException {
            final HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15-second limits so a stalled feed can't block the build for good. cancel() can cut
            // it sooner.
            feedConnection.setConnectTimeout(15000);
            feedConnection.setReadTimeout(15000);
            // Set before the response is read, so cancel() can disconnect a request that blocks in
            // getResponseCode() or in parsing.
            connection = feedConnection;
            try {
                if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + feedConnection.getResponseCode() + " for " + feedUrl);
                final InputStream in = feedConnection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the feed's XML declaration.
                parser.setInput(in, null);
                String trackTitle = null;
                String trackDescription = null;
                String trackUrl = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && (state == BuilderState.RUNNING); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        final String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Cleared at each item, so a value from the previous item can't carry
                            // over.
                            trackTitle = trackDescription = trackUrl = null;
                        } else if (inItem && "title".equals(tag)) {
                            trackTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            trackDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            trackUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item without an enclosure url is dropped, whatever title it has.
                        if (trackUrl != null)
                            items.add(new AudioItem(AudioItem.Kind.REMOTE_FILE, trackUrl, trackTitle, trackDescription));
                    }
                }
            } catch (XmlPullParserException e) {
                throw new IOException("Bad feed " + feedUrl, e);
            } finally {
                // Cleared before disconnecting, so a late cancel() doesn't touch a finished
                // connection.
                connection = null;
                feedConnection.disconnect();
            }
        }

        /** @return the playlist, or null when a feed could not be read or the build was cancelled */
        public Playlist build() {
            if ((state == BuilderState.FAILED) || (state == BuilderState.CANCELLED))
                return null;
            // Items are copied, so later addTracks calls don't change a playlist already built.
            // Without an id the folder becomes the id; if both are null, the list never matches
            // another.
            final Playlist playlist = new Playlist((id != null) ? id : folder, title, new ArrayList<AudioItem>(items));
            playlist.folder = folder;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.activityClassName = activityClassName;
            // currentIndex is 0 here, so the first listed track still plays first.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /** Stops a running build; a feed being read is disconnected. */
        public void cancel() {
            state = BuilderState.CANCELLED;
            final HttpURLConnection feedConnection = connection;
            if (feedConnection != null)
                feedConnection.disconnect();
        }
    }

    /**
     * Saves a playlist to a file in the app's files dir, and loads it back: load() reads the file and its
     * date (savedAtMillis), readPlaylist() then makes the playlist it holds.
     */
    public static class PlaylistLoader {
        public enum LoaderStatus { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderStatus status = LoaderStatus.PENDING;
        /** When the loaded file was saved */
        public long savedAtMillis;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return status == LoaderStatus.LOADING;
        }

        public boolean isSaving() {
            return status == LoaderStatus.SAVING;
        }

        public boolean isCancelled() {
            return status == LoaderStatus.CANCELLED;
        }

        public boolean hasFailed() {
            return status == LoaderStatus.FAILED;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            status = LoaderStatus.LOADING;
            final File file = new File(context.getFilesDir(), filename);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final FileInputStream in = new FileInputStream(file);
            try {
                savedAtMillis = file.lastModified();
                final byte[] buffer = new byte[8192];
                // A status change stops the read. The method then returns with json unset, and
                // readPlaylist() needs a load() that ended in FINISHED.
                for (int n = in.read(buffer); (n != -1) && (status == LoaderStatus.LOADING); n = in.read(buffer))
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            if (status != LoaderStatus.LOADING)
                return;
            try {
                // Status is set to FAILED before throwing, so hasFailed() shows it to callers that
                // don't see the exception.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                status = LoaderStatus.FINISHED;
            } catch (JSONException e) {
                status = LoaderStatus.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** The playlist of the file load() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                final JSONArray jsonItems = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < jsonItems.length(); ++i) {
                    final JSONObject jsonItem = jsonItems.getJSONObject(i);
                    final AudioItem item = new AudioItem(AudioItem.Kind.valueOf(jsonItem.getString("kind")), string(jsonItem, "uri"),
                            string(jsonItem, "title"), string(jsonItem, "description"));
                    item.artist = string(jsonItem, "artist");
                    item.album = string(jsonItem, "album");
                    item.year = string(jsonItem, "year");
                    items.add(item);
                }
                final Playlist loaded = new Playlist(string(json, "id"), string(json, "title"), items);
                loaded.folder = string(json, "folder");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.activityClassName = string(json, "activityClassName");
                // org.json's put() with a null value removes the key, so null fields are saved as
                // missing keys. isNull() is true for a missing key, which is why null is read back
                // through it.
                loaded.playerState = json.isNull("playerState") ? null : AudioService.PlayerState.valueOf(json.getString("playerState"));
                final JSONArray order = json.getJSONArray("playOrder");
                // More saved entries than items throws IndexOutOfBoundsException, reported as "Bad
                // playlist". Fewer leave the rest of the order sequential.
                for (int i = 0; i < order.length(); ++i)
                    loaded.playOrder[i] = order.getInt(i);
                // Not range-checked against the items.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                throw new IOException("Bad playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            status = LoaderStatus.SAVING;
            try {
                final JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                // Enums are saved by name: renaming a constant makes files saved earlier fail to
                // load.
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("activityClassName", playlist.activityClassName);
                out.put("playerState", (playlist.playerState != null) ? playlist.playerState.name() : null);
                out.put("currentIndex", playlist.currentIndex);
                final JSONArray order = new JSONArray();
                for (int index : playlist.playOrder)
                    order.put(index);
                out.put("playOrder", order);
                final JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject jsonItem = new JSONObject();
                    jsonItem.put("kind", item.kind.name());
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItems.put(jsonItem);
                }
                out.put("items", jsonItems);
                // FileOutputStream truncates any earlier file first, so a failed write leaves it
                // cut short.
                final FileOutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
                // An IOException from the write leaves status at SAVING; only a JSONException sets
                // FAILED.
                status = LoaderStatus.FINISHED;
            } catch (JSONException e) {
                status = LoaderStatus.FAILED;
                throw new IOException("Can't write playlist", e);
            }
        }

        private static String string(JSONObject object, String name) throws JSONException {
            return object.isNull(name) ? null : object.getString(name);
        }
    }
}
