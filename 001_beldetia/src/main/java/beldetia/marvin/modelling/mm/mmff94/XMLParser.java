package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The MMFF94 parameters as an XML document, one element per parameter line. The document is
 * built from the published MMFF94 parameter files that the CDK force field module carries
 * (mmff94.prm, mmffvdw.prm, mmffdfsb.par, MMFFPROP.PAR): the symbolic atom types there are turned
 * into MMFF numeric types (0 stands for the wildcard) and the force constants into MMFF units
 * (md/Å for bonds, md·Å/rad² for angles, stretch-bends and out-of-plane bends).
 * <p>
 * Elements and attributes: bond (BT, i, j, kb, r0, source, smiles), angle (AT, i, j, k, ka,
 * theta0 in degrees, source, smiles), strbnd (SBT, i, j, k, kbaIJK, kbaKJI), opbend (i, j, k, l,
 * koop), torsion (TT, i, j, k, l, V1, V2, V3), vdw (type, alpha, N, A, G, DA), prop (type, aspec,
 * crd, val, pilp, mltb, arom, lin, sbmb), dfsb (ir, jr, kr, fij, fkj) and type (symb, type).
 * Bond-type-1 bonds carry the SMARTS "*-*" in smiles, so that they apply to single bonds only.
 */
public class XMLParser {

    private static final String CDK_DATA = "/org/openscience/cdk/modeling/forcefield/data/";
    private static final String CDK_MMFF = "/org/openscience/cdk/forcefield/mmff/";
    /**
     * 143.9325 / 2: the force constants of the parameter files are multiplied by it.
     */
    private static final double UNIT = 71.96625;
    private static final String SOURCE = "MMFF94";

    private final Document doc;
    private final Map<String, Integer> typeOfName = new HashMap<String, Integer>();

    public XMLParser() {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement("mmff94"));
            readTypes();
            readProperties();
            readMain();
            readVdw();
            readDfsb();
        } catch (ParserConfigurationException | IOException e) {
            throw new IllegalStateException("Cannot read the MMFF94 parameters", e);
        }
    }

    /**
     * The parameter elements of the given name.
     */
    public NodeList readParameters(String name) {
        return doc.getDocumentElement().getElementsByTagName(name);
    }

    private BufferedReader open(String path) throws IOException {
        InputStream in = XMLParser.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Missing resource " + path);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
    }

    private Element add(String name, String... attributes) {
        Element e = doc.createElement(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            e.setAttribute(attributes[i], attributes[i + 1]);
        }
        doc.getDocumentElement().appendChild(e);
        return e;
    }

    private String type(String name) {
        if ("*".equals(name)) {
            return "0";
        }
        Integer t = typeOfName.get(name);
        if (t == null) {
            throw new IllegalStateException("Unknown MMFF atom type name: " + name);
        }
        return t.toString();
    }

    private static String scaled(String value) {
        return Double.toString(Double.parseDouble(value) / UNIT);
    }

    private void readTypes() throws IOException {
        BufferedReader r = open(CDK_MMFF + "mmff-symb-mapping.tsv");
        String line = r.readLine(); // header
        while ((line = r.readLine()) != null) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3) {
                continue;
            }
            typeOfName.put(f[2], Integer.valueOf(f[1]));
            add("type", "symb", f[0], "type", f[1]);
        }
        r.close();
    }

    private void readProperties() throws IOException {
        BufferedReader r = open(CDK_MMFF + "MMFFPROP.PAR");
        String line;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("*") || line.startsWith("$") || line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            add("prop", "type", f[0], "aspec", f[1], "crd", f[2], "val", f[3], "pilp", f[4], "mltb", f[5],
                    "arom", f[6], "lin", f[7], "sbmb", f[8]);
        }
        r.close();
    }

    private void readMain() throws IOException {
        BufferedReader r = open(CDK_DATA + "mmff94.prm");
        String line;
        while ((line = r.readLine()) != null) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2) {
                continue;
            }
            // a star in the type index column marks an entry for every bond, angle … type
            if ("*".equals(f[1]) && !f[0].equals("opbend")) {
                f[1] = "0";
            }
            if (f[0].equals("bond") && f.length >= 7) {
                add("bond", "BT", f[1], "i", type(f[2]), "j", type(f[3]), "r0", f[4], "kb", scaled(f[5]),
                        "source", SOURCE, "smiles", "1".equals(f[1]) ? "*-*" : "");
            } else if (f[0].equals("angle") && f.length >= 7) {
                add("angle", "AT", f[1], "i", type(f[2]), "j", type(f[3]), "k", type(f[4]), "theta0", f[5],
                        "ka", scaled(f[6]), "source", SOURCE, "smiles", "");
            } else if (f[0].equals("strbnd") && f.length >= 7) {
                add("strbnd", "SBT", f[1], "i", type(f[2]), "j", type(f[3]), "k", type(f[4]),
                        "kbaIJK", scaled(f[5]), "kbaKJI", scaled(f[6]));
            } else if (f[0].equals("opbend") && f.length >= 6) {
                add("opbend", "i", type(f[1]), "j", type(f[2]), "k", type(f[3]), "l", type(f[4]),
                        "koop", scaled(f[5]));
            } else if (f[0].equals("torsion") && f.length >= 9) {
                // the file holds V1/2, −V2/2 and V3/2
                add("torsion", "TT", f[1], "i", type(f[2]), "j", type(f[3]), "k", type(f[4]), "l", type(f[5]),
                        "V1", Double.toString(2 * Double.parseDouble(f[6])),
                        "V2", Double.toString(-2 * Double.parseDouble(f[7])),
                        "V3", Double.toString(2 * Double.parseDouble(f[8])));
            }
        }
        r.close();
    }

    private void readVdw() throws IOException {
        BufferedReader r = open(CDK_DATA + "mmffvdw.prm");
        String line;
        while ((line = r.readLine()) != null) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 7 && f[0].equals("vdw")) {
                add("vdw", "type", type(f[1]), "alpha", f[2], "N", f[3], "A", f[4], "G", f[5], "DA", f[6]);
            }
        }
        r.close();
    }

    private void readDfsb() throws IOException {
        BufferedReader r = open(CDK_DATA + "mmffdfsb.par");
        String line;
        while ((line = r.readLine()) != null) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 6 && f[0].equals("DFSB")) {
                add("dfsb", "ir", f[1], "jr", f[2], "kr", f[3], "fij", f[4], "fkj", f[5]);
            }
        }
        r.close();
    }
}
