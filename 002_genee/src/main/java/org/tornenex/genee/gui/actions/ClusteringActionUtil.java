/*
 * Shared helpers for the clustering actions. They provide the list of distance metric choices and
 * wire a group of group-by checkboxes so that their enabled states follow a clustering toggle.
 * They add molecule-based metrics to a metric combo box and cluster rows for several cluster
 * counts, writing the labels into row metadata. They also build a heat map customizer that draws
 * gaps between groups and write a dendrogram subtree as a Newick string. Everything is static, and
 * the private constructor blocks instances.
 */
package org.tornenex.genee.gui.actions;

import gnu.trove.list.array.TIntArrayList;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.tornenex.genee.application.ComponentCustomizer;
import org.tornenex.genee.clustering.cc.ClusteringAlgorithm;
import org.tornenex.genee.clustering.hierarchical.Node;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.CityBlock;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Correlation;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Euclidean;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.JaccardDistanceFunction;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.KendallsDistance;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.MatrixValue;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.OneMinusMatrixValue;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Spearman;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule.AbstractMoleculeDistanceFunction;
import org.tornenex.genee.compound.MoleculeUtil;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.gui.parameters.CheckBoxListParameter;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.DefaultInputLabel;
import org.tornenex.genee.gui.parameters.HiddenInputLabel;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.heatmap.SizesAndPositionsEvent;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

public class ClusteringActionUtil {
    /**
     * Each entry pairs a display label with a single distance function instance. That instance is
     * shared by every form that uses the entry.
     */
    public static final BasicMapEntry<DistanceFunction> CITY_BLOCK = 
    	new BasicMapEntry<DistanceFunction>("City-block distance", new CityBlock());
    public static final BasicMapEntry<DistanceFunction> EUCLIDEAN = 
    	new BasicMapEntry<DistanceFunction>("Euclidean distance", new Euclidean());
    public static final BasicMapEntry<DistanceFunction> JACCARD = 
    	new BasicMapEntry<DistanceFunction>("Jaccard distance", new JaccardDistanceFunction());
    public static final BasicMapEntry<DistanceFunction> KENDALLS_TAU = 
    	new BasicMapEntry<DistanceFunction>("Kendall's tau distance", new KendallsDistance());
    public static final BasicMapEntry<DistanceFunction> MATRIX_VALUE = 
    	new BasicMapEntry<DistanceFunction>("Matrix values (for a precomputed distance matrix)", new MatrixValue());
    public static final BasicMapEntry<DistanceFunction> ONE_MINUS_MATRIX_VALUE = 
    	new BasicMapEntry<DistanceFunction>("One minus matrix values (for a precomputed similarity matrix)", new OneMinusMatrixValue());
    public static final BasicMapEntry<DistanceFunction> PEARSON = 
    	new BasicMapEntry<DistanceFunction>("One minus pearson correlation", new Correlation());
    public static final BasicMapEntry<DistanceFunction> SPEARMAN = 
    	new BasicMapEntry<DistanceFunction>("One minus spearman rank correlation", new Spearman());
    
    /**
     * The array order is the order shown in metric combo boxes. `CCAlgorithmAction` selects
     * `PEARSON` from it as the default.
     */
    @SuppressWarnings("unchecked")
	public static final BasicMapEntry<DistanceFunction>[] DISTANCE_METRICS = new BasicMapEntry[]{
    	CITY_BLOCK,
    	EUCLIDEAN,
        JACCARD,
        KENDALLS_TAU,
        PEARSON,
        SPEARMAN,
        ONE_MINUS_MATRIX_VALUE,
        MATRIX_VALUE,
    };

	private ClusteringActionUtil() {
	}
    
    /**
     * Adds the clusterSelectedOnly, clusterInSpaceOf and group-by checkboxes and a group-by
     * checkbox list to `action`. The list is returned for the caller to fill in. The distance
     * parameter and any `additionalParameters` are enabled by name through the input panel
     * builder, following `clusteringEnabledCheckBox`. The group-by list and its label are usable
     * only when clustering is on and group-by is checked.
     */
    public static CheckBoxListParameter addClusterOptionsParameters(final AbstractInputAction action, final String groupByEnabledName, final String groupByName, final String clusterSelectedOnlyName, final String clusterInSpaceOfName, final String distanceParameterName, final JCheckBox clusteringEnabledCheckBox, String ... additionalParameters) {
        final CheckBoxParameter clusterSelectedOnlyCheckBox = new CheckBoxParameter(clusterSelectedOnlyName, false);
        action.addParameter(new HiddenInputLabel(clusterSelectedOnlyName), clusterSelectedOnlyCheckBox, false);
        
        final CheckBoxParameter clusterInSpaceOfCheckBox = new CheckBoxParameter(clusterInSpaceOfName, false);
        action.addParameter(new HiddenInputLabel(clusterInSpaceOfName), clusterInSpaceOfCheckBox, false);
        
        final CheckBoxParameter groupByCheckBox = new CheckBoxParameter(groupByEnabledName);
        action.addParameter(new HiddenInputLabel(groupByEnabledName), groupByCheckBox, false);
        CheckBoxListParameter checkBoxList = new CheckBoxListParameter();
        final DefaultInputLabel groupByLabel = new DefaultInputLabel(groupByName);
        action.addParameter(groupByLabel, checkBoxList, false);
        // The group-by label starts disabled; the code below recomputes it from the checkbox
        // states.
        groupByLabel.setEnabled(false);
        
        clusteringEnabledCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEnabled();
            }

