package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

/**
 * The whole input is one record (reaction files, program output files).
 */
public class WholeFileRecordReader extends AbstractMRecordReader {

    private boolean done;

    public WholeFileRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        if (done) {
            return null;
        }
        done = true;
        MolInputStream mis = getMolInputStream();
        startRecord();
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = mis.readLine()) != null) {
            sb.append(line).append('\n');
        }
        if (sb.length() == 0) {
            return null;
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

    @Override
    public void seek(long p, int lcount, int k) throws IOException {
        super.seek(p, lcount, k);
        done = k > 0;
    }
}
