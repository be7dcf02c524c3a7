/*
 * Runs consensus clustering from a form of user parameters and turns each result into a heat map
 * project node. The constructor builds the form and links the algorithm choice to which
 * sub-options are enabled. `execute` reads the filled-in map, configures a `CC` run with the
 * chosen clusterer, normalizes and, if needed, transposes the data, and runs it. It then wraps
 * every result dataset and its dendrogram in a tree node shown on a fixed white-to-red scale over
 * 0..1. A single result is returned as is; several are grouped into one folder per cluster count.
 */
package org.tornenex.genee.gui.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.ComponentCustomizer;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.application.ViewableGENEETreeNode;
import org.tornenex.genee.clustering.cc.CC;
import org.tornenex.genee.clustering.cc.ClusteringAlgorithm;
import org.tornenex.genee.clustering.cc.HCLClusterer;
import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.clustering.kmeans.KMeansClusterer;
import org.tornenex.genee.clustering.som.SOMClusterer;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.DefaultInputLabel;
import org.tornenex.genee.gui.parameters.IntegerInputParameter;
import org.tornenex.genee.gui.parameters.TextFieldInputParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowColumnNorm;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

public class CCAlgorithmAction extends AbstractInputAction {
    /**
     * These strings are both the labels shown on the form and the keys that `execute` uses to read
     * values back from the parameter map.
     */
    private static final String NORMALIZATION = "Normalization";
    private static final String ITERATIONS = "Iterations";
    private static final String LINKAGE_METHOD = "Linkage method";
    private static final String DISTANCE_METRIC = "Distance metric";
    private static final String CLUSTER_ROWS_OR_COLUMNS = "Cluster";
    private static final String CLUSTERING_ALGORITHM = "Clustering algorithm";
    private static final String RESAMPLING_ITERATIONS = "Resampling iterations";
    private static final String NUMBER_OF_CLUSTERS = "Number of clusters";
    private static final String RANDOM_NUMBER_GENERATOR_SEED = "Random number generator seed";

    /**
     * The integer values 0 to 3 are the codes that `normalize` branches on, so their order and
     * values must stay in step with that method.
     */
    @SuppressWarnings("unchecked")
    public static final BasicMapEntry[] NORMALIZATION_OPTIONS = {
        new BasicMapEntry<Integer>("Row-wise", 0),
        new BasicMapEntry<Integer>("Column-wise", 1),
        new BasicMapEntry<Integer>("Both", 2),
        new BasicMapEntry<Integer>("None", 3)
    };
    
