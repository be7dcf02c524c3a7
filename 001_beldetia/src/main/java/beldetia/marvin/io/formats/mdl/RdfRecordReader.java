package beldetia.marvin.io.formats.mdl;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

/**
 * Splits RDfiles into records: a reaction ("$RXN" block) or a molecule ("$MFMT" then a molfile)
 * with the "$DTYPE name" / "$DATUM value" pairs after it as properties.
 */
public class RdfRecordReader extends AbstractMRecordReader {

    public RdfRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return read(true);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return read(false);
    }

    private static boolean recordStart(String line) {
        return line.startsWith("$RXN") || line.startsWith("$MFMT") || line.startsWith("$RFMT");
    }

    private MRecord read(boolean parse) throws MRecordParseException, IOException {
        MolInputStream mis = getMolInputStream();
        String line;
        startRecord();
        // header lines and anything before the first record
        while ((line = mis.readLine()) != null) {
            if (recordStart(line)) {
                break;
            }
        }
        if (line == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        if (line.startsWith("$RXN")) {
            text.append(line).append('\n');
        }
        MPropertyContainer pc = parse ? new MPropertyContainer() : null;
        boolean inData = false;
        String key = null;
        StringBuilder value = null;
        while ((line = mis.readLine()) != null) {
            if (line.startsWith("$RFMT") || line.startsWith("$MFMT")
                    || (line.startsWith("$RXN") && (inData || text.length() > 0))) {
                mis.putBackLine();
                break;
            }
            if (line.startsWith("$DTYPE")) {
                if (key != null && pc != null) {
                    pc.setString(key, value == null ? "" : value.toString());
                }
                inData = true;
                key = line.substring(6).trim();
                value = null;
            } else if (inData) {
                if (line.startsWith("$DATUM")) {
                    value = new StringBuilder(line.length() > 7 ? line.substring(7) : "");
                } else if (value != null) {
                    value.append('\n').append(line);
                }
            } else {
                text.append(line).append('\n');
            }
        }
        if (key != null && pc != null) {
            pc.setString(key, value == null ? "" : value.toString());
        }
        long start = getRecordStart();
        int lineNo = getRecordStartLine();
        int[] off = endRecord(!parse);
        MRecord r = new MRecord(start, getFilePointer(), lineNo, text.toString(), pc, off);
        r.setFormat(text.toString().startsWith("$RXN") ? "rxn" : "mol");
        r.setEncoding(mis.getEncoding());
        return r;
    }
}
