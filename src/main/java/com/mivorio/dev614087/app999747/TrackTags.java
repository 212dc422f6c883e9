package com.mivorio.dev614087.app999747;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Artist, album and year of a track, read from the ID3 tag of its audio file.
 */
final class TrackTags {
    String artist = "";
    String album = "";
    String year = "";

    /** Size of an ID3v1 tag, the last bytes of a file. */
    static final int ID3V1_SIZE = 128;

    /**
     * Indexed by a text frame's encoding byte, 0 to 3.
     */
    private static final String[] ENCODINGS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    /**
     * Reads the ID3v2 tag (versions 2.2 to 2.4) at the start of a file.
     *
     * @param in the file's first bytes
     * @return the tags, or null when there is no ID3v2 tag or it holds no artist, album or year
     */
    static TrackTags readId3v2(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        // The header is "ID3", the major version, the revision, the flags, then a syncsafe size
        // that excludes these 10 bytes. Short input throws EOFException.
        data.readFully(header);
        if ((header[0] != 'I') || (header[1] != 'D') || (header[2] != '3'))
            return null;

        int version = header[3];
        // Each size byte holds 7 bits: bytes 00 00 02 01 give (2 << 7) | 1 = 257 bytes of tag.
        byte[] tag = new byte[syncSafe(header, 6)];
        data.readFully(tag);

        int pos = 0;
        // Flag 0x40 marks an extended header only in 2.3 and 2.4. Its 2.3 size leaves out its own
        // 4 bytes, while the 2.4 syncsafe size includes them.
        if (((header[5] & 0x40) != 0) && (version > 2))
            pos = (version == 3) ? 4 + bigEndian(tag, 0, 4) : syncSafe(tag, 0);

        int idSize = (version == 2) ? 3 : 4;
        int frameHeaderSize = (version == 2) ? 6 : 10;
        TrackTags tags = new TrackTags();
        boolean found = false;
        // The scan stops at padding (a zero byte) or when no full frame header is left.
        while ((pos + frameHeaderSize <= tag.length) && (tag[pos] != 0)) {
            String id = new String(tag, pos, idSize, "ISO-8859-1");
            // Frame sizes take 3 bytes in 2.2, a plain 4 bytes in 2.3, and 4 syncsafe bytes in
            // 2.4.
            int size = (version == 2) ? bigEndian(tag, pos + 3, 3) : (version == 3) ? bigEndian(tag, pos + 4, 4) : syncSafe(tag, pos + 4);
            pos += frameHeaderSize;
            // A size that runs past the tag ends the scan, which keeps frameText inside the array.
            if ((size <= 0) || (pos + size > tag.length))
                break;

            if ("TPE1".equals(id) || "TP1".equals(id)) {
                tags.artist = frameText(tag, pos, size);
                found = true;
            } else if ("TALB".equals(id) || "TAL".equals(id)) {
                tags.album = frameText(tag, pos, size);
                found = true;
            } else if ("TYER".equals(id) || "TYE".equals(id) || "TDRC".equals(id)) {
                String date = frameText(tag, pos, size);
                // TDRC holds a timestamp such as "2018-05-01", of which only "2018" is kept.
                tags.year = (date.length() > 4) ? date.substring(0, 4) : date;
                found = true;
            }
            pos += size;
        }
        return found ? tags : null;
    }

    /**
     * Reads an ID3v1 tag.
     *
     * @param last the file's last 128 bytes
     * @return the tags, or null when these bytes are no ID3v1 tag
     */
    static TrackTags readId3v1(byte[] last) throws UnsupportedEncodingException {
        // The layout is "TAG", then a 30-byte title at 3, artist at 33, album at 63, and a 4-byte
        // year at 93.
        if ((last.length < ID3V1_SIZE) || (last[0] != 'T') || (last[1] != 'A') || (last[2] != 'G'))
            return null;

        TrackTags tags = new TrackTags();
        tags.artist = text(last, 33, 30, "ISO-8859-1");
        tags.album = text(last, 63, 30, "ISO-8859-1");
        tags.year = text(last, 93, 4, "ISO-8859-1");
        return tags;
    }

    // A text frame: one encoding byte, then the text (the first of its strings)
    private static String frameText(byte[] tag, int pos, int size) throws UnsupportedEncodingException {
        int encoding = tag[pos] & 0xff;
        // Unknown encoding bytes fall back to ISO-8859-1.
        return text(tag, pos + 1, size - 1, ENCODINGS[(encoding < ENCODINGS.length) ? encoding : 0]);
    }

    private static String text(byte[] bytes, int pos, int size, String charset) throws UnsupportedEncodingException {
        String text = new String(bytes, pos, size, charset);
        // The text stops at the first NUL, so padding and any further strings are dropped.
        int end = text.indexOf('\0');
        return ((end >= 0) ? text.substring(0, end) : text).trim();
    }

    private static int syncSafe(byte[] bytes, int pos) {
        return ((bytes[pos] & 0x7f) << 21) | ((bytes[pos + 1] & 0x7f) << 14) | ((bytes[pos + 2] & 0x7f) << 7) | (bytes[pos + 3] & 0x7f);
    }

    private static int bigEndian(byte[] bytes, int pos, int count) {
        int value = 0;
        for (int i = 0; i < count; i++)
            value = (value << 8) | (bytes[pos + i] & 0xff);
        return value;
    }
}