    public CCAlgorithmAction() {
        super("Consensus Clustering");

        // The cluster counts are entered as free text; `execute` turns this text into an int array
        // with `IOUtil.rangeToIntArray`, and one result is produced per count.
        addParameter(NUMBER_OF_CLUSTERS, new TextFieldInputParameter("2-5"), true);
        addParameter(RESAMPLING_ITERATIONS, new IntegerInputParameter(20), true);

        // The entry values 0 and 1 are the codes that `execute` maps to `HCLClusterer` and
        // `KMeansClusterer`; the listener below also relies on index 0 meaning hierarchical.
        @SuppressWarnings("unchecked")
        final ComboBoxParameter clusteringComboBox = (ComboBoxParameter) addParameter(
        	CLUSTERING_ALGORITHM,
        	new ComboBoxParameter(new BasicMapEntry[]{
        		new BasicMapEntry("Hierarchical", 0),
        		new BasicMapEntry("KMeans", 1),
        	}, 0),
        	false);

        // The stored value is a Boolean where true means rows; the default index 1 therefore
        // clusters columns.
        addParameter(
            CLUSTER_ROWS_OR_COLUMNS,
            new ComboBoxParameter(new BasicMapEntry[]{
                new BasicMapEntry("Rows", true),
                new BasicMapEntry("Columns", false)
            }, 1),
            false);

        // This option and the next two are indented one level as sub-options of the algorithm
        // choice. The labels are kept so that the listener can grey them out together with their
        // inputs.
        final ComboBoxParameter similarityMetricComboBox = new ComboBoxParameter(ClusteringActionUtil.DISTANCE_METRICS, ClusteringActionUtil.PEARSON);
        final DefaultInputLabel similarityMetricLabel = addIndentedParameter(DISTANCE_METRIC, similarityMetricComboBox, false, 1);
        
        final ComboBoxParameter linkageMethodComboBox = new ComboBoxParameter(new LinkageMethod[]{
            LinkageMethod.SINGLE_LINKAGE, 
            LinkageMethod.COMPLETE_LINKAGE, 
            LinkageMethod.AVERAGE_LINKAGE
            }, 
            LinkageMethod.AVERAGE_LINKAGE);
        final DefaultInputLabel linkageMethodLabel = addIndentedParameter(LINKAGE_METHOD, linkageMethodComboBox, false, 1);

        // The iteration count does not apply to the default hierarchical choice, so it starts
        // disabled below.
        final IntegerInputParameter iterationsTextField = new IntegerInputParameter(2000);
        final DefaultInputLabel iterationsLabel = addIndentedParameter(ITERATIONS, iterationsTextField, false, 1);

        addParameter(NORMALIZATION, new ComboBoxParameter(NORMALIZATION_OPTIONS, 0), false);

        addParameter(RANDOM_NUMBER_GENERATOR_SEED, new IntegerInputParameter(779948241), false);
        
        iterationsTextField.setEnabled(false);
        iterationsLabel.setEnabled(false);
        
        // Keeps the enabled states in step with the algorithm: linkage is enabled only for index
        // 0, and the iteration count only for the other choices. Each label mirrors the enabled
        // state of its own input.
        clusteringComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selection = clusteringComboBox.getSelectedIndex();
				linkageMethodComboBox.setEnabled(selection == 0);
				linkageMethodLabel.setEnabled(linkageMethodComboBox.isEnabled());
				iterationsTextField.setEnabled(selection != 0);
				iterationsLabel.setEnabled(iterationsTextField.isEnabled());
				similarityMetricComboBox.setEnabled(selection != 2);
				similarityMetricLabel.setEnabled(similarityMetricComboBox.isEnabled());
			}
		});
    }

    /**
     * Reads the parameter map filled from the form. The map must also hold the "dataset", the
     * "project" and the "Operation" entries besides the form keys.
     */
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier status) throws Exception {
        Dataset dataset = (Dataset) map.get("dataset");
        
        CC cc = new CC();
        cc.setNumberOfClusters(IOUtil.rangeToIntArray((String) map.get(NUMBER_OF_CLUSTERS)));
        cc.setResamplingIterations((Integer) map.get(RESAMPLING_ITERATIONS));
        
        DistanceFunction distanceFunction = null;
        // The null check tolerates a missing metric entry and leaves `distanceFunction` null in
        // that case.
        if( map.get(DISTANCE_METRIC) != null ) {
        	distanceFunction = (DistanceFunction) ((BasicMapEntry) map.get(DISTANCE_METRIC)).getValue();
        }
        
        int clusteringAlgorithm = (Integer) ((BasicMapEntry) map.get(CLUSTERING_ALGORITHM)).getValue();
        ClusteringAlgorithm clusterer = null;
        if( clusteringAlgorithm == 0 ) {
        	clusterer = new HCLClusterer();
			((HCLClusterer) clusterer).setLinkageMethod((LinkageMethod) map.get(LINKAGE_METHOD));
			clusterer.setDistanceFunction(distanceFunction);
        } else if( clusteringAlgorithm == 1 ) {
        	clusterer = new KMeansClusterer();
        } else if( clusteringAlgorithm == 2 ) {
        	clusterer = new SOMClusterer();
        	clusterer.setDistanceFunction(distanceFunction);
        }
		// The iteration count is passed on only when the map holds one.
		Integer maxIter = (Integer) map.get(ITERATIONS);
		if( maxIter != null ) {
			clusterer.setIterations(maxIter);
		}

		// The distance function is set here for whichever clusterer was built, including k-means.
		clusterer.setDistanceFunction(distanceFunction);
        
        // Normalization runs before the transpose, so "Row-wise" always refers to the rows of the
        // original dataset, whichever dimension is clustered.
        dataset = normalize((Integer) ((BasicMapEntry) map.get(NORMALIZATION)).getValue(), dataset);
        
        boolean clusterRows = (Boolean) ((BasicMapEntry) map.get(CLUSTER_ROWS_OR_COLUMNS)).getValue();
        // When columns are chosen, a transposed view is passed to `CC`, so the columns become its
        // rows.
        dataset = !clusterRows ? DatasetUtil.transposeView(dataset) : dataset;
        
        cc.setSeed((Integer) map.get(RANDOM_NUMBER_GENERATOR_SEED));
        cc.setClusterer(clusterer);
        cc.setDataset(dataset);
        cc.execute();

        Project parentProject = (Project) map.get("project");

        // The result datasets and the dendrograms are paired by index in the loop below.
        List<Dataset> resultDatasets = cc.getResultDatasets();
        List<Dendrogram> dendrograms = cc.getDendrograms();
        
        // Pins the heat map colours to an absolute 0..1 range running from white to red, rather
        // than scaling to each matrix's own values.
        ComponentCustomizer c = new ComponentCustomizer() {
            public boolean inherits() {
                return false;
            }

            public void customize(Component c) {
                HeatMapPanel p = (HeatMapPanel) c;
                p.getColorScheme().setRelative(false);
                p.getColorScheme().setGlobalMin(0);
                p.getColorScheme().setGlobalMax(1);
                p.getColorScheme().setColors(new Color[]{Color.WHITE, Color.RED});
            }
        };
        
        ViewableGENEETreeNode[] results = new ViewableGENEETreeNode[resultDatasets.size()];
        final History history = getHistory(map);
        
        for (int i = 0; i < resultDatasets.size(); i++) {
            DefaultProject p = new DefaultProject(resultDatasets.get(i), null, dendrograms.get(i),
                clusterRows ? parentProject.getRowColorModel() : parentProject.getColumnColorModel(),
                !clusterRows ? parentProject.getColumnColorModel() : parentProject.getRowColorModel()
            );
            // Each node shares the same history and colour customizer.
            results[i] = new ProjectGENEEResultTreeNode(p, history, c);
        }

        // With several counts, `results[i]` is filed under the folder for `numberOfClusters[i]`,
        // which relies on `CC` returning results in the same order as its counts. For counts
        // {2,3}, this gives folders "2" and "3" inside a folder named after the "Operation" entry.
        if (results.length == 1) {
            return results[0];
        } else {
            int[] numberOfClusters = cc.getNumberOfClusters();
            GENEEFolderNode[] folders = new GENEEFolderNode[numberOfClusters.length];
            for (int i = 0; i < numberOfClusters.length; i++) {
                folders[i] = new GENEEFolderNode(numberOfClusters[i] + "", history, results[i]);
            }
            return new GENEEFolderNode((String) map.get("Operation"), history, folders);
        }
    }

    /**
     * Code 3 returns the input unchanged, while the other codes deep-copy it first so the caller's
     * dataset is never modified. Code 0 normalizes rows and 1 columns; 2, and any other value,
     * goes to `allNormalize`.
     */
    public static Dataset normalize(int normalization, Dataset dataset) {
        if (normalization != 3) {
            RowMajorArray2DDataset copy = DatasetUtil.deepCopy(dataset);
            if (normalization == 0) {
                DatasetRowColumnNorm.rowNormalize(copy);
            } else if (normalization == 1) {
                DatasetRowColumnNorm.columnNormalize(copy);
            } else {
                DatasetRowColumnNorm.allNormalize(copy);
            }
            dataset = copy;
        }
        return dataset;
    }

}
