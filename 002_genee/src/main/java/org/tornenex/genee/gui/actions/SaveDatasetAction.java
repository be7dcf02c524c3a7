/*
 * Saves the project set through setProject, or else the application's current project, in a format
 * picked from a dialog. Before the dialog opens, the format list is rebuilt. CDT appears only when
 * the project has a row or column dendrogram, and RNK and GRP only when row metadata has numeric
 * columns. A listener shows or hides the extra parameters for the selected format. execute then
 * branches on the format key: GMT writes top and bottom identifiers per column, GRP splits
 * identifiers by sign, RNK writes identifier and value pairs, and every other format goes to
 * ProjectIO. In each branch the writing happens inside a BlockingThread's doInBackground.
 */
package org.tornenex.genee.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.gui.AbstractGenericInputAction;
import org.tornenex.genee.gui.BlockingThread;
import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.IntegerInputParameter;
import org.tornenex.genee.gui.parameters.MetadataComboBoxInputParameter;
import org.tornenex.genee.gui.parameters.TextFieldInputParameter;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.geneset.DefaultGeneSet;
import org.tornenex.genee.matrix.geneset.DefaultGeneSetMatrix;
import org.tornenex.genee.stats.Sorting;

public class SaveDatasetAction extends AbstractGenericInputAction<Void> {

    private static final String BASE_OUTPUT_FILE_NAME_PARAM = "Base output file name";
    /**
     * formatName is the key that execute branches on, that ProjectIO receives, and that equality
     * uses. The extensions are passed to the save dialog, and the first argument is the label
     * shown in the list.
     */
    private static final FileFormat[] DEFAULT_FILE_FORMATS = new FileFormat[]{
            new FileFormat("GCT Version 1.3", "gct", ".gct"),
            new FileFormat("GCT Version 1.2", "gct#1.2", ".gct"),
            new FileFormat("GCTX", "gctx", ".gctx"),
            new FileFormat("Tab Delimited", "txt", ".txt", ".tab", ".xls", ".xlsx"),
            new FileFormat("Tableau Tab Delimited", "Tableau", ".tab", ".txt"),
            new FileFormat("GMT", "gmt", ".gmt")
    };

    private static final String FILE_FORMAT_PARAM = "File Format";
    private static final String RANKED_BY_PARAM = "Ranked By";
    private static final String ID_FOR_RANKED_BY_PARAM = "Identifier";
    private static final String N_GENES_PARAM = "Number of up/down genes";

    private TextFieldInputParameter baseOutputFileNameTextField;
    private ActionListener fileFormatsActionListener;
    private ComboBoxParameter fileFormatsComboBox;
    /**
     * When set, this overrides the application's current project in getProject and is put into the
     * input map by customizeMap.
     */
    private Project project;
    private ComboBoxParameter rankedListByComboBox;
    private MetadataComboBoxInputParameter rankIdComboBox;

