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
        // The whole stream forms one record; every call after the first returns null.
        if (!hasRead) {
            long startPosition = getFilePointer();
            MolInputStream mis = getMolInputStream();
            // The record holds the bytes available at this moment, taken by a single read call.
            byte[] bytes = new byte[mis.available()];
            mis.read(bytes);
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
}
