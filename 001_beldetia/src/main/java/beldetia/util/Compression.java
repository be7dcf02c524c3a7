package beldetia.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * GZIP decompression of data and streams.
 */
public class Compression {

    private Compression() {
    }

    /**
     * Returns a {@link GZIPInputStream} over the stream if its data starts with the GZIP magic
     * number, otherwise a stream that gives the same bytes as the original.
     */
    public static InputStream decompressIfNeeded(InputStream is) throws IOException {
        PushbackInputStream pin = new PushbackInputStream(is, 2);
        byte[] magic = new byte[2];
        int n = 0;
        while (n < 2) {
            int r = pin.read(magic, n, 2 - n);
            if (r == -1) {
                break;
            }
            n += r;
        }
        if (n > 0) {
            pin.unread(magic, 0, n);
        }
        if (n == 2 && (magic[0] & 0xFF) == 0x1f && (magic[1] & 0xFF) == 0x8b) {
            return new GZIPInputStream(pin);
        }
        return pin;
    }

    /**
     * Decompresses {@code length} bytes of GZIP data starting at {@code offset}.
     *
     * @throws IllegalArgumentException if the data is not valid GZIP
     */
    public static byte[] decompress(byte[] data, int offset, int length) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data, offset, length));
            try {
                return IO.readBytes(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid compressed data", e);
        }
    }
}
