/*
 * Runs a Tika parse of one document on the calling thread and acts as its SAX handler, turning the
 * document's text into name hits and putting them, with structures found in sdf elements and
 * embedded objects, on a blocking queue. Text events go through pushText to the Extractor, whose
 * hits are drained by pushHits after each text event, at sentence-breaking or sdf elements and at
 * endDocument, then tagged with page and position by pushHit. Embedded objects go to the anonymous
 * EmbeddedDocumentExtractor, which reads OLE2 directories or raw bytes and queues molecules
 * directly. run queues endOfDocument last, whether parsing returns or throws.
 */
package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.naming.n2s.Util;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A parser using Tika to extract content to process from documents.
 * Found structures are put into the hits queue, followed by
 * {@link #endOfDocument} when parsing is over.
 *
 */
public class TikaParser implements Runnable, ContentHandler {

    private static Logger logger = LoggingUtil.getLogger(TikaParser.class);

    /**
     * Marker put on the queue after the last hit; it is a distinct empty instance, so a consumer
     * can recognise it by reference.
     */
    public static final Molecule endOfDocument = new Molecule();

    /**
     * Package-visible and shared with the embedded extractor below, which puts molecules on it
     * without going through pushHit.
     */
    final BlockingQueue<Molecule> hits;
    /**
     * Also read by getBytePos, which uses the read position of a PositionedInputStream as a
     * fallback hit position.
     */
    private final InputStream document;
    private final Metadata metadata;

    public TikaParser(InputStream document, Metadata metadata, BlockingQueue<Molecule> hits, D2S.Options options) {
        this.document = document;
        this.metadata = metadata;
        this.hits = hits;
        this.options = options;
        extractor = new Extractor(0, false, true, options);
        if (options.getInsideTag() != null) {
            ignoreText = true;
        }
        // Field initializers run before this body, so context and embeddedDocumentExtractor
        // already exist here even though they are declared further down.
        context.set(EmbeddedDocumentExtractor.class, embeddedDocumentExtractor);
        context.set(D2S.Options.class, options);
    }

    private ParseContext context = new ParseContext();
    private final Extractor extractor;
    private D2S.Options options;
    private boolean ignoreText = false;
    /**
     * Count of page divs opened so far; 0 means none has been seen and no page property is set.
     */
    int page = 0;

    private Locator locator;
    private ExtendedLocator extendedLocator;

    /* A tika instance using the custom config, or the default one if that cannot be loaded */
    private static final Tika tika = getTika();

    /**
     * Built once when the class loads and shared by every instance; any exception, including a
     * missing config resource, falls back to the default Tika setup.
     */
    static Tika getTika() {
        try {
            return new Tika(new TikaConfig(TikaParser.class.getResource("/beldetia/naming/document/d2s-tika-config.xml")));
        }
        catch (Exception e) {
            logger.log(Level.WARNING,
                    "Failed to load custom tika config", e);
            return new Tika();
        }
    }

    @Override
    public void run() {
        try {
            // parse catches the checked Tika, SAX and IO exceptions itself, so only unchecked
            // throwables reach the catch below.
            parse();
        } catch (Throwable e) {
            // Make sure the consumer of the queue still gets the end of
            // document marker, then propagate the original throwable.
            try {
                // Interruption while queueing the marker is rethrown unchecked, and the original
                // throwable is then lost.
                hits.put(endOfDocument);
            } catch (InterruptedException e1) {
                throw new RuntimeException(e1);
            }

            throw e;
        }

        try {
            hits.put(endOfDocument);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void parse() {

        try {
            tika.getParser().parse(document, this, metadata, context);
            // Extracted everything, nothing more to do.
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (TikaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Push the hits found by the extractor into the queue.
     */
    private void pushHits() {
        // The Extractor reports Tokens; only Hits are expected here, and the list is cleared
        // afterwards so no hit is pushed twice.
        for (Extractor.Token t : extractor.hits) {
            Extractor.Hit hit = (Extractor.Hit) t;
            pushHit(createHit(hit));
        }
        extractor.hits.clear();
    }

    private void pushHit(Molecule hit) {

        if (page > 0) {
            hit.setPropertyObject("page", page);
        }

        // A result of 0 or less means no usable position and is not stored.
        long bytePos = getBytePos(hit);
        if (bytePos > 0) {
            hit.setPropertyObject("byte", bytePos);
        }

        try {
            hits.put(hit);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private long getBytePos(Molecule hit) {

        // With a character offset the result is the offset just past the name: character 41 and
        // text "aspirin" give 48.
        Integer charPos = (Integer) hit.properties().getObject("character");
        if (charPos != null) {
            return charPos.longValue() + Util.getProperty(hit, "text").length();
        }

        // Otherwise the stream's current read position stands in, which reflects how far the
        // parser has read rather than where the hit was found.
        if (document instanceof PositionedInputStream) {
            PositionedInputStream sin = (PositionedInputStream) document;
            long bytePos = sin.getFilePointer();
            return bytePos;
        }
        return 0;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        logger.finest("Document has Locator");
        this.locator = locator;
        // A locator that is not an ExtendedLocator leaves extendedLocator null, because
        // getXercesLocator returns null, and pushText then falls back to line and column.
        if (locator instanceof ExtendedLocator)
            extendedLocator = (ExtendedLocator) locator;
        else
            extendedLocator = getXercesLocator(locator);
    }

    private ExtendedLocator getXercesLocator(Locator locator) {
        return null;
    }

    private ExtendedLocator failedLocator(Exception e) {
        logger.log(Level.WARNING,
                "Failed to get Locator, character locations will not be reported", e);
        return null;
    }

    @Override
    public void startDocument() throws SAXException {
        logger.fine("Starting processing document as " + metadata.get("Content-Type"));
    }

    @Override
    public void endDocument() throws SAXException {
        // Flushes whatever the Extractor still holds, then stops further text from being taken.
        extractor.processAll();
        pushHits();
        ignoreText = true;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

        // Pending text is processed and its hits pushed before a sentence-breaking or sdf element
        // starts.
        if (HTMLWordReader.breaksSentences(qName) || "sdf".equals(qName)) {
            extractor.processAll();
            pushHits();
        }

        // Pages are counted by div elements with class "page".
        if ("div".equals(qName) && "page".equals(atts.getValue("class"))) {
            page++;
        }

        if ("sdf".equals(qName)) {
            inSDF = true;
        }

        // Only evaluated when ignoreText is set, which in the constructor happens only when an
        // inside tag is configured.
        if (ignoreText && options.getInsideTag().equals(qName)) {
            ignoreText = false;
        }
    }

    /**
     * While inSDF is set, text goes into sdfText instead of the Extractor, and is parsed as a
     * whole when the sdf element ends.
     */
    private boolean inSDF = false;
    private final StringBuilder sdfText = new StringBuilder();

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if ("sdf".equals(qName)) {
            inSDF = false;
            processSDF(sdfText.toString());
            sdfText.setLength(0);
        }

        // Closing the configured tag stops text collection again, until the next opening of that
        // tag.
        if (qName.equals(options.getInsideTag())) {
            ignoreText = true;
        }
    }

    /**
     * Running 1-based offset used only for text/plain content, where no locator offset is used.
     */
    private int charPosition = 1;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (ignoreText)
            return;
        String text = new String(ch, start, length);

        if (inSDF) {
            sdfText.append(text);
            return;
        }

        pushText(text);
        // Processes part of the buffered text after each text event, so hits reach the queue while
        // parsing is still going on.
        extractor.process(10);
        pushHits();
    }

    private void processSDF(String sdf) {

        // The collected text is encoded as UTF-8 and read as sdf; every record becomes its own
        // hit, and an IOException is logged and drops the rest.
        ByteArrayInputStream in = new ByteArrayInputStream(sdf.getBytes(IO.UTF8));
        MolImporter imp;
        try {
            imp = new MolImporter(in, "sdf", IO.UTF8.displayName());
            Molecule m;
            while ((m = imp.read()) != null) {
                // The return value is not used; the call only moves the confidence property.
                getConfidence(m);
                pushHit(m);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING,
                    "Error while importing data after OSR", e);
        }
    }

    private double getConfidence(Molecule m) {
        // Moves Confidence_Estimate to "confidence" even when the value is not numeric; a missing
        // or non-numeric value gives 0.
        String confidenceStr = m.getProperty("Confidence_Estimate");
        if (confidenceStr == null)
            return 0;
        m.setProperty("confidence", confidenceStr);
        m.properties().setObject("Confidence_Estimate", null);
        try {
            return Double.parseDouble(confidenceStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void pushText(String text) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Got text: '" + text + "' at location " + display(locator));
        }

        // String.valueOf turns a missing content type into "null", which takes the else branch.
        // For plain text, chunks "abc" then "de" get offsets 1 and 4.
        if (String.valueOf(metadata.get("Content-Type")).startsWith("text/plain")) {
            extractor.putChunk(text, charPosition);
            charPosition += text.length();
        }
        else {
            if (locator != null) {
                if (extendedLocator != null) {
                    // The extended locator reports the offset after the chunk, so subtracting the
                    // chunk length gives its start.
                    extractor.putChunk(text, extendedLocator.getCharacterOffset() - text.length());
                    return;
                }
                if (locator.getLineNumber() == 0 && locator.getColumnNumber() > 0) {
                    extractor.putChunk(text, locator.getColumnNumber() - text.length());
                    return;
                }
            }
            // Without a usable locator the chunk is given no position, so createHit gets no offset
            // for its hits.
            extractor.putChunk(text);
        }
    }

    private String display(Locator locator) {
        if (locator == null)
            return "<NULL>";
        if (extendedLocator != null)
            return "<char=" + extendedLocator.getCharacterOffset() +
                    ", line=" + locator.getLineNumber() +
                    ", col=" + locator.getColumnNumber() + ">";
        else
            return "<line=" + locator.getLineNumber() +
                    ", col=" + locator.getColumnNumber() + ">";
    }

    private Molecule createHit(Extractor.Hit hit) {
        // The Extractor's molecule is annotated in place and returned, not copied.
        Molecule res = hit.molecule;
        res.setProperty("text", hit.name);

        if (hit.value != null) {
            // hit.value is the offset of the words the hit was found in, and the name's index
            // inside them is added. For example, start 40, text "(aspirin)", name "aspirin" give
            // 41. Offsets of 0 or less are not stored.
            int position = (Integer) hit.value;
            int index = hit.nameIndex();
            if (index > 0)
                position += index;
            if (position > 0)
                res.setPropertyObject("character", position);
        }
        return res;
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Storage class IDs compared in parseDirectory to choose the reader for an embedded OLE2
     * directory.
     */
    private static final ClassID symyxID =
            new ClassID(new byte[]{-9, -81, 4, 0, 0, 0, 0, 0, -64, 0, 0, 0, 0, 0, 0, 70}, 0);

    private static final ClassID mrvID =
            new ClassID(new byte[]{9, 67, -60, -23, -38, 55, -110, 72, -115, 85, 52, -107, 104, -31, 32, -118}, 0);

    private static final ClassID chemdrawID =
            new ClassID(new byte[]{33, 109, -70, 65, 46, -96, -50, 17, -113, -39, 0, 32, -81, -47, -14, 12}, 0);

    /**
     * Registered in the ParseContext by the constructor, so Tika passes embedded objects here
     * instead of parsing them into text.
     */
    private final EmbeddedDocumentExtractor embeddedDocumentExtractor = new EmbeddedDocumentExtractor() {

        public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
                throws SAXException {

            if (logger.isLoggable(Level.FINE))
                logger.fine("Parsing embedded document: " + metadata);

            // Only TikaInputStream is handled; other streams are only logged, and read errors are
            // logged, not thrown.
            if (stream instanceof TikaInputStream) {
                try {
                    parseTikaInputStream((TikaInputStream) stream, metadata);
                } catch (IOException e) {
                    logger.log(Level.WARNING,
                            "Error while parsing embedded document", e);
                }
            }
            else if (logger.isLoggable(Level.FINE))
                logger.fine("Unknown document: " + metadata.get("resourceName"));
        }

        private void parseTikaInputStream(TikaInputStream tin, Metadata metadata) throws IOException {
            Object container = tin.getOpenContainer();

            // With no open container, a stream with an OLE2 header is opened as a POIFS file
            // system and handled like a container directory.
            if (container == null && POIFSFileSystem.hasPOIFSHeader(tin)) {
                parseDirectory(new POIFSFileSystem(tin).getRoot());
            }
            else if (container instanceof DirectoryNode)
                parseDirectory((DirectoryNode) container);
            else {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Non DirectoryNode container: " + container);
                byte data[] = IO.readBytes(tin);

                // Raw bytes are given to parseSymyx(byte[]) when bytes 4 to 7 are 1, 3, 0, 4, and
                // otherwise to parseRaw.
                if (data.length >= 8 && data[4] == 1 && data[5] == 3 && data[6] == 0 && data[7] == 4) {
                    parseSymyx(data);
                } else {
                    parseRaw(data);
                }
            }
        }

        private void parseRaw(byte[] data) throws IOException {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            try {
                // No format is named here; the format the importer settles on is stored as "type".
                // Only the first molecule is read, and unrecognised data is logged at FINE.
                MolImporter imp = new MolImporter(in, null);
                Molecule m = imp.read();
                if (m != null) {
                    m.setProperty("type", imp.getFormat());
                    m.setAbsStereo(true);
                    addHit(m);
                }
            } catch (MolFormatException e) {
                logger.fine("Not a recognized format");
            }
        }

        private void parseDirectory(DirectoryNode dir) throws IOException {
            // A directory whose class ID matches none of the three known IDs is only logged.
            if (dir.getStorageClsid().equals(symyxID)) {
                parseSymyx(dir);
            } else if (dir.getStorageClsid().equals(mrvID)) {
                parseMrv(dir);
            } else if (dir.getStorageClsid().equals(chemdrawID)) {
                parseChemdraw(dir);
            } else if (logger.isLoggable(Level.FINE))
                logger.fine("Unknown document class: " + dir.getStorageClsid());
        }

        private void parseSymyx(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Found embedded document: Symyx (" + dir.getName() + ")");
            // Reads the directory's "Contents" stream and parses it with the byte-array variant
            // below.
            DocumentEntry entry = (DocumentEntry) dir.getEntry("Contents");
            byte data[] = read(entry);
            parseSymyx(data);
        }

        private void parseSymyx(byte[] data) throws IOException {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Read " + data.length + " bytes for Symyx");
            if (data.length < 4)
                throw new IOException("Truncated Symyx data: " + data.length + " bytes");
            // The first two bytes hold the structure length, low byte first, and the structure
            // starts at byte 4: bytes 16 and 2 give 2 * 256 + 16 = 528 bytes.
            int len0 = data[0] & 0xff;
            int len1 = data[1] & 0xff;
            int len = len1 * 256 + len0;
            if (logger.isLoggable(Level.FINE))
                logger.fine("Length= " + len);
            // Rejecting a length beyond the data keeps arraycopy in range.
            if (len > data.length - 4)
                throw new IOException("Symyx structure length " + len + " exceeds data size " + data.length);
            byte[] mol = new byte[len];
            System.arraycopy(data, 4, mol, 0, len);
            Molecule m = MolImporter.importMol(mol);
            if (m != null) {
                m.setProperty("type", "symyx");
                addHit(m);
            } else if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Could not import structure: " + new String(mol));
            }
        }

        private void parseMrv(DirectoryNode dir) throws IOException {

            if (logger.isLoggable(Level.FINE))
                logger.fine("Found embedded document: MRV (" + dir.getName() + ")");

            DocumentEntry entry = (DocumentEntry) dir.getEntry("Contents");

            byte[] data = read(entry);
            if (logger.isLoggable(Level.FINE))
                logger.fine("Read " + data.length + " bytes");

            if (data.length < 6)
                throw new IOException("Truncated MRV data: " + data.length + " bytes");
            // Bytes 4 and 5 hold the length low byte first; the value 65535 means bytes 6 to 8
            // hold a three-byte length and the text starts at 10, while byte 9 is only logged.
            int len0 = data[4] & 0xff;
            int len1 = data[5] & 0xff;
            int len = len1 * 256 + len0;
            int start = 6;
            if (len == 65535) {
                if (data.length < 10)
                    throw new IOException("Truncated MRV data: " + data.length + " bytes");
                start = 10;
                len0 = data[6] & 0xff;
                len1 = data[7] & 0xff;
                int len2 = data[8] & 0xff;
                int len3 = data[9] & 0xff;
                len = len2 * 65536 + len1 * 256 + len0;
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Length= " + len + " (len0=" + len0 + ",len1=" + len1 + ",len2=" + len2 + ",len3=" + len3 + ")");
            } else {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Length= " + len + " (len0=" + len0 + ",len1=" + len1 + ")");
            }
            // Each character takes two bytes, so the last low byte, at start + 2 * (len - 1), must
            // lie inside the array: 20 bytes with start 6 allow at most 7 characters.
            if (len > (data.length - start + 1) / 2)
                throw new IOException("MRV structure length " + len + " exceeds data size " + data.length);
            // The structure is stored as UTF-16LE, keep the low bytes only
            byte[] mrv = new byte[len];
            for (int i = 0; i < len; i++) {
                mrv[i] = data[start + i * 2];
            }
            Molecule m = MolImporter.importMol(mrv, "mrv", null);
            m.setProperty("type", "mrv");
            addHit(m);
        }

        // Molecules from embedded objects bypass pushHit, so they get no page or byte properties.
        private void addHit(Molecule m) {
            try {
                hits.put(m);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        private void parseChemdraw(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Found embedded document: ChemDraw (" + dir.getName() + ")");
            // This format's stream is named "CONTENTS" in upper case, unlike the "Contents"
            // streams read above.
            DocumentEntry entry = (DocumentEntry) dir.getEntry("CONTENTS");
            byte[] data = read(entry);
            if (logger.isLoggable(Level.FINE))
                logger.fine("Read " + data.length + " bytes");
            Molecule m = MolImporter.importMol(data, "cdx", null);
            m.setProperty("type", "cdx");
            m.setAbsStereo(true);
            addHit(m);
        }

        private byte[] read(DocumentEntry entry) throws IOException {
            // Reads the whole entry into memory.
            DocumentInputStream in = new DocumentInputStream(entry);
            return IO.readBytes(in);
        }

        // Writes the bytes to a file of that name under /tmp, replacing any existing file.
        private void debugDump(byte[] data, String name) throws IOException {
            File f = new File("/tmp/" + name);
            OutputStream w = new FileOutputStream(f);
            w.write(data);
            w.close();
        }

        public boolean shouldParseEmbedded(Metadata metadata) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Embedded document: " + metadata);
            // Every embedded document is handed to parseEmbedded.
            return true;    // Extract embedded documents
        }
    };
}
