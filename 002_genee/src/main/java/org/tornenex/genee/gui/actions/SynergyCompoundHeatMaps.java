package org.tornenex.genee.gui.actions;

import gnu.trove.list.array.TIntArrayList;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.DockableFrameWindow;
import org.tornenex.genee.application.GENEEWindowNotifier;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.GENEEResultNodeGroup;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Produces "paired" heat maps. For example, when one is wanting to view specific values of
 * synergy for two discrete combinations, in terms of a synergy heat map and a viability heat map.
 *
 */
public class SynergyCompoundHeatMaps {
    /**
     * the fields that we'll use to key off the data and generate projects and paired heat maps for
     */
    private String[] additionalFields;

    /**
     * the field info for the fields
     */
    private String compound1Field, compound2Field, concentration1Field, concentration2Field;

    /**
     * the projects we've loaded -- synergy and viability
     */
    private Project synergyProject, viabilityProject;

    /**
     * create the SynergyCompoundHeatMaps object
     * @param concentration1Field the first concentration field
     * @param concentration2Field the second concentration field
     * @param compound1Field the first compound
     * @param compound2Field the second compound
     * @param additionalFields the additional fields, other than the compound and concentrations to key off
     * @param synergy the synergy project
     * @param viability the viability project
     */
    public SynergyCompoundHeatMaps(String concentration1Field, String concentration2Field, String compound1Field, String compound2Field,
                                   String[] additionalFields, Project synergy, Project viability) {
        // The constructor only stores the field names and projects; nothing is checked or computed
        // until the datasets are built.
        this.concentration1Field = concentration1Field;
        this.concentration2Field = concentration2Field;
        this.compound1Field      = compound1Field;
        this.compound2Field      = compound2Field;
        this.additionalFields    = additionalFields;
        synergyProject           = synergy;
        viabilityProject         = viability;
    }

    /**
     * create a heat map view for the new synergy and viability datasets
     * @param synergyyColorScheme the heat map whose color scheme is used for the synergy view
     * @param viabilityColorScheme the heat map whose color scheme is used for the viability view
     * @param synergy the synergy based dataset; information from this view will drive the display
     * @param viability the viability based dataset; information from this view will drive the display
     */
    public void createHeatMap(HeatMapPanel synergyyColorScheme, HeatMapPanel viabilityColorScheme, Dataset synergy, Dataset viability) {
        // let the paired heat map do the work in setting up the views
        new PairedHeatMaps(synergyyColorScheme, viabilityColorScheme, synergy, viability);
    }

