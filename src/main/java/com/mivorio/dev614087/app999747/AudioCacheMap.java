/*
 * Keeps an access-ordered map from track url to CacheItem, bounded by capacity, and persists it as
 * a JSON array. Mutators change entries under the object's lock and collect evicted (url, path)
 * pairs. They delete those files and notify the Listener and StatusListener only after leaving the
 * lock, so callbacks never run while it is held. snapshot copies entries under the lock, so save
 * and merge can work on the data without holding it. save writes entries eldest first and load
 * puts them back in file order, so recency survives a round trip.
 */
package com.mivorio.dev614087.app999747;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of the offline cache: one CacheItem per track url, at most {@code capacity} of them (the least
 * recently used entry goes first, its file deleted). Saved to and loaded from a file in the app's files dir.
 * Its methods are synchronized: the saver writes it on its own thread while the service changes it.
 */
public class AudioCacheMap {

    /** Hears about the files the map deletes when it drops entries beyond its capacity. */
    public interface Listener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * With capacity 0, trim removes each entry a setter creates right away, so EMPTY keeps no
     * entries and its getters return the empty defaults.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because it can be set from any thread and is read outside the lock in afterChange.
     */
    public volatile ServiceHandle.StatusListener statusListener;
    public volatile Listener listener;

    private final int capacity;
    /**
     * The true flag selects access order: get and put move a key to the tail, so iteration starts
     * at the least recently used entry, which trim evicts first. The getters below therefore also
     * refresh recency, except hasEntry, because containsKey does not count as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, Listener listener) {
        this.capacity = capacity;
        this.listener = listener;
    }

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public synchronized boolean hasEntry(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String url, CacheItem.CacheState state) {
        boolean changed;
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            CacheItem item = entry(url, dropped);
            // Compared before assigning, so the status listener hears only about a real change of
            // state.
            changed = item.state != state;
            item.state = state;
        }
        afterChange(url, changed, dropped);
    }

    public void setAvailable(String url, boolean available) {
        boolean changed;
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            CacheItem item = entry(url, dropped);
            changed = item.downloaded != available;
            item.downloaded = available;
        }
        afterChange(url, changed, dropped);
    }

    public void setProgress(String url, int progress) {
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            entry(url, dropped).progress = progress;
        }
        // Progress updates never notify the status listener, because changed is fixed at false;
        // evicted files are still deleted.
        afterChange(url, false, dropped);
    }

    public void setProgressAndState(String url, int progress, CacheItem.CacheState state) {
        boolean changed;
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            CacheItem item = entry(url, dropped);
            item.progress = progress;
            changed = item.state != state;
            item.state = state;
        }
        afterChange(url, changed, dropped);
    }

    /**
     * Only updates an existing entry, never creates one, and sends no notification; the get still
     * marks the entry as recently used.
     */
    public synchronized void setPlaybackPosition(String url, int position) {
        CacheItem item = (url != null) ? items.get(url) : null;
        if (item != null) {
            item.playbackPosition = position;
        }
    }

    /** The cache directory (from CacheSettings), "" while it is unknown. */
    public String getDirectory() {
        File dir = CacheSettings.getDirectory();
        return (dir != null) ? dir.getPath() : "";
    }

    /** The path of the url's file in the cache directory, "" when it has none. */
    public synchronized String getLocalPath(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        // An entry with a null or empty fileName counts as having no local file.
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /** The path the download of the url is written to until it is complete. */
    public String getSecondaryPath(String url) {
        String path = getLocalPath(url);
        // Keeps "" as "" instead of returning the bare suffix.
        return (path.length() > 0) ? path + FileDownloader.PARTIAL_SUFFIX : "";
    }

    public void setLocalPath(String url, String path) {
        // Only the last path component is stored, for example "ab12_song.mp3" from
        // ".../cache/ab12_song.mp3". The directory is added again from CacheSettings whenever a
        // path is read.
        String name = (path != null && path.length() > 0) ? new File(path).getName() : "";
        boolean changed;
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            CacheItem item = entry(url, dropped);
            changed = !name.equals(item.fileName);
            item.fileName = name;
        }
        afterChange(url, changed, dropped);
    }

