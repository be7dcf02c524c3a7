/*
 * Standalone headless program that reads a GCT project and adds a Phenotype column annotation
 * derived from the first column annotation. It keeps a slice of the dataset, runs hierarchical
 * clustering with rows clustered, colors the two phenotypes and saves the heat map as test.jpeg.
 */
package org.tornenex.genee.examples;

import java.awt.Color;
import java.io.File;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.actions.GeneeToolRunner;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;

public class HeatMapImageExample {

    public static void main(String[] args) throws Exception {

        // Set before standaloneInit so the program runs with no display.
        System.setProperty("java.awt.headless", "true");
        UIUtil.standaloneInit();

        Project inputProject = ProjectIO.readProject("test/test_files/all_aml_train.neighbors.gct");
        Dataset dataset = inputProject.getOriginalDataset();
        Vector phenotypeVector = dataset.getColumnMetadata().add("Phenotype", String.class);
        int cols = dataset.getColumnCount();

        for (int j = 0; j < cols; j++) {
            // Derived from the first column annotation: a value starting with "AML", such as
            // "AML_3", becomes "AML", and any other value becomes "ALL".
            phenotypeVector.setValue(j, ((String) dataset.getColumnMetadata().get(0).getValue(j)).startsWith("AML") ? "AML" : "ALL");
        }
        phenotypeVector.setProperty("Color Visible", true);
        phenotypeVector.setProperty("Text Visible", false);

        // Keeps the indices from IOUtil.seqInt(50) on one axis, with null passed for the other.
        dataset = DatasetUtil.sliceView(dataset, IOUtil.seqInt(50), null);

        Project	project = GeneeToolRunner.execute("Hierarchical Clustering", dataset, new BasicMapEntry("Cluster rows", "true"))[0];

        VectorColorModel colorModel = project.getColumnColorModel();
        // The Phenotype vector is looked up by name in the sliced dataset's column metadata, and
        // the colors are mapped on that vector.
        Vector phenotype = dataset.getColumnMetadata().get(dataset.getColumnMetadata().getColumnIndex("Phenotype"));
        colorModel.setMappedValue(phenotype, "AML", Color.YELLOW);
        colorModel.setMappedValue(phenotype, "ALL", Color.GREEN);

        HeatMapPanel heatMapPanel = new HeatMapPanel(project);

        heatMapPanel.setColumnColorCategoryLegendBoxSize(30);
        ImageUtil.saveImage(heatMapPanel, "jpeg", new File("test.jpeg"), true);
    }

}
