package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;

/**
 * Reads tables with one record a line: the first line names the fields, every further line
 * holds the structure source and the field values.
 */
public abstract class SingleLineRecordReader extends AbstractMRecordReader {

    /** The field names from the header row. */
    protected String[] fieldNames = new String[0];
    private boolean headerRead;

    protected SingleLineRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    /**
     * Returns the field names of the header row.
     */
    protected abstract String[] parseFieldNamesFromHeaderRow(String firstRow);

    /**
     * Puts the fields of a line into the container and returns the structure source.
     */
    protected abstract String parseFields(String line, MPropertyContainer pc);

    private void readHeader() throws IOException {
        if (!headerRead) {
            headerRead = true;
            String h = getMolInputStream().readLine();
            if (h != null) {
                fieldNames = parseFieldNamesFromHeaderRow(h);
            }
            startRecord();
        }
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        readHeader();
        MolInputStream mis = getMolInputStream();
        startRecord();
        String line;
        do {
            line = mis.readLine();
        } while (line != null && line.trim().length() == 0);
        if (line == null) {
            return null;
        }
        MPropertyContainer pc = new MPropertyContainer();
        String source = parseFields(line, pc);
        long start = getRecordStart();
        int lineNo = getRecordStartLine();
        int[] off = endRecord(false);
        return new MRecord(start, getFilePointer(), lineNo, source, pc, off);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

    /**
     * The header is read before a jump into the records, and read again after a jump back to
     * the start of the input.
     */
    @Override
    public void seek(long p, int lcount, int k) throws IOException {
        readHeader();
        super.seek(p, lcount, k);
        headerRead = p > 0;
    }
}