            // Recomputes the whole chain from the current states on every clustering toggle.
            // Group-by follows clustering, the two option checkboxes follow group-by, and the list
            // and label need group-by to be both enabled and checked.
            private void updateEnabled() {
				boolean cluster = clusteringEnabledCheckBox.isSelected();
				groupByCheckBox.setEnabled(cluster);
				action.getInputPanelBuilder().setEnabled(distanceParameterName, cluster);
				groupByLabel.setEnabled(groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
				clusterSelectedOnlyCheckBox.setEnabled(groupByCheckBox.isEnabled());
				clusterInSpaceOfCheckBox.setEnabled(groupByCheckBox.isEnabled());
				UIUtil.setChildrenEnabledRecursively(checkBoxList.getJComponent(), groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
				checkBoxList.getJComponent().setEnabled(groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
				if( additionalParameters != null ) {
					for(String name : additionalParameters) {
						action.getInputPanelBuilder().setEnabled(name, cluster);
					}
				}
            }
        });
		// The listener only reacts to later clicks, so the same states are applied once here to
		// match how the checkboxes start out.
		if( additionalParameters != null ) {
			for(String name : additionalParameters) {
				action.getInputPanelBuilder().setEnabled(name, clusteringEnabledCheckBox.isSelected());
			}
		}
 
		groupByCheckBox.setEnabled(clusteringEnabledCheckBox.isSelected());
		action.getInputPanelBuilder().setEnabled(distanceParameterName, clusteringEnabledCheckBox.isSelected());
		groupByLabel.setEnabled(groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
		clusterSelectedOnlyCheckBox.setEnabled(groupByCheckBox.isEnabled());
		clusterInSpaceOfCheckBox.setEnabled(groupByCheckBox.isEnabled());
		checkBoxList.getJComponent().setEnabled(groupByCheckBox.isEnabled()  && groupByCheckBox.isSelected());
		UIUtil.setChildrenEnabledRecursively(checkBoxList.getJComponent(), groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
        // This sets clusterSelectedOnly straight from the clustering checkbox again, after the
        // chain above.
        clusterSelectedOnlyCheckBox.setEnabled(clusteringEnabledCheckBox.isSelected());

        // Toggling group-by enables the list, its children and its label from group-by's own
        // selection.
        groupByCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				checkBoxList.getJComponent().setEnabled(groupByCheckBox.isSelected());
				UIUtil.setChildrenEnabledRecursively(checkBoxList.getJComponent(), groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
                groupByLabel.setEnabled(groupByCheckBox.isSelected());
            }
        });
        
		// At this point clusterSelectedOnly carries the clustering state, so group-by ends up
		// enabled exactly when clustering is selected. The list component itself starts disabled,
		// and the group-by listener re-enables it when group-by is checked.
		groupByCheckBox.setEnabled(clusterSelectedOnlyCheckBox.isEnabled());
		UIUtil.setChildrenEnabledRecursively(checkBoxList.getJComponent(), groupByCheckBox.isEnabled() && groupByCheckBox.isSelected());
		checkBoxList.getJComponent().setEnabled(false);
    	return checkBoxList;
    }
    
	/**
	 * Works only when the metadata model has a column of the molecule class, and then uses the
	 * first such column alone. Molecule metrics already in the combo are removed first, so
	 * repeated calls replace them instead of adding duplicates.
	 */
	public static void addMoleculeMetrics(JComboBox cb, MetadataModel model) {
        List<String> moleculeMetadataNames = MetadataUtil.getColumnNames(model, MoleculeUtil.getMoleculeClass());
        if( moleculeMetadataNames.size() > 0 ) {
        	for(int i = 0; i < cb.getItemCount(); i++) {
        		Object item = cb.getItemAt(i);
        		if( item instanceof BasicMapEntry && 
        			((BasicMapEntry) item).getValue() instanceof AbstractMoleculeDistanceFunction) {
            		cb.removeItemAt(i);
            		// Steps back after a removal so that the item which shifted into slot i is
            		// checked too.
            		i--;
            	}
        	}
        	List<AbstractMoleculeDistanceFunction> fns = AbstractMoleculeDistanceFunction.getFunctions(moleculeMetadataNames.get(0));
            for(AbstractMoleculeDistanceFunction f : fns) {
            	cb.addItem(new BasicMapEntry<DistanceFunction>(f.toString(), f));
            }
        }
	}
	
