package beldetia.formats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses molfiles for storage as ASCII text (gzip in Base64, which the importer recognizes
 * and unpacks, so that readers of the text still read the structure) and expands them again.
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
            if (gz || isText(data)) {
                return data;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            GZIPOutputStream z = new GZIPOutputStream(bo);
            z.write(data);
            z.close();
            return Base64.getEncoder().encode(bo.toByteArray());
        }
        if (isText(data)) {
            return new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data))).readAllBytes();
        }
        if (!gz) {
            return data;
        }
        return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
    }

    /**
     * Tells whether data is the compressed text form (Base64 of gzip data starts with "H4sI").
     */
    static boolean isText(byte[] data) {
        return data.length >= 4 && data[0] == 'H' && data[1] == '4' && data[2] == 's' && data[3] == 'I';
    }

    /**
     * Compresses or expands text.
     */
    public static String convert(String s, int mode) throws IOException {
        if (mode == COMPRESS) {
            return new String(convert(s.getBytes("UTF-8"), mode), "ISO-8859-1");
        }
        return new String(convert(s.getBytes("UTF-8"), mode), "UTF-8");
    }
}
