package beldetia.naming.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.tika.metadata.Metadata;
import org.junit.Test;

public class D2STest {

    @Test
    public void refusedWithoutLicense() {
        try {
            new D2S("Benzene is c1ccccc1.");
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Document to Structure"));
        }
    }

    /**
     * Behind the check: the parser reads a web page and finds the SMILES and InChI strings in it,
     * then ends the stream.
     */
    @Test
    public void findsStructuresInHtml() throws Exception {
        String html = "<html><body><p>Toluene, written Cc1ccccc1, boils at 111 C.</p>"
                + "<p>Methanol: InChI=1S/CH4O/c1-2/h2H,1H3</p></body></html>";
        BlockingQueue<Molecule> hits = new ArrayBlockingQueue<Molecule>(100);
        Metadata metadata = new Metadata();
        metadata.set("Content-Type", "text/html");
        new TikaParser(new ByteArrayInputStream(html.getBytes("UTF-8")), metadata, hits, new D2S.Options()).run();
        List<Molecule> found = new ArrayList<Molecule>();
        Molecule m;
        while ((m = hits.take()) != TikaParser.endOfDocument) {
            found.add(m);
        }
        assertEquals(2, found.size());
        assertEquals("Cc1ccccc1", found.get(0).getProperty("text"));
        assertEquals(7, found.get(0).getAtomCount());
        assertEquals(2, found.get(1).getAtomCount());
        assertSame(TikaParser.endOfDocument, m);
    }

    /**
     * A structure written twice in one paragraph is reported at each of its places.
     */
    @Test
    public void repeatedTextAtItsPlaces() throws Exception {
        String html = "<html><body><p>Mix CC(=O)O with CC(=O)O again.</p></body></html>";
        BlockingQueue<Molecule> hits = new ArrayBlockingQueue<Molecule>(100);
        Metadata metadata = new Metadata();
        metadata.set("Content-Type", "text/html");
        new TikaParser(new ByteArrayInputStream(html.getBytes("UTF-8")), metadata, hits, new D2S.Options()).run();
        assertEquals(html.indexOf("CC(=O)O") + 1, hits.take().properties().getObject("character"));
        assertEquals(html.lastIndexOf("CC(=O)O") + 1, hits.take().properties().getObject("character"));
    }

    /**
     * The byte order mark of a UTF-16 XML document is no character of its text.
     */
    @Test
    public void utf16XmlPositions() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><doc>Mix CC(=O)O now.</doc>";
        byte[] body = xml.getBytes("UTF-16LE");
        byte[] data = new byte[body.length + 2];
        data[0] = (byte) 0xff;
        data[1] = (byte) 0xfe;
        System.arraycopy(body, 0, data, 2, body.length);
        BlockingQueue<Molecule> hits = new ArrayBlockingQueue<Molecule>(100);
        Metadata metadata = new Metadata();
        metadata.set("Content-Type", "application/xml");
        new TikaParser(new ByteArrayInputStream(data), metadata, hits, new D2S.Options()).run();
        assertEquals(xml.indexOf("CC(=O)O") + 1, hits.take().properties().getObject("character"));
    }

    /**
     * A plain text document (typed by the parser with its charset) reports where each hit lies.
     */
    @Test
    public void plainTextPositions() throws Exception {
        String text = "Mix CC(=O)O with CCC(=O)O again.";
        BlockingQueue<Molecule> hits = new ArrayBlockingQueue<Molecule>(100);
        new TikaParser(new ByteArrayInputStream(text.getBytes("UTF-8")), new Metadata(), hits, new D2S.Options()).run();
        hits.take();
        assertEquals(text.indexOf("CCC(=O)O") + 1, hits.take().properties().getObject("character"));
    }
}