	/**
	 * For each k, adds a String row metadata column named "k Clusters" and writes each row's
	 * cluster number as text. For example, with k=3, the rows in cluster 1 get "1". With groups,
	 * each group is clustered on its own slice view and the labels are prefixed by the group, so
	 * group "A" with k=2 gives "A_0" and "A_1".
	 */
	public static void clusterRows(final ClusteringAlgorithm c, Dataset dataset, final int[] numberOfClusters, Map<Identifier, TIntArrayList> groupByToRowIndices) {
		for(int k : numberOfClusters) {
			final String name = k + " Clusters";
			MetadataUtil.addColumnVector(dataset.getRowMetadata(), name, String.class, true);
		    c.setNumberOfClusters(k);
		    if( groupByToRowIndices == null ) {
			    c.setDataset(dataset);
			    c.execute();
			    Vector v = dataset.getRowMetadata().get(name);
			    for(int i = 0; i < k; i++) {
			    	int[] indexes = c.getIndices(i);
			    	for(int idx : indexes) {
			    		v.setValue(idx, String.valueOf(i));
			    	}
			    }
		    } else {
		    	for(Object group : groupByToRowIndices.keySet()) {
		    		String groupString = Formatter.toString(group);
					TIntArrayList indices = groupByToRowIndices.get(group);
					Dataset slice = DatasetUtil.sliceView(dataset, indices.toArray(), null);
				    c.setDataset(slice);
				    c.execute();
				    Vector v = slice.getRowMetadata().get(name);
				    for(int i = 0; i < k; i++) {
				    	int[] indexes = c.getIndices(i);
				    	// The indices from `getIndices` are relative to the dataset last passed to
				    	// the clusterer, so here they are written into the slice's row metadata
				    	// and not the full dataset's.
				    	for(int idx : indexes) {
				    		v.setValue(idx, groupString + "_" + String.valueOf(i));
				    	}
				    }
		    	}
		    }
		}
	}

	/**
	 * Puts a gap after the last row or column of each group. It takes the group sizes as running
	 * totals in the key order of the map, so that order must match how the rows are laid out. For
	 * example, sizes 3 and 2 set `spaces[2]` and `spaces[4]`.
	 */
	public static ComponentCustomizer createComponentCustomizer(final Map<Identifier, TIntArrayList> groupByToRowIndices, final  Map<Identifier, TIntArrayList> groupByToColumnIndices) {
		return new ComponentCustomizer() {
		    public void customize(Component c) {
		        HeatMapPanel p = (HeatMapPanel) c;
		        if( groupByToRowIndices != null ) {
					SizesAndPositions rowSizes = p.getRowSizesAndPositions();
					// Every gap uses the panel's current space size; positions that end no group
					// stay at 0.
					float spaceSize = rowSizes.getSpaceSize();
					float[] spaces =  new float[rowSizes.getLength()];
					int index = 0;
					for(Object group : groupByToRowIndices.keySet()) {
						TIntArrayList indicesForGroup = groupByToRowIndices.get(group);
						index += indicesForGroup.size();
						spaces[index-1] = spaceSize;
					}
					rowSizes.setSpaceSizes(spaces);
		        }
		        if( groupByToColumnIndices != null ) {
					SizesAndPositions columnSizes = p.getColumnSizesAndPositions();
					float spaceSize = columnSizes.getSpaceSize();
					float[] spaces =  new float[columnSizes.getLength()];
					int index = 0;
					for(Object group : groupByToColumnIndices.keySet()) {
						TIntArrayList indicesForGroup = groupByToColumnIndices.get(group);
						index += indicesForGroup.size();
						spaces[index-1] = spaceSize;
					}
					columnSizes.setSpaceSizes(spaces);
					columnSizes.notifyListeners(SizesAndPositionsEvent.SPACE);
		        }
		    }
	
		    public boolean inherits() {
		        return false;
		    }
		};
	}

	/**
	 * Writes the subtree as "(left,right)id:length" for inner nodes and "id:length" for leaves.
	 * The branch length is the absolute gap between a node's distance and its parent's; for
	 * example, a leaf at 0 under a parent at 0.4 gets length 0.4, formatted by `Formatter`. Every
	 * node visited, including the one passed in, must have a parent.
	 */
	public static String toNewick(Node root) {
		float dist = Math.abs(root.getDistance() - root.getParent().getDistance());
		StringBuilder output = new StringBuilder();
		if(!root.isLeaf()) {
			output.append("(");
			output.append(toNewick(root.getLeft()));
			output.append(",");
			output.append(toNewick(root.getRight()));
			output.append(")");
			output.append(root.getId()).append(":").append(Formatter.format(dist)).toString();
			return output.toString();
		} else {
			return output.append(root.getId()).append(":").append(Formatter.format(dist)).toString();
		}
	}
}
