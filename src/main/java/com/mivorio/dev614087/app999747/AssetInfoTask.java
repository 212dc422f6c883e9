package com.mivorio.dev614087.app999747;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Reads the tags of a bundled audio asset, from the descriptor the page opened: its ID3v2 tag, else its
 * ID3v1 tag. The listener gets them (or null) on the UI thread.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        try {
            // The descriptor may be the whole package: the asset starts at its offset
            FileInputStream in = new FileInputStream(afd.getFileDescriptor());
            FileChannel channel = in.getChannel();
            channel.position(afd.getStartOffset());
            TrackTags tags = TrackTags.readId3v2(in);
            // ID3v1 is only tried when there is no ID3v2 tag and the asset is at least ID3V1_SIZE
            // long, so the seek stays inside the asset.
            if ((tags == null) && (afd.getLength() >= TrackTags.ID3V1_SIZE)) {
                byte[] last = new byte[TrackTags.ID3V1_SIZE];
                // The last ID3V1_SIZE bytes are counted from the asset's offset plus its length,
                // not from the end of the whole file.
                channel.position(afd.getStartOffset() + afd.getLength() - TrackTags.ID3V1_SIZE);
                new DataInputStream(in).readFully(last);
                tags = TrackTags.readId3v1(last);
            }
            return tags;
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        } finally {
            try {
                // The task owns the descriptor and closes it on every path, errors included.
                afd.close();
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTrackInfo(tags);
    }
}
