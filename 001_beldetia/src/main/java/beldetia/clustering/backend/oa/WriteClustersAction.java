package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.ClusterNode;
import beldetia.clustering.backend.Clustor;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes the representants of the clusters:
 * <code>wrclus[:&lt;format&gt;[:&lt;location&gt;[:&lt;opts&gt;]]]</code>, format
 * "smiles" (the default; the name is "&lt;cluster ID&gt;:&lt;size&gt;") or "sdf"
 * (name the cluster ID, properties BELDETIA.&lt;CM&gt;.CLUSTERID, CLUSTERSIZE
 * and CLUSTERSMILES), location "-" (the default) or a file.
 */
public class WriteClustersAction extends OutputAction {

    private final boolean sdf;
    private final String location;
    private final ClusterSelection selection;

    public WriteClustersAction(String param) throws OAException {
        super(param);
        String[] p = (param == null ? "" : param).split(":", 3);
        String format = p[0].length() == 0 ? "smiles" : p[0];
        if (format.equals("smiles") || format.equals("smi")) {
            sdf = false;
        } else if (format.equals("sdf")) {
            sdf = true;
        } else {
            throw new OAException("Unknown cluster output format: " + format);
        }
        location = p.length > 1 ? p[1] : "-";
        selection = new ClusterSelection(p.length > 2 ? p[2] : null);
    }

    public String getShortName() {
        return "wrclus";
    }

    public void perform(Clustor c, VLog vlog) throws IOException {
        OutputStream os = open(location);
        try {
            String cm = "BELDETIA." + c.getShortName() + ".";
            if (sdf) {
                MolExporter exporter = new MolExporter(os, "sdf");
                for (ClusterNode node : selection.select(c.getHC())) {
                    Molecule rep = node.getRepresentant() == null ? new Molecule()
                            : node.getRepresentant().cloneMolecule();
                    rep.setName(String.valueOf(node.getId()));
                    rep.setProperty(cm + "CLUSTERID", String.valueOf(node.getId()));
                    rep.setProperty(cm + "CLUSTERSIZE", String.valueOf(node.getSize()));
                    rep.setProperty(cm + "CLUSTERSMILES", node.getRepresentantSmiles());
                    exporter.write(rep);
                }
                exporter.flush();
            } else {
                PrintStream out = new PrintStream(os, true);
                for (ClusterNode node : selection.select(c.getHC())) {
                    out.println(node.getRepresentantSmiles() + " " + node.getId() + ":"
                            + node.getSize());
                }
                out.flush();
            }
        } finally {
            os.close();
        }
        if (vlog != null) {
            vlog.verbose("Clusters written to " + location);
        }
    }
}
