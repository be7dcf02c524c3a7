package beldetia.naming;

import beldetia.naming.document.D2S;
import beldetia.naming.document.Extractor;
import beldetia.naming.document.HTMLWordReader;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds structures in the text of an SGML or HTML document: the text between the tags is given
 * to an {@link Extractor}, and each hit is reported with its place in the document.
 */
public class DocumentExtractor {

    /**
     * A structure found in the document: its text, starting at the 1-based character position.
     */
    public static class Hit {
        public final int position;
        public final String text;
        public final Molecule structure;

        Hit(int position, String text, Molecule structure) {
            this.position = position;
            this.text = text;
            this.structure = structure;
        }
    }

    private final Reader reader;
    private final D2S.Options options = new D2S.Options();
    private final List<Hit> hits = new ArrayList<Hit>();

    public DocumentExtractor(Reader reader) {
        this.reader = reader;
    }

    /**
     * The options of the search; they can be changed before processing.
     */
    public D2S.Options getOptions() {
        return options;
    }

    /**
     * Reads the document and finds the structures in the text between its tags; a block element
     * ends the text a name can run through.
     */
    public void processHTML() throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        String text = sb.toString();
        Extractor extractor = new Extractor(0, false, true, options);
        int pos = 0;
        while (pos < text.length()) {
            int tag = text.indexOf('<', pos);
            int end = tag == -1 ? text.length() : tag;
            if (end > pos) {
                extractor.putChunk(text.substring(pos, end), pos + 1);
            }
            if (tag == -1) {
                break;
            }
            int close = text.indexOf('>', tag);
            if (close == -1) {
                break;
            }
            String element = text.substring(tag + 1, close).replaceAll("^/", "").split("[\\s/]", 2)[0];
            if (HTMLWordReader.breaksSentences(element)) {
                extractor.processAll();
            }
            pos = close + 1;
        }
        extractor.processAll();
        for (Extractor.Token t : extractor.hits) {
            Extractor.Hit h = (Extractor.Hit) t;
            int position = (Integer) h.value + h.nameIndex();
            hits.add(new Hit(position, h.name, h.molecule));
        }
    }

    /**
     * The structures found, in document order.
     */
    public List<Hit> getHits() {
        return hits;
    }
}