    public SaveDatasetAction() {
        super("Save Dataset");
        putValue(Action.SHORT_DESCRIPTION, "Save Dataset");
        putValue(Action.SMALL_ICON, IconManager.loadIcon("16x16/43215.sc_savebasicas.png"));

        setResetButtonVisible(false);
        setRunInBackground(false);

        fileFormatsComboBox = new ComboBoxParameter(DEFAULT_FILE_FORMATS, DEFAULT_FILE_FORMATS[0]);
        // Visibility per format: gmt shows the gene count, identifier and base name; rnk shows
        // ranked-by and identifier; grp shows ranked-by and base name. Every other format, or no
        // selection, hides all four.
        fileFormatsActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                FileFormat fileFormat = (FileFormat) fileFormatsComboBox.getSelectedItem();

                getInputPanelBuilder().setVisible(N_GENES_PARAM, fileFormat == null ? false : fileFormat.formatName.equals("gmt"));
                getInputPanelBuilder().setVisible(RANKED_BY_PARAM, fileFormat == null ? false : fileFormat.formatName.equals("rnk") || fileFormat.formatName.equals("grp"));
                getInputPanelBuilder().setVisible(ID_FOR_RANKED_BY_PARAM, fileFormat == null ? false : fileFormat.formatName.equals("rnk") || fileFormat.formatName.equals("gmt"));
                getInputPanelBuilder().setVisible(BASE_OUTPUT_FILE_NAME_PARAM, fileFormat == null ? false : fileFormat.formatName.equals("grp") || fileFormat.formatName.equals("gmt"));


                // Re-pack the dialog, some components may have appeared, disappeared
                pack();
            }
        };


        // Items are filled in beforeWindowShown from the numeric row metadata names.
        rankedListByComboBox = new ComboBoxParameter(String.class);
        rankIdComboBox = new MetadataComboBoxInputParameter(true);

        addParameter(FILE_FORMAT_PARAM, fileFormatsComboBox, false);
        addParameter(RANKED_BY_PARAM, rankedListByComboBox, false);
        addParameter(ID_FOR_RANKED_BY_PARAM, rankIdComboBox, false);
        this.baseOutputFileNameTextField = new TextFieldInputParameter();
        addParameter(BASE_OUTPUT_FILE_NAME_PARAM, baseOutputFileNameTextField, false);
        addParameter(N_GENES_PARAM, new IntegerInputParameter(50), false);

        // Shortcut is Shift plus the platform menu key plus S.
        this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, (UIUtil.getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK)));
    }

    public boolean beforeWindowShown() {
        // The listener is detached while the list is emptied and refilled, so the rebuild does not
        // toggle visibility and re-pack the dialog on each change. It is attached again and called
        // once at the end.
        this.fileFormatsComboBox.removeActionListener(fileFormatsActionListener);

        // This local shadows the field; getProject falls back to the application's project when
        // none was set.
        Project project = getProject();
        boolean cdt = false;
        boolean rnk = false;
        if (project != null) {
            // Display CDT conditionally (must have dendrograms)
            cdt = project.getRowDendrogram() != null || project.getColumnDendrogram() != null;

            // Display RNK conditionally (must contain numeric annotations)

            MetadataModel numberMetadata = MetadataUtil.getColumns(project.getOriginalDataset().getRowMetadata(), Number.class);
            // One numeric row annotation is enough to offer both RNK and GRP, because both rank by
            // such a column.
            rnk = numberMetadata.getMetadataCount() > 0;


            // The previous ranked-by choice is reapplied after repopulating. If there was none,
            // the first numeric column is selected.
            Object rankedBy = this.rankedListByComboBox.getSelectedItem();
            this.rankedListByComboBox.removeAllItems();
            int size = numberMetadata.getMetadataCount();
            for (int i = 0; i < size; i++) {
                rankedListByComboBox.addItem(numberMetadata.get(i).getName());

            }
            if (rankedBy != null) rankedListByComboBox.setSelectedItem(rankedBy);
            else if (rankedListByComboBox.getItemCount() > 0) rankedListByComboBox.setSelectedIndex(0);

            this.rankIdComboBox.init(project);
        }

        // A fresh CDT, RNK or GRP instance built below still matches the earlier selection,
        // because FileFormat equality compares only formatName.
        Object selectedFileFormat = this.fileFormatsComboBox.getSelectedItem();
        this.fileFormatsComboBox.removeAllItems();

        List<FileFormat> options = new ArrayList<FileFormat>();
        options.addAll(Arrays.asList(DEFAULT_FILE_FORMATS));

        if (cdt) {
            FileFormat cdtFileFormat = new FileFormat("Clustered Data Table", "cdt", ".cdt");
            options.add(cdtFileFormat);
        }

        if (rnk) {
            FileFormat rnkFileFormat = new FileFormat("Ranked List", "rnk", ".rnk");
            options.add(rnkFileFormat);
            FileFormat grpFileFormat = new FileFormat("GRP", "grp", ".grp");
            options.add(grpFileFormat);
        }

        // Options are sorted by display label, so the conditional formats fall into alphabetical
        // place rather than sitting at the end.
        Collections.sort(options, new Comparator<FileFormat>() {
            public int compare(FileFormat o1, FileFormat o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
        for (FileFormat option : options) this.fileFormatsComboBox.addItem(option);

        this.fileFormatsComboBox.addActionListener(fileFormatsActionListener);

        this.fileFormatsComboBox.setSelectedItem(selectedFileFormat);
        // Called with a null event to bring parameter visibility in line with the restored
        // selection, since the listener was detached during the rebuild.
        this.fileFormatsActionListener.actionPerformed(null);


        return true;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * The p argument is ignored. The project goes into the map only when setProject supplied one,
     * and execute reads it back under "project".
     */
    protected void customizeMap(Project p, Map<String, Object> map) {
        if (project != null) {
            map.put("project", project);
        }
    }

    protected Void execute(Map<String, Object> map, final ProgressNotifier status) throws Exception {
        final FileFormat fileFormat = (FileFormat) map.get(FILE_FORMAT_PARAM);
        final Project project = (Project) map.get("project");

        // Both inputs are validated before the directory dialog opens. A gene count below 1 or an
        // empty base name throws, and cancelling the dialog returns without writing.
        if (fileFormat.formatName.equals("gmt")) {
            final String metadataId = (String) map.get(ID_FOR_RANKED_BY_PARAM);
            Integer nGenes = (Integer) map.get(N_GENES_PARAM);
            if (nGenes.intValue() < 1) {
                throw new RuntimeException("Number of genes must be greater than zero");
            }
            final String baseFileName = (String) map.get(BASE_OUTPUT_FILE_NAME_PARAM);
            if ("".equals(baseFileName)) {
                throw new RuntimeException("Please enter a value for " + BASE_OUTPUT_FILE_NAME_PARAM + ".");
            }
            File directory = FileChooserUtil.showSelectDirectoryDialog(getInputPanelBuilder().getFormBuilder().getPanel(), "Select Output Directory");
            if (directory == null) {
                return null;
            }

            final File ffinal = directory;
            final Integer finalN = nGenes;


            new BlockingThread("Saving GMT files to " + ffinal.getName(), true) {
                @Override
                public void doInBackground() throws Exception {

                    final Dataset dataset = project.getSortedFilteredDataset();
                    dataset.getRowMetadata();
                    Vector ids = dataset.getRowMetadata().get(metadataId);
                    List<GeneSet> upList = new ArrayList<GeneSet>();
                    List<GeneSet> dnList = new ArrayList<GeneSet>();

                    // For each column, non-NaN values are paired with their row and sorted. The
                    // first entries of index form the DN set and the last entries the UP set, each
                    // capped at N. With 5 usable values and N of 2, DN takes index[0] and
                    // index[1], and UP takes index[4] and index[3]. With N of 50, both take all 5
                    // in opposite order.
                    for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; j++) {
                        List<Sorting.FloatIntPair> list = new ArrayList<Sorting.FloatIntPair>();
                        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; i++) {
                            float v = dataset.getValue(i, j);
                            if (!Float.isNaN(v)) list.add(new Sorting.FloatIntPair(v, i));
                        }

                        int[] index = Sorting.index(list.toArray(new Sorting.FloatIntPair[0]), true);
                        // LinkedHashSet keeps rank order in the written line and collapses
                        // repeated identifiers, so a set can end up with fewer than N members.
                        Set<String> dn = new LinkedHashSet<String>();
                        for (int i = 0, length = Math.min(finalN, index.length); i < length; i++) {
                            dn.add(ids.getValue(index[i]).toString());
                        }

                        Set<String> up = new LinkedHashSet<String>();
                        for (int i = 0, k = index.length - 1, length = Math.min(finalN, index.length); i < length; i++, k--) {
                            up.add(ids.getValue(index[k]).toString());
                        }
                        // The set name joins the column's metadata values with underscores, then
                        // _UP or _DN is appended.
                        String name = ToStringUtil.toString(dataset.getColumnMetadata(), j, "_");
                        upList.add(new DefaultGeneSet(name + "_UP", up));
                        dnList.add(new DefaultGeneSet(name + "_DN", dn));
                    }


                    // Writes two files into the chosen directory, base_DN.gmt and base_UP.gmt,
                    // each with one set per dataset column.
                    GeneSetIO.saveGmt(new DefaultGeneSetMatrix("", dnList), new File(ffinal, baseFileName + "_DN.gmt").getCanonicalPath());
                    GeneSetIO.saveGmt(new DefaultGeneSetMatrix("", upList), new File(ffinal, baseFileName + "_UP.gmt").getCanonicalPath());
                }
            };
            return null;
        }

        // Rows with a positive ranked-by value go to base-up.grp and negative ones to base-dn.grp.
        // Zero and null values are skipped. With values 1.5, -0.2, 0 and null, only the first two
        // rows are written, one to each file.
        if (fileFormat.formatName.equals("grp")) {

            final String rankedBy = (String) map.get(RANKED_BY_PARAM);
            final String baseFileName = (String) map.get(BASE_OUTPUT_FILE_NAME_PARAM);
            if ("".equals(baseFileName)) {
                throw new RuntimeException("Please enter a value for " + BASE_OUTPUT_FILE_NAME_PARAM + ".");
            }

            File directory = FileChooserUtil.showSelectDirectoryDialog(fileFormatsComboBox, "Select Output Directory");
            if (directory == null) {
                return null;
            }

            final File fDirectory = directory;
            new BlockingThread("Saving GRP files to " + fDirectory.getName(), true) {
                @Override
                public void doInBackground() throws Exception {

                    PrintWriter up = new PrintWriter(new BufferedWriter(new FileWriter(new File(fDirectory, baseFileName + "-up.grp"))));
                    // down stays null until it is opened, so the finally block closes it only if
                    // creation succeeded. up is opened before the try.
                    PrintWriter down = null;
                    try {
                    down = new PrintWriter(new BufferedWriter(new FileWriter(new File(fDirectory, baseFileName + "-dn.grp"))));

                    final Dataset dataset = project.getSortedFilteredDataset();
                    MetadataModel metadata = dataset.getRowMetadata();
                    // Identifiers come from the first row metadata column, not from the identifier
                    // parameter, which is hidden for GRP.
                    Vector ids = dataset.getRowMetadata().get(0);
                    Vector valueVector = metadata.get(rankedBy);

                    for (int i = 0, nrows = dataset.getRowCount(); i < nrows; i++) {
                        Number value = (Number) valueVector.getValue(i);
                        if (value == null) continue;
                        float floatValue = value.floatValue();
                        if (floatValue > 0) up.println(Formatter.toString(ids.getValue(i)));
                        else if (floatValue < 0) down.println(Formatter.toString(ids.getValue(i)));
                    }

                    } finally {
                        up.close();
                        if (down != null) down.close();
                    }
                }
            };

            return null;
        }

        // All remaining formats, RNK included, ask for a single output file filtered by the
        // format's extensions. Cancelling returns without writing.
        final File file = FileChooserUtil.showSaveDialog(UIUtil.getCurrentFrame(), fileFormat.extensions, null);
        if (file == null) {
            return null;
        }

        if (fileFormat.formatName.equals("rnk")) {

            final String rankedBy = (String) map.get(RANKED_BY_PARAM);
            final String metadataId = (String) map.get(ID_FOR_RANKED_BY_PARAM);
            new BlockingThread("Saving " + file.getName(), true) {
                @Override
                public void doInBackground() throws Exception {
                    PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                    try {

                    final Dataset dataset = project.getSortedFilteredDataset();
                    MetadataModel metadata = dataset.getRowMetadata();
                    // The ranked-by column is looked up once by name, and its index is reused for
                    // every row.
                    int columnIndex = metadata.getColumnIndex(rankedBy);

                    Vector ids = dataset.getRowMetadata().get(metadataId);
                    // Each row writes one line of the identifier, a tab and the formatted
                    // ranked-by value, in the order of the sorted, filtered dataset.
                    for (int i = 0, nrows = dataset.getRowCount(); i < nrows; i++) {
                        pw.print(Formatter.toString(ids.getValue(i)));
                        pw.print("\t");
                        pw.println(Formatter.format((Number) metadata.get(columnIndex).getValue(i)));
                    }

                    } finally {
                        pw.close();
                    }
                }
            };

        } else {
            new BlockingThread("Saving " + file.getName(), true) {
                @Override
                public void doInBackground() throws Exception {
                    // Every format except gmt, grp and rnk is handled here by its formatName key.
                    ProjectIO.writeProject(project, fileFormat.formatName, IOUtil.getPath(file), false);
                }
            };
        }

        return null;
    }

    protected Project getProject() {
        return project != null ? project : Application.getProject();
    }

    /**
     * Left empty, so a save adds nothing to the result tree.
     */
    protected void succeeded(Map<String, Object> map, MutableTreeNode parentNode, Void result) {
    }

    /**
     * Holds one combo-box entry. The label is used for display and for sorting. Equality and hash
     * use only formatName, so entries with different labels but the same key are interchangeable
     * when a selection is restored.
     */
    private static class FileFormat {
        private String[] extensions;
        private String formatName;
        private String ui;

        public FileFormat(String ui, String formatName, String... extensions) {
            this.ui = ui;
            this.extensions = extensions;
            this.formatName = formatName;
        }

        public String toString() {
            return ui;
        }

        public int hashCode() {
            return formatName.hashCode();
        }

        public boolean equals(Object object) {
            if (object instanceof FileFormat) {
                return formatName.equals(((FileFormat) object).formatName);
            }
            return false;
        }
    }
}