    /** A new path in the cache directory for the url's file: a hash of the url and its last path segment. */
    public String createLocalPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "track";
        }
        // Characters other than letters, digits, '.', '_' and '-' become '_', so "My Song.mp3"
        // turns into "My_Song.mp3", prefixed with the hex of url.hashCode() and an underscore.
        name = Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /** Takes in the other map's entries; where both have a url, the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        // The other map's lock is released before this map's lock is taken, so the two locks are
        // never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                // put moves each merged url to the tail, so trim evicts this map's older entries
                // first. For example, with capacity 2, entries a and b, and a merged c, the order
                // becomes a, b, c and a is dropped.
                items.put(e.getKey(), e.getValue());
            }
            trim(dropped);
        }
        deleteFiles(dropped);
    }

    public void load(Context context, String filename, DownloadTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file; AudioCacheLoader relies
        // on this to report FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Cancellation is checked once per buffer of up to 8192 bytes; returning here leaves
            // the map unchanged, because parsing has not started.
            while ((n = in.read(buffer)) > 0) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        List<String[]> dropped = new ArrayList<String[]>();
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    // valueOf throws IllegalArgumentException for an unknown state name, which is
                    // turned into an IOException below. url, state, downloaded and fileName are
                    // required, while optInt yields 0 for a missing progress or playbackPosition.
                    item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                    item.downloaded = o.getBoolean("downloaded");
                    item.fileName = o.getString("fileName");
                    item.progress = o.optInt("progress");
                    item.playbackPosition = o.optInt("playbackPosition");
                    items.put(o.getString("url"), item);
                }
                // If the file holds more entries than capacity, the ones earliest in the file,
                // which were the eldest when saved, are dropped.
                trim(dropped);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        deleteFiles(dropped);
    }

    public void save(Context context, String filename, DownloadTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Builds the JSON from copies, so the map's lock is not held while serializing or
            // writing.
            for (Map.Entry<String, CacheItem> e : snapshot()) {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("url", e.getKey());
                o.put("state", item.state.name());
                o.put("downloaded", item.downloaded);
                o.put("fileName", item.fileName);
                o.put("progress", item.progress);
                o.put("playbackPosition", item.playbackPosition);
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Cancellation is checked only here, before openFileOutput, so a cancelled save leaves any
        // existing file untouched; MODE_PRIVATE replaces the file's contents.
        if (task != null && task.isCancelled()) {
            return;
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> out = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(e.getKey(), e.getValue().copy()));
        }
        return out;
    }

    // the url's entry, made if it has none (the eldest entries beyond the capacity go to dropped); hold the lock
    private CacheItem entry(String url, List<String[]> dropped) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim(dropped);
        }
        return item;
    }

    private void trim(List<String[]> dropped) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The size is checked on each step, so eviction stops as soon as the map is back at
        // capacity. Only downloaded entries with a file name yield a file to delete; others are
        // simply removed.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> e = it.next();
            CacheItem item = e.getValue();
            if (item.downloaded && item.fileName.length() > 0) {
                dropped.add(new String[] { e.getKey(), new File(getDirectory(), item.fileName).getPath() });
            }
            it.remove();
        }
    }

    // deletes the files of dropped entries, then tells the status listener of a change (outside the lock)
    private void afterChange(String url, boolean changed, List<String[]> dropped) {
        deleteFiles(dropped);
        ServiceHandle.StatusListener l = statusListener;
        if (changed && l != null) {
            // getState takes the lock again and reports the state current at that moment, which
            // may already be newer than the one this call set.
            l.onStatusChanged(url, getState(url));
        }
    }

    private void deleteFiles(List<String[]> dropped) {
        for (String[] d : dropped) {
            // A failed or missing delete is not thrown: File.delete returns false, and that result
            // is passed to the listener.
            boolean deleted = new File(d[1]).delete();
            Listener l = listener;
            if (l != null) {
                l.onDeleteResult(d[0], d[1], deleted);
            }
        }
    }
}
