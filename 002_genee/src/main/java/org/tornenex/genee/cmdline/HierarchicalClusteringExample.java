/*
 * Sample program that reads a gct file and keeps a slice of its rows through
 * DatasetUtil.sliceView. It puts a long text value into the first column metadata field, clusters
 * with Euclidean distances through the "Hierarchical Clustering" tool, and saves the clustered
 * heat map as a png named after the input file with "-clustered" appended.
 */
package org.tornenex.genee.cmdline;

import java.io.File;

import org.tornenex.genee.gui.actions.ToolRunner;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;

public class HierarchicalClusteringExample {
	public static void main(String[] args) throws Exception {
		String file = "C:\\Users\\user\\Documents\\datasets\\all_aml_train.gct";
		Project project = ProjectIO.readProject(file);
		// The row indices come from IOUtil.seqInt(10), and null is passed for the columns.
		project.setDataset(DatasetUtil.sliceView(project.getOriginalDataset(), IOUtil.seqInt(10), null));
		Vector longTest = project.getOriginalDataset().getColumnMetadata().get(0);
		// This overwrites entry 0 of the first column metadata field with a long text value.
		longTest.setValue(0, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAZZZZZZZZZZZZZZZZZXXXXXXXXXXAAAAAAAAAAAABBBBBBBBBBBBBBCCCCCCCCCCC");

		ToolRunner runner = new ToolRunner("Hierarchical Clustering", project);
		runner.setParameterValue("Column distance metric", "Euclidean distance");
		// Parameter values are passed as strings here, whereas HeatMapImage passes booleans for
		// the same parameter.
		runner.setParameterValue("Cluster rows", "true");
		runner.setParameterValue("Row distance metric", "Euclidean distance");
		Project p = runner.execute()[0];
		ImageUtil.saveImage(new HeatMapPanel(p), "png", new File(IOUtil.getBaseFileName(file) + "-clustered"), true);
	}
}
