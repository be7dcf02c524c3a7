package beldetia.marvin.io.formats.mdl;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

/**
 * Splits molfiles and SDfiles into records: the connection table up to "M  END" is the
 * record text (an Rxnfile's, with its molfiles, up to "$$$$" or the end), the data items after
 * it ("&gt;  &lt;NAME&gt;" and the value lines up to an empty line) become properties, "$$$$"
 * ends the record.
 */
public class MdlRecordReader extends AbstractMRecordReader {

    public MdlRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return read(true);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return read(false);
    }

    private MRecord read(boolean parse) throws MRecordParseException, IOException {
        MolInputStream mis = getMolInputStream();
        startRecord();
        StringBuilder ctab = new StringBuilder();
        MPropertyContainer pc = parse ? new MPropertyContainer() : null;
        String line;
        boolean any = false;
        boolean inCtab = true;
        String key = null;
        StringBuilder value = null;
        while ((line = mis.readLine()) != null) {
            if (line.startsWith("$$$$")) {
                any = true;
                break;
            }
            any = true;
            if (inCtab) {
                ctab.append(line).append('\n');
                if (line.startsWith("M  END") && ctab.indexOf("$RXN") != 0) {
                    inCtab = false;
                }
                continue;
            }
            if (line.startsWith(">")) {
                if (key != null && pc != null) {
                    pc.setString(key, value == null ? "" : value.toString());
                }
                key = fieldName(line);
                value = null;
                continue;
            }
            if (key != null) {
                if (line.length() == 0) {
                    if (pc != null) {
                        pc.setString(key, value == null ? "" : value.toString());
                    }
                    key = null;
                    value = null;
                } else if (value == null) {
                    value = new StringBuilder(line);
                } else {
                    value.append('\n').append(line);
                }
            }
        }
        if (key != null && pc != null) {
            pc.setString(key, value == null ? "" : value.toString());
        }
        if (!any || (ctab.toString().trim().length() == 0 && (pc == null || pc.size() == 0))) {
            return null;
        }
        long start = getRecordStart();
        int lineNo = getRecordStartLine();
        int[] off = endRecord(!parse);
        MRecord r = new MRecord(start, getFilePointer(), lineNo, ctab.toString(), pc, off);
        r.setFormat(getFormat());
        r.setEncoding(mis.getEncoding());
        return r;
    }

    /**
     * Returns the field name of a data header line: the text between the first '&lt;' and the
     * following '&gt;', or the rest of the line.
     */
    static String fieldName(String line) {
        int a = line.indexOf('<');
        if (a < 0) {
            return line.substring(1).trim();
        }
        int b = line.indexOf('>', a + 1);
        return b < 0 ? line.substring(a + 1).trim() : line.substring(a + 1, b);
    }
}
