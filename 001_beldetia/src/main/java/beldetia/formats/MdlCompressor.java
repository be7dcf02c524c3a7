package beldetia.formats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses molfiles for storage (gzip, which the importer recognizes and unpacks) and
 * expands them again.
 */
public final class MdlCompressor {

    /** Mode: compress. */
    public static final int COMPRESS = 1;
    /** Mode: expand. */
    public static final int DECOMPRESS = 2;

    private MdlCompressor() {
    }

    /**
     * Compresses or expands data. Data that is already in the requested form is returned as it
     * is.
     */
    public static byte[] convert(byte[] data, int mode) throws IOException {
        boolean gz = data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
        if (mode == COMPRESS) {
            if (gz) {
                return data;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            GZIPOutputStream z = new GZIPOutputStream(bo);
            z.write(data);
            z.close();
            return bo.toByteArray();
        }
        if (!gz) {
            return data;
        }
        return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
    }

    /**
     * Compresses or expands text.
     */
    public static String convert(String s, int mode) throws IOException {
        if (mode == COMPRESS) {
            return new String(convert(s.getBytes("ISO-8859-1"), mode), "ISO-8859-1");
        }
        return new String(convert(s.getBytes("ISO-8859-1"), mode), "UTF-8");
    }
}
