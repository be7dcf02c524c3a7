/*
 * Collects synergy settings from a dialog, converts each input value to inhibition on a 0-1 scale,
 * and passes them to SynergyCalculator to build synergy, viability and mean summary score
 * datasets. Each dataset is wrapped in a project and a result tree node. The synergy and viability
 * nodes are joined in one group, and all three nodes are returned under a folder named by the
 * map's "Operation" value. If the export checkbox is ticked, it also writes one PNG grid of
 * per-cell viability and synergy heat map pairs to the chosen directory. SynergyCustomizer applies
 * colour schemes and, once a panel gets a parent, adds a details item to its Visualization menu.
 */
package org.tornenex.genee.gui.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.ComponentCustomizer;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.application.ViewableGENEETreeNode;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.gui.DrawableWrapper;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.CheckBoxParameter;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.FileInputParameter;
import org.tornenex.genee.gui.parameters.HiddenInputLabel;
import org.tornenex.genee.gui.parameters.MetadataCheckBoxListParameter;
import org.tornenex.genee.gui.parameters.MetadataComboBoxInputParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.GENEEResultNodeGroup;
import org.tornenex.genee.heatmap.HeatMapColorSchemeOptionsPanel;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.heatmap.menu.GENEEMenuBar;
import org.tornenex.genee.heatmap.menu.HorizontalDrawableArray;
import org.tornenex.genee.heatmap.menu.VerticalDrawableArray;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.UnivariateFloatFunction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * Registers its input parameters in the constructor, fills the metadata-driven ones from the
 * current project before the dialog opens, and does all computation and export in execute.
 */
public class SynergyAction extends AbstractInputAction {

    /**
     * The full label text is also the value execute compares against BLISS, so changing this text
     * or BLISS changes which model is selected.
     */
    private static final String STANDARD = "Standard, formula is combo - (a + b)";
    private static final String BLISS = "Bliss independence model, formula is combo - (a + b - a * b)";
    private static final String COMPOUND1_FIELD = "Compound one field";
    private static final String COMPOUND2_FIELD = "Compound two field";
    private static final String CONC1_FIELD = "Concentration one field";
    private static final String CONC2_FIELD = "Concentration two field";
    private static final String COMPUTE_SYNERGY = "Additional fields that identify a treament";
    private static final String COMPUTE_SYNERGY_DESC = "In addition to the compound and concentration fields, additional fields that uniquely identify a treatment combination.";
    /**
     * Execute matches these labels by array position, so reordering the array changes which
     * conversion is applied to each choice.
     */
    private static final String[] INPUT_VALUE_OPTIONS = {"Inhibition (0-100)", "% Inhibition (0-1)", "Viability (0-100)", "% Viability (0-1)"};
    private static final String SYNERGY_CALC = "Synergy calculation";
    private static final String INPUT_VALUES = "Input values are";
    private static final String EXPORT_HEAT_MAPS_FIELD = "Save synergy heat maps";
    private static final String EXPORT_DIR_FIELD = "Directory to save synergy heat maps";

