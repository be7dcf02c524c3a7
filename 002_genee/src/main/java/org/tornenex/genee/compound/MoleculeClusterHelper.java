/*
 * Clusters a list of molecules by structural similarity and exposes the result as a reordered
 * distance matrix plus a dendrogram. The constructor wraps the molecules in a one-column dataset
 * whose row metadata column "smile" holds each Molecule. cluster() must run next: it computes
 * pairwise Tanimoto distances, clusters the matrix rows with average linkage, and stores a view of
 * the matrix with rows and columns in dendrogram order. getDataset and getDendrogram return null
 * until cluster() has run.
 */
package org.tornenex.genee.compound;

import beldetia.struc.Molecule;

import java.io.File;
import java.util.List;

import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.clustering.hierarchical.HCLClusterHelper;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Correlation;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule.TanimotoDistanceFunction;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

public class MoleculeClusterHelper {

    /**
     * Set by cluster(): the distance matrix seen through the leaf order, with the same order on
     * both axes.
     */
    private Dataset dataset;
    private Dendrogram dendrogram;
    /**
     * One row per molecule, in list order; the molecules are carried in row metadata under
     * "smile", which the Tanimoto function reads by that name.
     */
    private RowMajorArray2DDataset inputDataset;

    private List<Molecule> molecules;

    public MoleculeClusterHelper(List<Molecule> molecules) {
        this.inputDataset = new RowMajorArray2DDataset("", molecules.size(), 1);
        this.inputDataset.getRowMetadata().add("smile", Molecule.class);
        this.molecules = molecules;

        int size = molecules.size();
        for(int i = 0; i < size; i++) {
            Molecule m = molecules.get(i);
            String name = m.getName();
            if(name == null || name.equals("")) {
                name = (String) m.getPropertyObject("chemical_name");
            }
            if(name == null) {
                name = m.getFormula();
            }
            // Row i holds molecules.get(i), so row indices here match the list indices that
            // cluster() uses when it labels the distance matrix.
            this.inputDataset.getRowMetadata().setValue(i, "smile", m);
        }
    }

    public void cluster() {
        RowMajorArray2DDataset distanceMatrixDataset =
                new RowMajorArray2DDataset("Distance Matrix", inputDataset.getRowCount(), inputDataset.getRowCount());

        try {
            // Fills both triangles of the n×n matrix; any failure is rethrown unchecked, so
            // callers never get a partially filled result.
            MoleculeUtil.fillDistanceMatrix(inputDataset, distanceMatrixDataset, new TanimotoDistanceFunction("smile"));
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new RuntimeException("Error computing tanimoto");
        }

        // The rows of the distance matrix are themselves clustered with a correlation metric, so
        // molecules group by how alike their whole distance profiles are, not by a single pairwise
        // distance.
        HCLClusterHelper clusterHelper =
                new HCLClusterHelper(distanceMatrixDataset, new Correlation(), null, LinkageMethod.AVERAGE_LINKAGE, null, null, null);

        int[] order = clusterHelper.getRowOrder();
        this.dendrogram = clusterHelper.getRowDendrogram();

        // Labels are attached by original row index before slicing; the order array then only
        // permutes which rows and columns the view shows.
        distanceMatrixDataset.getRowMetadata().add("Molecule", Molecule.class);
        int nrows = distanceMatrixDataset.getRowCount();
        for (int i = 0; i < nrows; i++) {
            distanceMatrixDataset.getRowMetadata().setValue(i, "Molecule", this.molecules.get(i));
        }

        // Using the same order for rows and columns keeps the viewed matrix symmetric, with each
        // molecule's row and column at the same position.
        this.dataset = DatasetUtil.sliceView(distanceMatrixDataset, order, order);
    }


    public Dendrogram getDendrogram() {
        return dendrogram;
    }

    public Dataset getDataset() {
        return dataset;
    }


    public static void main(String[] args) throws Exception {
        UIUtil.standaloneInit();

        List<Molecule> molecules = MoleculeUtil.read(new File("test_files/test.sdf"));

        MoleculeClusterHelper hcl = new MoleculeClusterHelper(molecules);
        hcl.cluster();
        Dataset dataset = hcl.getDataset();
		Project project = new DefaultProject(dataset);
        // One dendrogram serves both axes because rows and columns were put in the same order.
        project.setColumnDendrogram(hcl.getDendrogram());
        project.setRowDendrogram(hcl.getDendrogram());
        HeatMapPanel heatMapPanel = new HeatMapPanel(project);
        UIUtil.showInFrame(heatMapPanel);
    }
}
