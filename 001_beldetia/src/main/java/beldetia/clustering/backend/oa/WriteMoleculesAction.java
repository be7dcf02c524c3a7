package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.ClusterNode;
import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Leaf;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the clustered structures:
 * <code>wrmols[:&lt;format&gt;[:&lt;location&gt;[:&lt;opts&gt;]]]</code>, format
 * "smiles" (the name is the cluster ID) or "sdf" (properties
 * BELDETIA.&lt;CM&gt;.CLUSTERID and CLUSTERSMILES). A location with "*"
 * writes one file per cluster, "*" replaced by the cluster ID and "?" by its
 * size; "0&lt;d&gt;" before them pads to d digits.
 */
public class WriteMoleculesAction extends OutputAction {

    private static final Pattern FIELD = Pattern.compile("(0(\\d))?([*?])");

    private final boolean sdf;
    private final String location;
    private final ClusterSelection selection;

    public WriteMoleculesAction(String param) throws OAException {
        super(param);
        String[] p = (param == null ? "" : param).split(":", 3);
        String format = p[0].length() == 0 ? "smiles" : p[0];
        if (format.equals("smiles") || format.equals("smi")) {
            sdf = false;
        } else if (format.equals("sdf")) {
            sdf = true;
        } else {
            throw new OAException("Unknown molecule output format: " + format);
        }
        location = p.length > 1 ? p[1] : "-";
        selection = new ClusterSelection(p.length > 2 ? p[2] : null);
    }

    public String getShortName() {
        return "wrmols";
    }

    @Override
    public void setupFF(FormatFactory ff) {
        if (ff instanceof ChemFormatFactory) {
            ((ChemFormatFactory) ff).setLeavesRequired();
        }
    }

    /** The file of a cluster for a location pattern. */
    static String fileName(String pattern, int id, int size) {
        Matcher m = FIELD.matcher(pattern);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int v = m.group(3).equals("*") ? id : size;
            String s = String.valueOf(v);
            if (m.group(2) != null) {
                int width = Integer.parseInt(m.group(2));
                while (s.length() < width) {
                    s = "0" + s;
                }
            }
            m.appendReplacement(sb, s);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void perform(Clustor c, VLog vlog) throws IOException {
        boolean split = location.indexOf('*') >= 0;
        String cm = "BELDETIA." + c.getShortName() + ".";
        OutputStream os = split ? null : open(location);
        try {
            Writer w = split ? null : new Writer(os);
            for (ClusterNode node : selection.select(c.getHC())) {
                Writer cw = w;
                OutputStream cos = null;
                if (split) {
                    cos = open(fileName(location, node.getId(), node.getSize()));
                    cw = new Writer(cos);
                }
                try {
                    for (Leaf leaf : node.getLeaves()) {
                        if (leaf.getMolecule() == null) {
                            continue;
                        }
                        Molecule m = leaf.getMolecule().cloneMolecule();
                        cw.write(m, node, cm);
                    }
                    cw.flush();
                } finally {
                    if (cos != null) {
                        cos.close();
                    }
                }
            }
            if (w != null) {
                w.flush();
            }
        } finally {
            if (os != null) {
                os.close();
            }
        }
        if (vlog != null) {
            vlog.verbose("Clustered structures written to " + location);
        }
    }

    private class Writer {
        private final MolExporter exporter;
        private final PrintStream out;

        Writer(OutputStream os) throws IOException {
            exporter = sdf ? new MolExporter(os, "sdf") : null;
            out = sdf ? null : new PrintStream(os, true);
        }

        void write(Molecule m, ClusterNode node, String cm) throws IOException {
            if (sdf) {
                m.setName(String.valueOf(node.getId()));
                m.setProperty(cm + "CLUSTERID", String.valueOf(node.getId()));
                m.setProperty(cm + "CLUSTERSMILES", node.getRepresentantSmiles());
                exporter.write(m);
            } else {
                out.println(m.toFormat("smiles") + " " + node.getId());
            }
        }

        void flush() throws IOException {
            if (exporter != null) {
                exporter.flush();
            } else {
                out.flush();
            }
        }
    }
}
