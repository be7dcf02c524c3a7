package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordReader;

/**
 * Base of record readers: keeps the input stream, the record count and the position of the
 * current record.
 */
public abstract class AbstractMRecordReader implements MRecordReader {

    private final MolInputStream mis;
    /** The options of the format. */
    protected final String options;
    /** Records read or skipped. */
    protected int recordCount;
    private long recordStart;
    private int recordStartLine;

    protected AbstractMRecordReader(InputStream istr, String opts) throws IOException {
        mis = istr instanceof MolInputStream ? (MolInputStream) istr : new MolInputStream(istr);
        options = opts;
        recordStart = mis.getFilePointer();
        recordStartLine = mis.getLineCount();
    }

    protected MolInputStream getMolInputStream() {
        return mis;
    }

    public long getFilePointer() {
        return mis.getFilePointer();
    }

    public int getLineCount() {
        return mis.getLineCount();
    }

    /**
     * Marks the start of a record at the current position.
     */
    protected void startRecord() {
        recordStart = mis.getFilePointer();
        recordStartLine = mis.getLineCount();
    }

    /**
     * Returns the byte position where the current record started.
     */
    protected long getRecordStart() {
        return recordStart;
    }

    /**
     * Returns the line count where the current record started.
     */
    protected int getRecordStartLine() {
        return recordStartLine;
    }

    /**
     * Ends a record: counts it and returns the first and the end line of the record.
     *
     * @param skipped true if the record was skipped rather than read
     */
    protected int[] endRecord(boolean skipped) {
        recordCount++;
        int[] r = {recordStartLine, mis.getLineCount()};
        startRecord();
        return r;
    }

    public void seek(long p, int lcount, int k) throws IOException {
        mis.seek(p, lcount);
        recordCount = k;
        startRecord();
    }

    public int getRecordCount() {
        return recordCount;
    }

    public String getFormat() {
        return mis.getFormat();
    }

    public void close() throws IOException {
        mis.close();
    }
}
