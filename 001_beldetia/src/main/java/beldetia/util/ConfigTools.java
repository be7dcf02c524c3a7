package beldetia.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Reads the settings and the molecules that command line tools and Chemical Terms functions are
 * given as file names or as text.
 */
public class ConfigTools {

    private ConfigTools() {
    }

    /** Stands for a record that could not be read, so that reading can go on. */
    private static final class ReadErrorMolecule extends Molecule {
        private final String message;

        ReadErrorMolecule(String message) {
            this.message = message;
        }
    }

    /**
     * The whole text of the reader, which is closed.
     */
    public static String getContent(BufferedReader reader) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The text of a standardizer configuration file, as the Standardizer takes it: in an XML
     * configuration, an action whose <code>Structure</code> names a file (<code>Type="Path"</code>,
     * relative to the configuration's directory) gets the first structure of that file as
     * extended SMARTS in its place.
     */
    public static String convertStructures(File configFile) throws IOException {
        String text = getContent(new BufferedReader(new FileReader(configFile))).trim();
        if (!text.startsWith("<")) {
            return text;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            NodeList all = doc.getElementsByTagName("*");
            boolean changed = false;
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                if (!"Path".equalsIgnoreCase(e.getAttribute("Type")) || e.getAttribute("Structure").length() == 0) {
                    continue;
                }
                File f = new File(e.getAttribute("Structure"));
                if (!f.isAbsolute()) {
                    f = new File(configFile.getAbsoluteFile().getParentFile(), f.getPath());
                }
                MolImporter importer = new MolImporter(f);
                Molecule m;
                try {
                    importer.setQueryMode(true);
                    m = importer.read();
                } finally {
                    importer.close();
                }
                if (m == null) {
                    throw new MolFormatException("No structure in " + f);
                }
                e.setAttribute("Structure", m.toFormat("cxsmarts").trim());
                e.removeAttribute("Type");
                changed = true;
            }
            if (!changed) {
                return text;
            }
            StringWriter w = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (ParserConfigurationException | SAXException | TransformerException e) {
            throw new IOException("Invalid standardizer configuration " + configFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads the next molecule. When the record cannot be read and errors are ignored, a molecule
     * standing for the error is returned instead (see {@link #isReadErrorMol}).
     *
     * @return the molecule, or null at the end of the input
     * @throws MolFormatException if the record cannot be read and errors are not ignored
     */
    public static Molecule readMol(MolImporter importer, boolean ignoreError) throws IOException {
        try {
            return importer.read();
        } catch (MolFormatException e) {
            if (!ignoreError) {
                throw e;
            }
            return new ReadErrorMolecule(e.getMessage());
        }
    }

    /**
     * Tells whether the molecule stands for a record that could not be read.
     */
    public static boolean isReadErrorMol(Molecule m) {
        return m instanceof ReadErrorMolecule;
    }

    /**
     * The error message of a molecule for which {@link #isReadErrorMol} is true, null otherwise.
     */
    public static String getReadErrorMessage(Molecule m) {
        return m instanceof ReadErrorMolecule ? ((ReadErrorMolecule) m).message : null;
    }

    /**
     * Reads a query molecule given as a file name or as text (such as SMARTS or SMILES). A
     * relative file name is looked up in the directory, if one is given, then in the working
     * directory.
     *
     * @param query the file name or the molecule text
     * @param format the format, or null to recognize it
     * @param dir the directory of relative file names, or null
     */
    public static Molecule getQueryMolecule(String query, String format, String dir) throws IOException {
        File f = new File(query);
        if (!f.isAbsolute() && dir != null) {
            File inDir = new File(dir, query);
            if (inDir.isFile()) {
                f = inDir;
            }
        }
        MolImporter importer;
        if (f.isFile()) {
            importer = format == null ? new MolImporter(f) : new MolImporter(f, format);
        } else {
            importer = new MolImporter(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)), format);
        }
        try {
            importer.setQueryMode(true);
            Molecule m = importer.read();
            if (m == null) {
                throw new MolFormatException("No molecule in " + query);
            }
            return m;
        } finally {
            importer.close();
        }
    }
}