    public SynergyAction() {
        super("Synergy");
        addParameter(INPUT_VALUES, new ComboBoxParameter(INPUT_VALUE_OPTIONS, 2), true);
        addParameter(COMPOUND1_FIELD, new MetadataComboBoxInputParameter(true), true);
        addParameter(COMPOUND2_FIELD, new MetadataComboBoxInputParameter(true), true);
        addParameter(CONC1_FIELD, new MetadataComboBoxInputParameter(true, Number.class), true);
        addParameter(CONC2_FIELD, new MetadataComboBoxInputParameter(true, Number.class), true);
        addParameter(COMPUTE_SYNERGY, new MetadataCheckBoxListParameter(true, null), COMPUTE_SYNERGY_DESC, true);
        // BLISS is listed before STANDARD; execute only tests for equality with BLISS, so any
        // other selection uses the standard formula.
        addParameter(SYNERGY_CALC, new ComboBoxParameter(new String[]{
                        BLISS, STANDARD}, 1),
                true);

        addParameter(new HiddenInputLabel(EXPORT_HEAT_MAPS_FIELD), new CheckBoxParameter(EXPORT_HEAT_MAPS_FIELD), true);
        addParameter(EXPORT_DIR_FIELD, new FileInputParameter(FileInputParameter.OPEN_DIRECTORY), false);

        // The directory field starts disabled and follows the checkbox from then on, so it can
        // only be edited while export is requested.
        getInputPanelBuilder().setEnabled(EXPORT_DIR_FIELD, false);
        // Assumes the checkbox parameter's component is a JCheckBox; the listener reads its
        // current selection on every toggle.
        final JCheckBox cb = (JCheckBox) getInputPanelBuilder().getInputParameter(EXPORT_HEAT_MAPS_FIELD).getJComponent();
        cb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getInputPanelBuilder().setEnabled(EXPORT_DIR_FIELD, cb.isSelected());
            }
        });
    }

    @Override
    public boolean beforeWindowShown() {
        Project p = Application.getProject();
        if (p != null) {
            getInputPanelBuilder().getInputParameter(COMPOUND1_FIELD).init(p);
            getInputPanelBuilder().getInputParameter(COMPOUND2_FIELD).init(p);
            getInputPanelBuilder().getInputParameter(CONC1_FIELD).init(p);
            getInputPanelBuilder().getInputParameter(CONC2_FIELD).init(p);
            getInputPanelBuilder().getInputParameter(COMPUTE_SYNERGY).init(p);
        }
        return true;
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier status) throws Exception {
        History history = getHistory(map);

        Dataset filteredSortedDataset = (Dataset) map.get("dataset");
        String concentration1Field = (String) map.get(CONC1_FIELD);
        String concentration2Field = (String) map.get(CONC2_FIELD);

        String compound1Field = (String) map.get(COMPOUND1_FIELD);
        String compound2Field = (String) map.get(COMPOUND2_FIELD);

        // Using the same field for both compounds would make every combination pair a compound
        // with itself, so it is rejected.
        if (compound1Field.equals(compound2Field)) {
            throw new RuntimeException("Please choose different fields that identify compound 1 and compound 2.");
        }

        if (concentration1Field.equals(concentration2Field)) {
            throw new RuntimeException("Please choose different fields that identify concentration 1 and concentration 2.");
        }

        // Compares the selected label text itself; see SYNERGY_CALC's options.
        boolean bliss = map.get(SYNERGY_CALC).equals(BLISS);

        File[] exportSynergyHeatMapDir = (File[]) map.get(EXPORT_DIR_FIELD);
        boolean exportSynergyHeatMaps = (boolean) map.get(EXPORT_HEAT_MAPS_FIELD);
        // Exporting requires at least one directory; an empty optional field is absent from the map.
        if (exportSynergyHeatMaps && (exportSynergyHeatMapDir == null || exportSynergyHeatMapDir.length == 0)) {
            throw new RuntimeException("Please provide a directory to save the heat maps.");
        }

        // Fields already picked as compound or concentration are removed so they are not counted
        // twice. Building the array from a HashSet leaves the order of the extra fields
        // unspecified, and that order later drives the row sort keys and the export file's
        // treatment names.
        Set<String> additionalFieldsSet = new HashSet(Arrays.asList((Object[]) map.get(COMPUTE_SYNERGY)));
        additionalFieldsSet.remove(concentration1Field);
        additionalFieldsSet.remove(concentration2Field);
        additionalFieldsSet.remove(compound1Field);
        additionalFieldsSet.remove(compound2Field);

        String[] additionalFields = additionalFieldsSet.toArray(new String[0]);
        UnivariateFloatFunction transformation;

        String inputValue = (String) map.get(INPUT_VALUES);

        // Convert the input values to inhibition on a 0-1 scale
        if (inputValue.equals(INPUT_VALUE_OPTIONS[2])) {
            // Viability 0-100 becomes inhibition 0-1, e.g. 80 gives (100 - 80) / 100 = 0.2.
            transformation = new UnivariateFloatFunction() {
                @Override
                public float evaluate(float x) {
                    return (100.0f - x) / 100.0f;
                }
            };
        } else if (inputValue.equals(INPUT_VALUE_OPTIONS[3])) {
            // Viability 0-1 becomes inhibition, e.g. 0.8 gives 1 - 0.8 = 0.2.
            transformation = new UnivariateFloatFunction() {
                @Override
                public float evaluate(float x) {
                    return 1.0f - x;
                }
            };
        } else if (inputValue.equals(INPUT_VALUE_OPTIONS[0])) {
            // Inhibition 0-100 is only rescaled, e.g. 45 gives 0.45.
            transformation = new UnivariateFloatFunction() {
                @Override
                public float evaluate(float x) {
                    return x / 100.0f;
                }
            };
        } else {
            // Reached for "% Inhibition (0-1)" and for any other text; values pass through
            // unchanged.
            transformation = new UnivariateFloatFunction() {
                @Override
                public float evaluate(float x) {
                    return x;
                }
            };
        }

        SynergyCalculator calc = new SynergyCalculator(filteredSortedDataset,
                concentration1Field,
                concentration2Field,
                compound1Field,
                compound2Field,
                bliss,
                additionalFields,
                transformation);

        // The synergy, viability and summary results are only read from the calculator after this
        // call.
        calc.execute();

        // Only the synergy project receives the input project as its second argument; the
        // viability project is built from its dataset alone.
        Project newSynergyProject = new DefaultProject(calc.getSynergy(), (Project) map.get("project"));
        Project viabilityProject = new DefaultProject(calc.getViability());

        ViewableGENEETreeNode activeNode = (ViewableGENEETreeNode) map.get("active.node");

        final SynergyCompoundHeatMaps syn = new SynergyCompoundHeatMaps(concentration1Field,
                concentration2Field,
                compound1Field,
                compound2Field,
                additionalFields,
                newSynergyProject,
                viabilityProject);

        // Both customizers share one SynergyCompoundHeatMaps; the flag picks the synergy or the
        // viability colour scheme in customize.
        final SynergyCustomizer synergyCustomizer1 = new SynergyCustomizer(syn, true);
        final SynergyCustomizer synergyCustomizer2 = new SynergyCustomizer(syn, false);

        ProjectGENEEResultTreeNode synergyNode = new ProjectGENEEResultTreeNode(newSynergyProject,
                history,
                synergyCustomizer1);
        ProjectGENEEResultTreeNode viabilityNode = new ProjectGENEEResultTreeNode(viabilityProject,
                history,
                synergyCustomizer2);

        HeatMapPanel synergyHeatMapPanel = (HeatMapPanel) synergyNode.getDisplayInfo().getComponent();
        // The viability panel handed to the customizers is the one shown by the active node, not
        // the new viabilityNode's panel.
        HeatMapPanel viabilityHeatMapPanel = (HeatMapPanel) activeNode.getDisplayInfo().getComponent();

        // Both panels must be set before a customizer's menu item is used, because the menu action
        // passes these fields to createHeatMap.
        synergyCustomizer1.init(synergyHeatMapPanel, viabilityHeatMapPanel);
        synergyCustomizer2.init(synergyHeatMapPanel, viabilityHeatMapPanel);

        // The synergy node is the group's parent and the viability node its child, so the two
        // results are tied together in the tree.
        GENEEResultNodeGroup group = new GENEEResultNodeGroup();
        synergyNode.setGroup(group);
        group.setParentNode(synergyNode);
        viabilityNode.setGroup(group);
        group.addChild(viabilityNode);

        // Sort the rows by the additional fields in ascending order, then by the first
        // and the second concentration in descending order.

        List<ProjectSortKey> sortOrder = new ArrayList<ProjectSortKey>();
        // One ascending key per extra field, in the unspecified order that came from the HashSet.
        for (String field : additionalFields) {
            sortOrder.add(new SortKeys.VectorSortKey(field, SortOrder.ASCENDING, true));
        }
        sortOrder.add(new SortKeys.VectorSortKey(concentration1Field, SortOrder.DESCENDING, true));
        sortOrder.add(new SortKeys.VectorSortKey(concentration2Field, SortOrder.DESCENDING, true));

        newSynergyProject.setRowSortOrder(sortOrder); 

        // Each summary score is the Mean of the synergy values that the calculator gathers for one
        // cell.
        Dataset summarySynergyScores = calc.createSummarySynergyScoreMatrix(new Mean());
        // The summary node always gets the synergy colour scheme, and inherits returns false.
        ProjectGENEEResultTreeNode scoreNode = new ProjectGENEEResultTreeNode(new DefaultProject(summarySynergyScores),
                history, new ComponentCustomizer() {

            @Override
            public boolean inherits() {
                return false;
            }

            @Override
            public void customize(Component c) {
                HeatMapPanel p = (HeatMapPanel) c;
                HeatMapColorSchemeOptionsPanel.loadPredefinedColorScheme(p.getColorScheme(), "synergy");
            }

        });

        // The same folder is returned whether or not an export happens.
        GENEEFolderNode folder = new GENEEFolderNode((String) map.get("Operation"), history,
                synergyNode,
                viabilityNode,
                scoreNode);

        // Export depends on the checkbox being selected and a directory being present. The check
        // above requires a directory when the checkbox is selected.
        if (exportSynergyHeatMaps && exportSynergyHeatMapDir != null && exportSynergyHeatMapDir.length > 0) {
            // Only the first chosen directory is used; mkdirs creates it and any missing parents,
            // and its return value is not checked.
            File outputDir = exportSynergyHeatMapDir[0];
            outputDir.mkdirs();

            // Called with null for both index arguments, whereas the menu action passes the panel
            // project's model row and column indices.
            List<Dataset[]> allSynergyDatasets = syn.createSynergyAndViabilityDatasets(null, null);
            // Tries these column metadata names in order and keeps the first one found, falling
            // back to the first column metadata vector when none match.
            String[] cellNames = new String[]{"Cell", "cell", "cell line", "Name", "id", "Id"};
            Vector cellVector = null;
            for (String name : cellNames) {
                cellVector = syn.getSynergyProject().getOriginalDataset().getColumnMetadata().get(name);
                if (cellVector != null) {
                    break;
                }
            }
            if (cellVector == null) {
                cellVector = syn.getSynergyProject().getOriginalDataset().getColumnMetadata().get(0);
            }

            // Keys are "compound1_compound2" followed by the additional field values, one key per
            // treatment. Each list gathers that treatment's datasets across all columns.
            Map<String, List<Dataset[]>> pairNameToSynergyAndViability = new HashMap<String, List<Dataset[]>>();
            for (Dataset[] pair : allSynergyDatasets) {
                // Compound one's name comes from the synergy dataset's first row metadata value
                // and compound two's from the viability dataset's first column metadata value.
                // With values "A", "B" and one extra field value "24h", the key becomes "A_B_24h".
                String compound1Name = (String) pair[0].getRowMetadata().get(compound1Field).getValue(0);
                String compound2Name = (String) pair[1].getColumnMetadata().get(compound2Field).getValue(0);
                String name = compound1Name + "_" + compound2Name;
                for (String field : additionalFields) {
                    name += "_" + pair[0].getRowMetadata().get(field).getValue(0);
                }
                // Creates the list the first time a key is seen; later datasets for the same
                // treatment but other columns are appended to it.
                List<Dataset[]> list = pairNameToSynergyAndViability.get(name);
                if (list == null) {
                    list = new ArrayList<Dataset[]>();
                    pairNameToSynergyAndViability.put(name, list);
                }
                list.add(pair);
            }

            final Vector _cellVector = cellVector;
            List<Drawable> currentList = new ArrayList<Drawable>();
            List<Drawable> verticalList = new ArrayList<Drawable>();
            // Each row of the image holds at most three viability and synergy pairs.
            final int ncols = 3;

            // Lays out one block of rows per cell. Iterating a HashMap keySet means the order of
            // treatments within a block is not fixed from run to run.
            for (int j = 0; j < cellVector.size(); j++) {
                currentList = new ArrayList<Drawable>();
                final String cell = (String) _cellVector.getValue(j);

                for (String pairName : pairNameToSynergyAndViability.keySet()) {
                    List<Dataset[]> cells = pairNameToSynergyAndViability.get(pairName);
                    Dataset[] pair = null;
                    // Picks the pair whose "columnIndex" property equals the current column j,
                    // linking each treatment's datasets to this cell.
                    for (Dataset[] d : cells) {
                        int index = (Integer) d[0].getProperty("columnIndex");
                        if (index == j) {
                            pair = d;
                            break;
                        }
                    }
                    Dataset synergyDataset = pair[0];
                    Dataset viabilityDataset = pair[1];

                    // Means are taken over every value in each small dataset and shown in the
                    // panel labels.
                    final float meanSynergy = new Mean().evaluate(DatasetUtil.floatListView(synergyDataset));
                    final float meanViability = new Mean().evaluate(DatasetUtil.floatListView(viabilityDataset));

                    // Each pair gets fresh panels with the synergy or viability scheme, and their
                    // legends are hidden.
                    HeatMapPanel synergyPanel = new HeatMapPanel(new DefaultProject(synergyDataset));
                    HeatMapColorSchemeOptionsPanel.loadPredefinedColorScheme(synergyPanel.getColorScheme(), "synergy");
                    synergyPanel.getColorSchemeLegend().setVisible(false);
                    HeatMapPanel viabilityPanel = new HeatMapPanel(new DefaultProject(viabilityDataset));
                    HeatMapColorSchemeOptionsPanel.loadPredefinedColorScheme(viabilityPanel.getColorScheme(), "viability");
                    viabilityPanel.getColorSchemeLegend().setVisible(false);

                    // Each entry puts the labelled viability panel to the left of the labelled
                    // synergy panel.
                    currentList.add(new HorizontalDrawableArray(
                            new VerticalDrawableArray(
                                    new DrawableWrapper(
                                            new JLabel(cell + ", mean viability " + Formatter.format(meanViability))),
                                    viabilityPanel),
                            new VerticalDrawableArray(new DrawableWrapper(
                                    new JLabel(cell + ", mean synergy " + Formatter.format(meanSynergy))), synergyPanel)
                    ));
                    // A full row of three is flushed into the vertical list and a new row is
                    // started.
                    if (currentList.size() == ncols) {
                        verticalList.add(new HorizontalDrawableArray(currentList));
                        currentList = new ArrayList<Drawable>();
                    }
                }
                // A partial last row is flushed per cell, so each cell starts on a new row; seven
                // treatments give rows of 3, 3 and 1.
                if (currentList.size() > 0) {
                    verticalList.add(new HorizontalDrawableArray(currentList));
                }
            }
            // All rows are stacked vertically and saved once as a single image in the output
            // directory.
            ImageUtil.saveImage(new VerticalDrawableArray(verticalList), "png", new File(outputDir, "synergy_and_viability_pairs"), true);
            return folder;
        } else {
            return folder;
        }
    }

    /**
     * Sets up one result heat map panel: applies the synergy or viability colour scheme and adds a
     * details item to that panel's Visualization menu.
     */
    private static class SynergyCustomizer implements ComponentCustomizer {

        /**
         * Both panels are set by init after construction and are then passed to createHeatMap
         * whenever the menu item is chosen.
         */
        public HeatMapPanel viabilityHeatMapPanel;
        public HeatMapPanel synergyHeatMapPanel;
        private SynergyCompoundHeatMaps syn;
        private boolean isSynergy;

        public SynergyCustomizer(SynergyCompoundHeatMaps syn, boolean isSynergy) {
            this.syn = syn;
            this.isSynergy = isSynergy;
        }

        public void init(HeatMapPanel synergyHeatMapPanel, HeatMapPanel viabilityHeatMapPanel) {
            this.synergyHeatMapPanel = synergyHeatMapPanel;
            this.viabilityHeatMapPanel = viabilityHeatMapPanel;
        }

        @Override
        public boolean inherits() {
            // Returns false, as does the summary node's customizer.
            return false;
        }

        /**
         * The menu bar is read from a client property of the panel, so this runs only after the
         * panel has been given a parent.
         */
        private void addToMenuBar(final HeatMapPanel heatMapPanel) {

            GENEEMenuBar menuBar = (GENEEMenuBar) heatMapPanel.getClientProperty("GENE-E.menuBar");

            JMenuItem synergyHeatMap = new JMenuItem("Synergy Heat Map Details");
            synergyHeatMap.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The project is read when the item is clicked, not when the menu is built, so
                    // the indices are taken from the project's state at that moment.
                    Project project = heatMapPanel.getProject();

                    List<Dataset[]> datasets = syn.createSynergyAndViabilityDatasets(project.getModelRowIndices(true, false),
                            project.getModelColumnIndices(true, false));

                    // Calls createHeatMap once for each synergy and viability pair returned for
                    // the selected indices.
                    for (Dataset[] pair : datasets) {
                        Dataset s = pair[0];
                        Dataset v = pair[1];

                        syn.createHeatMap(synergyHeatMapPanel, viabilityHeatMapPanel, s, v);
                    }
                }
            });

            JMenu visMenu = null;
            // Finds the target menu by its exact title text "Visualization".
            for (int i = 0; i < menuBar.getMenuCount(); i++) {
                if (menuBar.getMenu(i).getText().equals("Visualization")) {
                    visMenu = menuBar.getMenu(i);
                    break;
                }
            }

            visMenu.add(synergyHeatMap);

        }

        @Override
        public void customize(Component c) {
            final HeatMapPanel heatMapPanel = (HeatMapPanel) c;
            // The flag from construction picks the colour scheme: synergy for the synergy node and
            // viability for the viability node.
            if (isSynergy) {
                HeatMapColorSchemeOptionsPanel.loadPredefinedColorScheme(heatMapPanel.getColorScheme(), "synergy");
            } else {
                HeatMapColorSchemeOptionsPanel.loadPredefinedColorScheme(heatMapPanel.getColorScheme(), "viability");
            }

            // Menu setup waits until the panel is added to a parent. The listener removes itself
            // first, so the item is added only once even if the panel is later moved or added
            // again.
            heatMapPanel.addAncestorListener(new AncestorListener() {
                @Override
                public void ancestorAdded(AncestorEvent event) {
                    heatMapPanel.removeAncestorListener(this);
                    addToMenuBar(heatMapPanel);
                }

                @Override
                public void ancestorRemoved(AncestorEvent event) {

                }

                @Override
                public void ancestorMoved(AncestorEvent event) {

                }
            });
        }
    }
}
