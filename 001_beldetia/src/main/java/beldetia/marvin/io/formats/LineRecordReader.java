package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;

/**
 * Records of one line each (SMILES, names); empty lines are skipped. A line that starts with
 * a continuation prefix (for InChI: "AuxInfo=") belongs to the record before it. A first line
 * "#SMILES&lt;tab&gt;field..." (written by the SMILES export option "q") names the tab separated
 * fields after the structure, which become the properties of the records.
 */
public class LineRecordReader extends AbstractMRecordReader {

    private static final String FIELD_HEADER = "#SMILES\t";

    private final String continuation;

    /** The field names of the header line, null without one. */
    private String[] fieldNames = null;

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
            if (line != null && fieldNames == null && getRecordStartLine() == 0 && line.startsWith(FIELD_HEADER)) {
                fieldNames = line.trim().split("\t");
                line = "";
            }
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
        String source = sb.toString();
        MPropertyContainer pc = null;
        if (fieldNames != null) {
            String[] values = source.split("\t");
            source = values[0];
            pc = new MPropertyContainer();
            for (int k = 1; k < values.length && k < fieldNames.length; k++) {
                if (values[k].length() > 0) {
                    pc.set(fieldNames[k], values[k]);
                }
            }
        }
        MRecord r = new MRecord(start, getFilePointer(), lineNo, source, pc, off);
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
