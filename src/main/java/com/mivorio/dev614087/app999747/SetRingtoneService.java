/*
 * Runs on the IntentService worker thread, one request at a time, so it can block while binding
 * the cache and copying. A request is checked in order: live streams, unmounted external storage
 * and undownloaded tracks are refused with an error broadcast before any file is written. The copy
 * goes to the public folder chosen by the sound type, any earlier media-store row for that path is
 * replaced, and the new row's URI becomes the default for the type.
 */
package com.mivorio.dev614087.app999747;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio (the bundled asset, or
 * the offline cache's copy of a downloaded track) into the shared folder for that sound, registers the copy
 * with the media store and makes it the default sound of its type. Answers with the local broadcast
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev614087.app999747.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET_ACTION = "com.mivorio.dev614087.app999747.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR_ACTION = "com.mivorio.dev614087.app999747.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app999747.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so there is nothing to do.
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        if (item.kind.isLiveStream()) {
            sendError(R.string.set_ringtone_error_live_stream);
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(R.string.set_ringtone_error_no_storage);
            return;
        }

        String cachedPath = null;
        // Bundled assets are read straight from the APK; only other tracks need the cache's local
        // copy.
        if (!item.isAsset()) {
            cachedPath = getCachedPath(item.uri);
            if (cachedPath == null) {
                sendError(R.string.set_ringtone_error_not_downloaded);
                return;
            }
        }

        // The copy keeps the track's file name: a uri ending in clips/bell.mp3 gives bell.mp3 in
        // the Ringtones folder; a file already there with that name is overwritten.
        File file = new File(Environment.getExternalStoragePublicDirectory(getSoundDirectory(type)), Uri.parse(item.uri).getLastPathSegment());
        try {
            // Asset paths are relative to folder when one is given: folder "sounds" and uri
            // "bell.mp3" open sounds/bell.mp3; a null or empty folder opens the uri as is.
            InputStream in = (cachedPath == null)
                    ? getAssets().open(((folder == null) || "".equals(folder)) ? item.uri : folder + "/" + item.uri)
                    : new FileInputStream(cachedPath);
            try {
                copy(in, file);
            } finally {
                in.close();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            sendError(R.string.set_ringtone_error_copy_failed);
            return;
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the copy's extension, e.g. mp3 maps to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // At most one of the three flags is true; a type other than the three sets none of them,
        // while the file still goes to the Ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The same file set before is registered again, with this type's flag
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting by DATA first keeps a single row for this path; inserting alone would add a
        // second row for the same file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = getContentResolver().insert(contentUri, values);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET_ACTION));
    }

    /**
     * TYPE_RINGTONE and any unknown type share the Ringtones folder.
     */
    private static String getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Creates the sound folder if the device has none yet.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /**
     * Asks the offline cache (AudioCacheService, bound for the question) for the local copy of a track.
     *
     * @return the copy's path, or null when the track isn't downloaded
     */
    private String getCachedPath(String url) {
        // Counted down by onServiceConnected; the worker thread waits on it for the binder.
        final CountDownLatch connected = new CountDownLatch(1);
        // A one-element array lets the anonymous connection hand the service back to this method.
        final AudioCacheService[] cacheService = new AudioCacheService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService[0] = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // A failed bind is reported like a missing download.
        if (!bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE))
            return null;

        try {
            // connections are made on the main thread, while this one waits
            connected.await(10, TimeUnit.SECONDS);
            AudioCacheService cache = cacheService[0];
            // A path is returned only when the cache reports the url as cached.
            return ((cache != null) && cache.isCached(url)) ? cache.getLocalPath(url) : null;
        } catch (InterruptedException exc) {
            return null;
        } finally {
            // Runs on every exit after a successful bind, including interruption.
            unbindService(connection);
        }
    }

    private void sendError(int messageId) {
        Intent intent = new Intent(ERROR_ACTION);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(messageId));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