    /**
     * create the datasets, one for synergy, and the other for viability. We define the entity as defined by the
     * entities in the rows of the view. If you are looking at specific drug pairs, only those rows will be considered to define the
     * the pairs involved. Each vector in the synergy dataset will be merged or "inserted" using the keying fields (compounds,
     * concentrations, and other specified fields). A pair of datasets is created for each column in the dataset.
     * For any given drug pairs, the new viability and synergy datasets will be constructed with viability in one, synergy in the other.
     *
     * @param rowSelection the rows over which we're working
     * @param columnSelection the columns of interest
     * @return the synergy and viability dataset pairs
     */
    public List<Dataset[]> createSynergyAndViabilityDatasets(int[] rowSelection, int[] columnSelection) {
        // the viability project
        Dataset viability = DatasetUtil.sliceView(viabilityProject.getOriginalDataset(),null, columnSelection);
        // the synergy project
        Dataset synergy = DatasetUtil.sliceView(synergyProject.getOriginalDataset(),null, columnSelection);

        // create compound 1 + compound 2 + key fields
        String[] vectorNames = new String[2 + additionalFields.length];
        // The key holds both compounds and the additional fields but no concentration. All
        // concentration combinations of one pair therefore group under one key, and each group
        // becomes one matrix.
        vectorNames[0]      = compound1Field;  vectorNames[1]      = compound2Field;
        String[] compound1Fields = new String[1 + additionalFields.length]; compound1Fields[0] = compound1Field;
        String[] compound2Fields = new String[1 + additionalFields.length]; compound2Fields[0] = compound2Field;

        // The additional fields follow the fixed leading names. With additionalFields = {"cell
        // line"}, vectorNames becomes {compound1Field, compound2Field, "cell line"}.
        for(int i = 0; i < additionalFields.length; i++) {
            vectorNames[i + 2]      = additionalFields[i];
            compound1Fields[i + 1 ] = additionalFields[i];
            compound2Fields[i + 1 ] = additionalFields[i];
        }

        // create a dataset that's appropriate for the selected rows
        Dataset sel = DatasetUtil.sliceView(synergy,rowSelection, null);

        // get the index map for defining the entity of interest in each dataset
        Set<Identifier> ids = VectorUtil.createValuesToIndicesMap(MetadataUtil.getVectors(sel.getRowMetadata(),vectorNames)).keySet();

        // now create a values to indices map for the synergy dataset. This will be the whole dataset, not the
        // sub-selection we made from the viewed dataset
        Map<Identifier,TIntArrayList> pairToRowIndices = VectorUtil.createValuesToIndicesMap(MetadataUtil.getVectors(synergy.getRowMetadata(),vectorNames));

        // Only keys that occur in the selected rows are expanded. Each key still draws on every
        // matching row of the column-sliced dataset, so unselected concentrations also fill cells.
        // There is one entry per key and per selected column: 2 keys and 3 columns give 6 pairs.
        List<Dataset[]> results = new ArrayList<Dataset[]>();

        // now iterate over each pairing in the data
        for(Identifier id : pairToRowIndices.keySet()) {
            // only consider those ids that are within the user defined focus
            if (!ids.contains(id))
                continue;

            // get the row indices
            int[] rows = pairToRowIndices.get(id).toArray();
            // The keys are the concentration values found in this pair's rows. Repeated values
            // share one key, so the map size gives the matrix height, and the width for
            // concentration 2 below.
            Map<Object,Integer> concentration1ToIndex = IOUtil.buildIndexMap(Arrays.asList(VectorUtil.getValues(DatasetUtil.sliceView(synergy,rows, null).getRowMetadata().get(concentration1Field)).toArray()));
            Map<Object,Integer> concentration2ToIndex = IOUtil.buildIndexMap(Arrays.asList(VectorUtil.getValues(DatasetUtil.sliceView(synergy,rows, null).getRowMetadata().get(concentration2Field)).toArray()));

            // for each synergy and viability value, take them and now create our data point
            int ncols = synergy.getColumnCount();

            // Each selected column gets its own synergy and viability matrix, built from the same
            // rows.
            for(int j = 0; j < ncols; j++) {
                // note for a row in synergy (vector), we create all of the corresponding viability rows [basically matrixify the vector])
                RowMajorArray2DDataset newSynergyDataset = new RowMajorArray2DDataset("synergy",concentration1ToIndex.size(),concentration2ToIndex.size());
                // Records which selected column this matrix came from, because results holds one
                // entry per key and column.
                newSynergyDataset.setProperty("columnIndex",j);
                RowMajorArray2DDataset newViabilityDataset = new RowMajorArray2DDataset("viability",newSynergyDataset.getRowCount(), newSynergyDataset.getColumnCount());

                // Every cell is NaN unless a source row maps to it in the loop below.
                for(int r = 0; r < newSynergyDataset.getRowCount(); r++) {
                    for(int c = 0; c < newSynergyDataset.getColumnCount(); c++) {
                        newSynergyDataset.setValue(r,c,Float.NaN);  // each cell starts out undefined
                        newViabilityDataset.setValue(r,c,Float.NaN);
                    }
                }

                // add the data to the results
                results.add(new Dataset[]{newSynergyDataset,newViabilityDataset});

                // Viability takes its row and column metadata from the synergy matrix. This runs
                // before the label vectors are added below.
                newViabilityDataset.setRowMetadata(newSynergyDataset.getRowMetadata());
                newViabilityDataset.setColumnMetadata(newSynergyDataset.getColumnMetadata());

                // Matrix rows are labelled by compound 1 and its concentration, and matrix columns
                // by compound 2 and its concentration. Both also carry the additional fields; the
                // values are filled per cell in the loop.
                MetadataUtil.addVectors(synergy.getRowMetadata(),newSynergyDataset.getRowMetadata(),
                        new String[]{compound1Field, concentration1Field});

                MetadataUtil.addVectors(synergy.getRowMetadata(),newSynergyDataset.getRowMetadata(), additionalFields);

                MetadataUtil.addVectors(synergy.getRowMetadata(),newSynergyDataset.getColumnMetadata(),
                        new String[]{compound2Field, concentration2Field});

                MetadataUtil.addVectors(synergy.getRowMetadata(),newSynergyDataset.getColumnMetadata(),additionalFields);

                // for each of these, fill in a combination of index rows
                int nrows =  rows.length;

                // Each source row lands in exactly one cell: its first concentration picks the row
                // and its second picks the column. If two rows share both concentrations, the
                // later row overwrites the earlier one.
                for(int r = 0; r < nrows; r++) {
                    int rowIndex = rows[r];
                    // Synergy and viability are read at the same row index and column. This
                    // requires both original datasets to list their rows in the same order, since
                    // only the columns are sliced alike.
                    float s = synergy.getValue(rowIndex,j);
                    float v = viability.getValue(rowIndex,j);
                    // rowIndex indexes the full synergy dataset, so its metadata is read directly
                    // rather than through the per-pair slice.
                    Object concentration1Value = synergy.getRowMetadata().get(concentration1Field).getValue(rowIndex);
                    Object concentration2Value = synergy.getRowMetadata().get(concentration2Field).getValue(rowIndex);
                    // Both maps were built from these same rows, so every concentration found here
                    // has an index.
                    int row = concentration1ToIndex.get(concentration1Value);
                    int col = concentration2ToIndex.get(concentration2Value);


                    newSynergyDataset.setValue(row,col,s);
                    newViabilityDataset.setValue(row,col,v);

                    // copy over all the fields into the head fields
                    for(String field: additionalFields) {
                        // All rows of one key share the same additional-field values because those
                        // fields are part of the key. Overwriting a label from each row therefore
                        // leaves the same value.
                        newSynergyDataset.getRowMetadata().get(field).setValue(row,synergy.getRowMetadata().get(field).getValue(rowIndex));
                        newSynergyDataset.getColumnMetadata().get(field).setValue(col,synergy.getRowMetadata().get(field).getValue(rowIndex));
                    }
                    // Compound 1 is constant within the key, while concentration 1 varies by
                    // matrix row. Compound 2 and concentration 2 label the columns the same way.
                    newSynergyDataset.getRowMetadata().get(concentration1Field).setValue(row,synergy.getRowMetadata().get(concentration1Field).getValue(rowIndex));
                    newSynergyDataset.getRowMetadata().get(compound1Field).setValue(row,synergy.getRowMetadata().get(compound1Field).getValue(rowIndex));
                    newSynergyDataset.getColumnMetadata().get(concentration2Field).setValue(col,synergy.getRowMetadata().get(concentration2Field).getValue(rowIndex));
                    newSynergyDataset.getColumnMetadata().get(compound2Field).setValue(col,synergy.getRowMetadata().get(compound2Field).getValue(rowIndex));
                }
            }
        }

        // The list is empty when no selected row yields a key or no column is selected.
        return results;
    }

