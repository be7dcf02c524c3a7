package beldetia.marvin.io.formats.mrv;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

/**
 * Splits a Marvin document file into records: each "MDocument" (or top level "molecule" or
 * "reaction") under the "cml" root is one record. The file is parsed when the first record is
 * asked for.
 */
public class MrvRecordReader extends AbstractMRecordReader {

    private List<String> records;
    private int next;

    public MrvRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    private void load() throws MRecordParseException, IOException {
        if (records != null) {
            return;
        }
        records = new ArrayList<String>();
        MolInputStream mis = getMolInputStream();
        String text = mis.readAll();
        if (text.trim().length() == 0) {
            return;
        }
        Element root;
        try {
            root = MrvImport.parse(text);
        } catch (IOException e) {
            throw new MRecordParseException(e.getMessage(), e);
        }
        if (!root.getTagName().equals("cml")) {
            records.add(text);
            return;
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    String tag = ((Element) n).getTagName();
                    if (tag.equals("MDocument") || tag.equals("molecule") || tag.equals("reaction")) {
                        StringWriter sw = new StringWriter();
                        t.transform(new DOMSource(n), new StreamResult(sw));
                        records.add("<cml>" + sw + "</cml>");
                    }
                }
            }
        } catch (TransformerException e) {
            throw new MRecordParseException(e.getMessage(), e);
        }
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        load();
        if (next >= records.size()) {
            return null;
        }
        String s = records.get(next++);
        int[] off = endRecord(false);
        MRecord r = new MRecord(next - 1, next, 0, s, null, off);
        r.setFormat("mrv");
        r.setEncoding("UTF-8");
        return r;
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

    @Override
    public void seek(long p, int lcount, int k) throws IOException {
        next = k;
        recordCount = k;
    }

    @Override
    public long getFilePointer() {
        return next;
    }
}
