/*
 * Runs SetRingtoneService under Robolectric against a small in-memory content provider registered
 * for the media authority, so rows the service inserts land in a static map the test can read
 * back. Each case starts the service with an audio item, its asset folder and a RingtoneManager
 * type. It then waits for the single local broadcast the service answers with: RINGTONE_SET on
 * success, or ERROR with a message.
 */
package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;
import java.nio.file.Files;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** Stands in for the system's media store (Robolectric has none): keeps the rows inserted, by id. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the rows stay reachable through the class whichever provider instance took
         * the insert; setUp clears it before each test.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids run 1, 2, 3 in insert order; with no deletes they never repeat.
            long id = rows.size() + 1;
            rows.put(id, values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            // Looks the row up by the id at the end of the URI; an unknown id gives null.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return (row != null) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries, deletes and updates keep nothing here: they give a null cursor or zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private PageTestSupport support;

    @Before
    public void setUp() {
        MediaStoreProvider.rows.clear();
        // External storage must be mounted for the copy; the error test unmounts it later to get
        // the no-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media authority, so MediaStore URIs resolve to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        support = new PageTestSupport();
    }

    @After
    public void tearDown() {
        support.tearDown();
    }

    /**
     * Earlier broadcasts are cleared first, so the one returned answers this start; asserting
     * exactly one catches a second answer already sent by then.
     */
    private Intent setSound(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_FOLDER", "Audio556991/playlist_1");
        intent.putExtra("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_TYPE", type);
        support.broadcasts.clear();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        support.waitFor(() -> !support.broadcasts.isEmpty());
        assertEquals(1, support.broadcasts.size());
        return support.broadcasts.get(0);
    }

    // The three types through the page: Audio556991Test. Here: the default sound is a whole copy of the bundled track.
    @Test
    public void theDefaultSoundIsACopyOfTheTrack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] track;
        try (InputStream in = context.getAssets().open("Audio556991/playlist_1/track_1.mp3")) {
            track = in.readAllBytes();
        }
        Intent answer = setSound(new AudioItem(AudioItem.Kind.ASSET, "track_1.mp3", "Morning Theme 1", ""), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_SET", answer.getAction());

        // The service must have stored the inserted row's URI as the default sound; the id at its
        // end finds that row.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        ContentValues row = MediaStoreProvider.rows.get(ContentUris.parseId(sound));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // DATA holds the path of the written copy; comparing every byte with the asset rules out a
        // partial copy.
        assertArrayEquals(track, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void liveStreamOrNoStorageEndsInError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A live stream is refused while storage is still mounted, so this error comes from the
        // item's kind alone.
        Intent answer = setSound(new AudioItem(AudioItem.Kind.LIVE_STREAM, "http://localhost:8000/;stream.mp3", "Live", ""), RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.mivorio.dev614087.app999747.SetRingtoneService.ERROR", answer.getAction());
        assertEquals(context.getString(R.string.set_ringtone_error_live_stream), answer.getStringExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        answer = setSound(new AudioItem(AudioItem.Kind.ASSET, "track_1.mp3", "Morning Theme 1", ""), RingtoneManager.TYPE_ALARM);
        assertEquals(context.getString(R.string.set_ringtone_error_no_storage), answer.getStringExtra("com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE"));
    }
}