    /**
     * get the synergy project
     * @return the synergy project
     */
    public Project getSynergyProject() {
        return synergyProject;
    }

    /**
     * A helper class that handles displaying two projects side by side. Color scheme changes in the source
     * heat maps are carried over to the paired views.
     *
     */
    private class PairedHeatMaps {
        /**
         * listeners of when the color scheme changes
         */
        private ChangeListener synergyColorSchemeChangeListener,viabilityChangeListener;

        /**
         * create the paired heat maps for each dataset
         * @param synergyHeatMap the heat map whose color scheme is used for the synergy view
         * @param viabilityHeatMap the heat map whose color scheme is used for the viability view
         * @param synergy the synergy dataset to display
         * @param viability the viability dataset to display
         */
        private PairedHeatMaps(final HeatMapPanel synergyHeatMap, final HeatMapPanel viabilityHeatMap, Dataset synergy, Dataset viability) {
            // Each dataset gets its own project and tree node; the display component is taken from
            // the node below.
            final ProjectGENEEResultTreeNode synergyNode = new ProjectGENEEResultTreeNode(new DefaultProject(synergy),null);
            final ProjectGENEEResultTreeNode viabilityNode = new ProjectGENEEResultTreeNode(new DefaultProject(viability),null);

            // create a group for the two data views
            GENEEResultNodeGroup group = new GENEEResultNodeGroup();
            synergyNode.setGroup(group);
            viabilityNode.setGroup(group);

            // The synergy node is the group's parent and the viability node its child.
            group.setParentNode(synergyNode);
            group.addChild(viabilityNode);

            // The source color scheme is copied only on the first showing. Later changes arrive
            // through the listeners registered below.
            final DockableFrameWindow synergyWindow = (DockableFrameWindow) Application.createViewWindow("Synergy", new GENEEWindowNotifier() {
                boolean initted = false;

                public void notifyHidden() {
                }

                public void notifyShowing() {
                    // install the color scheme the first time the window is shown
                    if ( !initted ) {
                        ((HeatMapPanel) synergyNode.getDisplayInfo().getComponent()).setColorScheme(synergyHeatMap.getColorScheme().copy());
                        initted = true;
                    }
                }
            });

            // Width is capped at 1000 or the maximum window width, whichever is smaller; height is
            // 300.
            synergyWindow.setPreferredSize(new Dimension(Math.min(1000, UIUtil.getMaximumWindowSize().width), 300));
            synergyWindow.getContentPane().add(synergyNode.getDisplayInfo().getComponent());
            synergyWindow.setVisible(true);

            final DockableFrameWindow viabilityWindow = (DockableFrameWindow) Application.createViewWindow("Viability", new GENEEWindowNotifier() {
                boolean initted = false;

                public void notifyHidden() {
                }

                public void notifyShowing() {
                    // install the color scheme the first time the window is shown
                    if ( !initted ) {
                        ((HeatMapPanel) viabilityNode.getDisplayInfo().getComponent()).setColorScheme(viabilityHeatMap.getColorScheme().copy());
                        initted = true;
                    }
                }
            });

            viabilityWindow.getContentPane().add(viabilityNode.getDisplayInfo().getComponent());
            viabilityWindow.setVisible(true);
            // dock the synergy window beside the viability window
            synergyWindow.getDockingManager().moveFrame(synergyWindow.getKey(), viabilityWindow.getKey(), 8);

            // update the heat maps based on color scheme changes
            synergyColorSchemeChangeListener = new ChangeListener() {
                        public void stateChanged(ChangeEvent event) {
                            // A copy is installed on every change, so the paired view never holds
                            // the source heat map's own scheme object.
                            HeatMapColorScheme n = ((HeatMapColorScheme) event.getSource()).copy();
                            ((HeatMapPanel) synergyNode.getDisplayInfo().getComponent()).setColorScheme(n);
                        }
                    };
            synergyHeatMap.getColorScheme().addChangeListener(synergyColorSchemeChangeListener);

            viabilityChangeListener = new ChangeListener() {
                        public void stateChanged(ChangeEvent event) {
                            HeatMapColorScheme n = ((HeatMapColorScheme) event.getSource()).copy();
                            ((HeatMapPanel) viabilityNode.getDisplayInfo().getComponent()).setColorScheme(n);
                        }
                    };
            viabilityHeatMap.getColorScheme().addChangeListener(viabilityChangeListener);
        }
    }
}
