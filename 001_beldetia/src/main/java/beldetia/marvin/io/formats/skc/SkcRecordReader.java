package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

public class SkcRecordReader extends AbstractMRecordReader {
    /**
     * The skc file is read as a single record.
     */
    private boolean hasRead = false;

    public SkcRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    /**
     * Reads the next molecule record from the skc file.
     *
     * @return molecule record, or null if it has already been read.
     */
    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        MRecord ret = null;
        // The whole stream forms one record; every later call returns null until a seek back to
        // the start.
        if (!hasRead) {
            long startPosition = getFilePointer();
            MolInputStream mis = getMolInputStream();
            // The record holds every byte up to the end of the stream.
            byte[] bytes = mis.readAllBytes();
            // ISO-8859-1 maps each byte to exactly one char, so content has one char per byte
            // read.
            String encoding = "ISO-8859-1";
            mis.setEncoding(encoding);
            String content = new String(bytes, encoding);
            int lineNumber = getLineCount() - 1;
            long endPosition = getFilePointer();
            int[] offsets = endRecord(false);
            hasRead = true;
            return new MRecord(startPosition, endPosition, lineNumber,
                    content, null, offsets);
        }
        return ret;
    }

    /**
     * Skipping uses up the only record, so later nextRecord calls return null.
     */
    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // we only have one...
        return nextRecord();
    }

    /**
     * Seeking back to the start makes the single record readable again.
     */
    @Override
    public void seek(long p, int lcount, int k) throws IOException {
        super.seek(p, lcount, k);
        hasRead = k > 0;
    }
}
