package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import beldetia.marvin.io.PositionedInputStream;

/**
 * The input of molecule importers: a byte stream that reads lines, lets one line be pushed
 * back, counts bytes and lines and knows its format. If no format is given, it is guessed
 * from the first part of the data ({@link MFileFormatUtil#guessFormat(byte[], String)}). A
 * format string may carry options after a colon ("smiles:q").
 */
public class MolInputStream extends PositionedInputStream {

    /** How many bytes are looked at to guess the format. */
    static final int GUESS_LIMIT = 1 << 16;

    private InputStream in;
    private String format;
    private String options;
    private String encoding;
    private String path;
    private long pos;
    private int lineCount;
    private String lastLine;
    private byte[] pending;
    private int pendingPos;
    private byte[] data;
    private File file;
    private long lastLineStart;
    private String lastLineEnd = "\n";

    public MolInputStream(InputStream is) throws IOException {
        this(is, null, null, null);
    }

    public MolInputStream(InputStream is, String fmt) throws IOException {
        this(is, fmt, null, null);
    }

    public MolInputStream(InputStream is, String fmt, String enc) throws IOException {
        this(is, fmt, enc, null);
    }

    /**
     * @param is the data
     * @param fmt the format with options ("sdf", "smiles:q"), null to guess
     * @param enc the character encoding, null for UTF-8
     * @param path the file name (used to guess the format and to reopen the file), may be null
     */
    public MolInputStream(InputStream is, String fmt, String enc, String path) throws IOException {
        this.path = path;
        this.encoding = enc;
        if (is instanceof ByteArrayInputStream) {
            data = is.readAllBytes();
            if (MdlCompressor.isText(data)) {
                data = MdlCompressor.convert(data, MdlCompressor.DECOMPRESS); // a table's compressed molfile
            }
            in = new ByteArrayInputStream(data);
        } else {
            if (path != null && is instanceof FileInputStream && new File(path).isFile()) {
                file = new File(path);
            }
            in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is, 8192);
        }
        if (fmt != null && fmt.length() > 0) {
            String[] fo = MFileFormatUtil.splitFormatAndOptions(fmt);
            format = fo[0].toLowerCase();
            options = fo[1];
        } else {
            guess();
        }
    }

    private void guess() throws IOException {
        byte[] head;
        if (data != null) {
            head = data.length <= GUESS_LIMIT ? data : java.util.Arrays.copyOf(data, GUESS_LIMIT);
        } else {
            in.mark(GUESS_LIMIT + 1);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while (total < GUESS_LIMIT && (n = in.read(buf, 0, Math.min(buf.length, GUESS_LIMIT - total))) > 0) {
                bo.write(buf, 0, n);
                total += n;
            }
            in.reset();
            head = bo.toByteArray();
        }
        String[] fo = MFileFormatUtil.splitFormatAndOptions(MFileFormatUtil.guessFormat(head, path));
        format = fo[0];
        options = fo[1];
    }

    // ------------------------------------------------------------------ properties

    /**
     * Returns the format name (without options).
     */
    public String getFormat() {
        return format;
    }

    public void setFormat(String fmt) {
        String[] fo = MFileFormatUtil.splitFormatAndOptions(fmt);
        format = fo[0];
        options = fo[1];
    }

    /**
     * Returns the options given with the format, or null.
     */
    public String getOptions() {
        return options;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String enc) {
        encoding = enc;
    }

    public String getPath() {
        return path;
    }

    private Charset charset() {
        if (encoding == null) {
            return StandardCharsets.UTF_8;
        }
        try {
            return Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    // ------------------------------------------------------------------ reading

    @Override
    public int read() throws IOException {
        if (pending != null) {
            int b = pending[pendingPos++] & 0xff;
            if (pendingPos >= pending.length) {
                pending = null;
            }
            pos++;
            return b;
        }
        int b = in.read();
        if (b >= 0) {
            pos++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pending != null) {
            int n = Math.min(len, pending.length - pendingPos);
            System.arraycopy(pending, pendingPos, b, off, n);
            pendingPos += n;
            if (pendingPos >= pending.length) {
                pending = null;
            }
            pos += n;
            return n;
        }
        int n = in.read(b, off, len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    /** The position, line count and pushed back bytes at the mark. */
    private long markPos;
    private int markLineCount;
    private byte[] markPending;
    private int markPendingPos;

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Marks the position, so that {@link #reset()} returns to it (image importers read the
     * whole data and hand it on).
     */
    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        markPos = pos;
        markLineCount = lineCount;
        markPending = pending;
        markPendingPos = pendingPos;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        pos = markPos;
        lineCount = markLineCount;
        pending = markPending;
        pendingPos = markPendingPos;
        lastLine = null;
    }

    @Override
    public int available() throws IOException {
        return (pending == null ? 0 : pending.length - pendingPos) + in.available();
    }

    /**
     * Reads a line (without its end: "\n", "\r\n" or "\r"); null at the end of the input.
     */
    public String readLine() throws IOException {
        lastLineStart = pos;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(128);
        int b;
        boolean any = false;
        String end = "";
        while ((b = read()) >= 0) {
            any = true;
            if (b == '\n') {
                end = "\n";
                break;
            }
            if (b == '\r') {
                end = "\r";
                int c = peek();
                if (c == '\n') {
                    read();
                    end = "\r\n";
                }
                break;
            }
            bo.write(b);
        }
        if (!any) {
            lastLine = null;
            return null;
        }
        lineCount++;
        lastLineEnd = end;
        lastLine = new String(bo.toByteArray(), charset());
        return lastLine;
    }

    private int peek() throws IOException {
        if (pending != null) {
            return pending[pendingPos] & 0xff;
        }
        int c = in.read();
        if (c >= 0) {
            pending = new byte[] {(byte) c};
            pendingPos = 0;
        }
        return c;
    }

    /**
     * Pushes the last line read back: the next read returns it again.
     */
    public void putBackLine() {
        if (lastLine == null) {
            return;
        }
        byte[] lb = (lastLine + lastLineEnd).getBytes(charset());
        if (pending != null) {
            byte[] rest = java.util.Arrays.copyOfRange(pending, pendingPos, pending.length);
            byte[] n = new byte[lb.length + rest.length];
            System.arraycopy(lb, 0, n, 0, lb.length);
            System.arraycopy(rest, 0, n, lb.length, rest.length);
            pending = n;
        } else {
            pending = lb;
        }
        pendingPos = 0;
        pos = lastLineStart;
        lineCount--;
        lastLine = null;
    }

    /**
     * Returns the number of lines read.
     */
    public int getLineCount() {
        return lineCount;
    }

    @Override
    public long getFilePointer() {
        return pos;
    }

    // ------------------------------------------------------------------ seeking

    /**
     * True if the stream can move back ({@link #seek(long, int)}).
     */
    public boolean isRewindable() {
        return data != null || file != null;
    }

    /**
     * Moves to a byte position (with the line count there).
     */
    public void seek(long p, int lcount) throws IOException {
        if (pending != null && p >= pos + pending.length - pendingPos) {
            pos += pending.length - pendingPos;
            pending = null;
        }
        if (p == pos && pending == null) {
            lineCount = lcount;
            return;
        }
        if (p < pos || pending != null) {
            if (data != null) {
                in = new ByteArrayInputStream(data);
            } else if (file != null) {
                in.close();
                in = new BufferedInputStream(new FileInputStream(file), 8192);
            } else {
                throw new IOException("the input cannot be read again");
            }
            pending = null;
            pos = 0;
        }
        long skip = p - pos;
        while (skip > 0) {
            long n = in.skip(skip);
            if (n <= 0) {
                if (in.read() < 0) {
                    break;
                }
                n = 1;
            }
            skip -= n;
            pos += n;
        }
        lineCount = lcount;
        lastLine = null;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Reads the rest of the input as text.
     */
    public String readAll() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = read(buf, 0, buf.length)) > 0) {
            bo.write(buf, 0, n);
        }
        return new String(bo.toByteArray(), charset());
    }

    /**
     * Converts text to bytes in this stream's encoding.
     */
    byte[] toBytes(String s) throws UnsupportedEncodingException {
        return s.getBytes(charset());
    }
}
