package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

/**
 * Records of one line each (SMILES, names); empty lines are skipped. A line that starts with
 * a continuation prefix (for InChI: "AuxInfo=") belongs to the record before it.
 */
public class LineRecordReader extends AbstractMRecordReader {

    private final String continuation;

    public LineRecordReader(InputStream istr, String opts) throws IOException {
        this(istr, opts, null);
    }

    protected LineRecordReader(InputStream istr, String opts, String continuation) throws IOException {
        super(istr, opts);
        this.continuation = continuation;
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        MolInputStream mis = getMolInputStream();
        String line;
        startRecord();
        do {
            startRecord();
            line = mis.readLine();
        } while (line != null && line.trim().length() == 0);
        if (line == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(line);
        if (continuation != null) {
            String next;
            while ((next = mis.readLine()) != null) {
                if (next.startsWith(continuation)) {
                    sb.append('\n').append(next);
                } else {
                    mis.putBackLine();
                    break;
                }
            }
        }
        long start = getRecordStart();
        int lineNo = getRecordStartLine();
        int[] off = endRecord(false);
        MRecord r = new MRecord(start, getFilePointer(), lineNo, sb.toString(), null, off);
        r.setFormat(getFormat());
        r.setEncoding(mis.getEncoding());
        return r;
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

    /**
     * InChI records: an "InChI=" line with the "AuxInfo=" line after it.
     */
    public static class InchiRecordReader extends LineRecordReader {
        public InchiRecordReader(InputStream istr, String opts) throws IOException {
            super(istr, opts, "AuxInfo=");
        }
    }
}
