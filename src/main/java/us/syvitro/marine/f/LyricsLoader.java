/*
 * Reads the lyrics embedded in the current track's ID3v2 tag on a loader thread. readLyrics loads
 * the tag bytes after the 10-byte header, undoes whole-tag unsynchronisation for versions 2 and 3,
 * and skips an extended header. It then walks the frames until it finds the lyrics frame, and
 * lyricsText decodes that frame's body. Any IOException or RuntimeException during the read gives
 * null instead of an error.
 */
package us.syvitro.marine.f;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import us.syvitro.loaders.CachingLoader;
import us.syvitro.marine.helpers.PlaybackController;

/**
 * The lyrics embedded in the current track's file: the first unsynchronised lyrics frame (USLT,
 * ID3v2.2 ULT) of its ID3v2 tag. Null when no track is current or the file has none.
 */
public class LyricsLoader extends CachingLoader<String> {

    public LyricsLoader(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground() {
        String path = PlaybackController.getFilePath();
        if (path == null) {
            return null;
        }
        try {
            return readLyrics(path);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The text of the file's first USLT frame, or null. */
    static String readLyrics(String path) throws IOException {
        byte[] tag;
        int version;
        int flags;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[10];
            // The ID3 header is 10 bytes: "ID3", the major version, the revision, a flags byte and
            // a four-byte size.
            if (file.length() < 10) {
                return null;
            }
            file.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return null;
            }
            version = header[3];
            flags = header[5];
            // The size counts the tag after the header. A file shorter than that makes readFully
            // throw EOFException, which loadInBackground turns into null.
            tag = new byte[syncSafe(header, 6)];
            file.readFully(tag);
        }
        // Whole-tag unsynchronisation is undone here only for versions 2 and 3; version 4 marks it
        // per frame, below.
        if (version < 4 && (flags & 0x80) != 0) {
            tag = removeUnsync(tag);
        }
        int pos = 0;
        // In version 2 this flag means compression rather than an extended header, so it is
        // skipped. Version 3 stores the extended header's size without its own four bytes; version
        // 4 stores a sync-safe size that includes them.
        if ((flags & 0x40) != 0 && version > 2) {
            pos = version == 4 ? syncSafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        String wanted = version == 2 ? "ULT" : "USLT";
        // A zero byte where a frame id should start marks padding, which ends the frames.
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            // Version 2 frame headers hold a 3-byte id and a 3-byte size. Versions 3 and 4 hold a
            // 4-byte id, a 4-byte size and 2 flag bytes, and version 4 makes the size sync-safe.
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 4 ? syncSafe(tag, pos + 4) : bigEndian(tag, pos + 4, 4);
            int start = pos + headerLength;
            // A four-byte size with the top bit set reads as negative; that or a frame running
            // past the tag stops the search with null.
            if (size < 0 || start + size > tag.length) {
                return null;
            }
            if (id.equals(wanted)) {
                byte[] body = Arrays.copyOfRange(tag, start, start + size);
                if (version == 4) {
                    int frameFlags = tag[pos + 9];
                    // In version 4, frame flag 0x02 marks this frame as unsynchronised, and 0x01
                    // means a 4-byte data length comes before the body and must be skipped.
                    if ((frameFlags & 0x02) != 0) body = removeUnsync(body);
                    if ((frameFlags & 0x01) != 0) body = Arrays.copyOfRange(body, 4, body.length);
                }
                return lyricsText(body);
            }
            pos = start + size;
        }
        return null;
    }

    /** A USLT body: encoding, language (3 bytes), description (terminated), lyrics. */
    private static String lyricsText(byte[] body) {
        if (body.length < 4) {
            return null;
        }
        int encoding = body[0];
        boolean wide = encoding == 1 || encoding == 2;
        // Index 4 skips the encoding byte and the three language bytes. The description ends in a
        // single zero byte, or two aligned zero bytes for the UTF-16 encodings. For 0, e, n, g, 0,
        // H, i the lyrics start at 5 and read "Hi".
        int i = 4;
        if (wide) {
            while (i + 1 < body.length && (body[i] != 0 || body[i + 1] != 0)) i += 2;
            i += 2;
        } else {
            while (i < body.length && body[i] != 0) i++;
            i += 1;
        }
        // Nothing follows the description, so there are no lyrics.
        if (i >= body.length) {
            return null;
        }
        // Encodings 1 to 3 are UTF-16 with a byte-order mark, UTF-16BE and UTF-8; any other value
        // is read as ISO-8859-1.
        Charset charset = encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2 ? StandardCharsets.UTF_16BE
                : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String text = new String(body, i, body.length - i, charset);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\0') end--;
        return text.substring(0, end);
    }

    /** Undoes ID3 unsynchronisation: 0xFF 0x00 becomes 0xFF. */
    private static byte[] removeUnsync(byte[] data) {
        byte[] out = new byte[data.length];
        int n = 0;
        for (int i = 0; i < data.length; i++) {
            // FF 00 E0 becomes FF E0. The output starts at the input length and is trimmed to the
            // bytes actually kept.
            out[n++] = data[i];
            if ((data[i] & 0xFF) == 0xFF && i + 1 < data.length && data[i + 1] == 0) i++;
        }
        return Arrays.copyOf(out, n);
    }

    private static int syncSafe(byte[] b, int off) {
        // Each byte gives 7 bits: 00 00 02 01 is 2 << 7 | 1 = 257.
        return (b[off] & 0x7F) << 21 | (b[off + 1] & 0x7F) << 14 | (b[off + 2] & 0x7F) << 7 | (b[off + 3] & 0x7F);
    }

    private static int bigEndian(byte[] b, int off, int length) {
        int v = 0;
        // Reads length bytes as an unsigned big-endian number; four bytes with the top bit set
        // overflow to a negative int.
        for (int i = 0; i < length; i++) v = v << 8 | (b[off + i] & 0xFF);
        return v;
    }
}
