package beldetia.marvin.io;

import java.io.IOException;

/**
 * Splits a molecule file into records.
 */
public interface MRecordReader {

    /**
     * Returns the next record, null at the end of the input.
     */
    MRecord nextRecord() throws MRecordParseException, IOException;

    /**
     * Skips the next record; returns it (possibly without parsed data), null at the end.
     */
    MRecord skipRecord() throws MRecordParseException, IOException;

    /**
     * Moves to a record start: byte position p, line count lcount, record index k.
     */
    void seek(long p, int lcount, int k) throws IOException;

    /**
     * Returns the number of records read or skipped.
     */
    int getRecordCount();

    /**
     * Returns the format name of the records.
     */
    String getFormat();

    /**
     * Returns the byte position of the next record.
     */
    long getFilePointer() throws IOException;

    /**
     * Returns the number of lines read.
     */
    int getLineCount();

    void close() throws IOException;
}
