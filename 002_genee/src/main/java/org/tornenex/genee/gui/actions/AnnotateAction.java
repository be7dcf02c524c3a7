/*
 * Adds the contents of a user-chosen file to the current project's row or column metadata. A
 * background task parses .gmx, .grp and .gmt files into gene sets and .cls files into a class
 * vector. Any other file is left to the success handler, which reads it as a table through
 * ExcelReader. The success handler runs after parsing; it asks the user which dataset annotation
 * to match the file on, writes new metadata vectors, and then fires the project's row or column
 * metadata-changed event. The static helpers hold the matching dialogs and the logic that writes a
 * vector.
 */
package org.tornenex.genee.gui.actions;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import gnu.trove.list.array.TIntArrayList;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.excel.AddToMetadataContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.excel.HeaderContentHandler;
import org.tornenex.genee.io.matrix.cls.ClsReader;
import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.matrix.geneset.GeneSetIO;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.matrix.ClassVector;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DefaultClassVector;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * The action used to annotate (add metadata) either rows or columns in the dataset.
 */

public class AnnotateAction extends AbstractAction {

    /**
     * true targets row metadata and false targets column metadata; the value is fixed at
     * construction.
     */
    private boolean isRows;

    public AnnotateAction(boolean rows) {
        putValue(NAME, "Annotate " + (rows ? "Rows" : "Columns") + "\u2026");
        isRows = rows;
    }

    public void actionPerformed(ActionEvent e) {
        // The action's display name doubles as the tracked page name.
        TrackerUtil.trackPageView((String) getValue(NAME));
        String title = "Select File";
        File f = FileChooserUtil.showOpenDialog(UIUtil.getCurrentFrame(), title);
        if (f != null) {
            try {
                // Only resolving the canonical path can raise this IOException here; the reading
                // itself happens later inside load's background task.
                load(f.getCanonicalPath());
            } catch (IOException e1) {
                UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Unable to read " + f.getName() + ".");
            }
        }
    }

    public void load(final String f) {
        if (f != null) {
            final Project project = Application.getProject();
            // All models are captured before the task starts, so both the background step and the
            // success handler work on the same project objects.
            final MetadataModel metadataModel = isRows ? project.getOriginalDataset().getRowMetadata() : project.getOriginalDataset().getColumnMetadata();
            final VectorColorModel colorModel = isRows ? project.getRowColorModel() : project.getColumnColorModel();
            final Dataset fullDataset = project.getOriginalDataset();
            // The .cls path writes its vector into this sorted-filtered metadata, while the gene
            // set and table paths write into the original dataset's metadata.
            final MetadataModel sortedFilteredMetadata = isRows ? project.getSortedFilteredDataset().getRowMetadata() : project.getSortedFilteredDataset().getColumnMetadata();

            new BackgroundTask<ReturnValue>("Reading " + new File(f).getName()) {
                protected ReturnValue doInBackground() throws Exception {
                    ReturnValue r = new ReturnValue();
                    // The path is lower-cased before the extension checks, so "Sets.GMT" is
                    // recognised as a gene set file.
                    if (f.toLowerCase().endsWith(".gmx") || f.toLowerCase().endsWith(".grp") || f.toLowerCase().endsWith(".gmt")) {
                        List<GeneSet> geneSets = GeneSetIO.readGeneSetMatrix(new File(f)).getGeneSets();
                        r.geneSets = geneSets.toArray(new GeneSet[geneSets.size()]);
                    }
                    else if (f.toLowerCase().endsWith(".cls")) {
                        DefaultClassVector cls = new ClsReader().read(f);
                        r.classVector = cls;
                    }
                    // For any other extension both fields stay null, and succeeded treats that as
                    // a table file.
                    return r;
                }

                protected void succeeded(ReturnValue ret) {
                    if (ret.geneSets != null) {
                        // Get name of metadata vector to match to the gene set file
                        String datasetMetadataName = getDatasetMetadataNameToMatchOn(isRows ? fullDataset.getRowMetadata() : fullDataset.getColumnMetadata(), new File(f).getName());
                        // A null name means the user cancelled the annotation prompt, so the
                        // method returns with nothing added and no event fired.
                        if (datasetMetadataName == null) return;

                        // Match dataset metadata vector values to gene set members
                        Map<Object, TIntArrayList> keyToIndices = isRows ?
                                VectorUtil.createValueToIndicesMap(fullDataset.getRowMetadata().get(datasetMetadataName)) :
                                VectorUtil.createValueToIndicesMap(fullDataset.getColumnMetadata().get(datasetMetadataName));
                        // Gene set members are looked up as Strings in an Object-keyed map, so a
                        // member matches only metadata values equal to that String.
                        loadGeneSets(metadataModel, keyToIndices, ret.geneSets);

                        if (isRows) project.fireRowMetadataChanged();
                        else project.fireColumnMetadataChanged();
                    } else {
                        if (ret.classVector == null) {
                            // Assume there's some kind of matrix listed

                            // If it's an Excel file, pick a sheet
                            String sheet = null;
                            if (ExcelReader.isExcelFile(f)) {
                                String[] sheets = ExcelReader.getSheetNames(f);
                                // The first sheet is the default; the user is prompted only when
                                // the workbook has more than one sheet.
                                sheet = sheets[0];
                                if (sheets.length > 1) {
                                    sheet = (String) JOptionPane.showInputDialog(UIUtil.getCurrentFrame(),
                                            "Select Excel Sheet", "Select Excel Sheet", JOptionPane.PLAIN_MESSAGE,
                                            IconManager.loadIcon("heatmap-64.gif"), sheets, sheets[0]);
                                }
                            }

                            // Parse first line and get header row to allow selecting matching fields
                            try {
                                HeaderContentHandler headerHandler = new HeaderContentHandler();
                                // The first pass uses a header handler to collect the file's
                                // column names for the matching dialog; the file is read again
                                // below with the handler that adds metadata.
                                new ExcelReader(f, sheet, headerHandler);
                                Object[] result = getDatasetMetadataNameAndFileColumnIndexToMatchOn(isRows ?
                                        fullDataset.getRowMetadata() : fullDataset.getColumnMetadata(),
                                        headerHandler.getColumnNames().toArray(new String[0]));
                                if (result != null) {
                                    // Get name of metadata vector to match to the selected file column
                                    String datasetMetadataName = (String) result[0];
                                    // The keys here are string forms of the metadata values,
                                    // unlike the Object keys used on the gene set path.
                                    Map<String, TIntArrayList> keyToIndices = isRows ?
                                            VectorUtil.createStringValueToIndicesMap(fullDataset.getRowMetadata().get(datasetMetadataName)) :
                                            VectorUtil.createStringValueToIndicesMap(fullDataset.getColumnMetadata().get(datasetMetadataName));
                                    // result[1] is the index of the chosen file column, for
                                    // example 1 when the second column was picked, and it is
                                    // unboxed from Integer.
                                    new ExcelReader(f, sheet, new AddToMetadataContentHandler(metadataModel, colorModel,
                                            null, keyToIndices, isRows, (Integer) result[1]));

                                    if (isRows) project.fireRowMetadataChanged();
                                    else project.fireColumnMetadataChanged();
                                }
                            } catch (IOException e1) {
                                // After a read error an error dialog is shown and no
                                // metadata-changed event is fired.
                                e1.printStackTrace();
                                UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "An error occurred while reading the file " + new File(f).getName() + ".");
                                return;
                            }
                        } else {
                            // A class vector was read; add it as a new metadata vector
                            loadClassVector(sortedFilteredMetadata, ret.classVector);
                            if (isRows) project.fireRowMetadataChanged();
                            else project.fireColumnMetadataChanged();
                        }
                    }
                }
            }.execute();
        }
    }

    public static String getDatasetMetadataNameToMatchOn(MetadataModel model, String file) {
        List<String> datasetMetadataNames = MetadataUtil.getNames(model);
        // With no metadata names, get(0) throws. With exactly one name, that name is used without
        // prompting.
        String metadataName = datasetMetadataNames.get(0);
        if (datasetMetadataNames.size() > 1) {
            String prompt;
            if (file != null) prompt = "Select the annotation in the dataset to match with the 1st column in " + file;
            else prompt = "Select the annotation to match on";
            // The dialog returns null when cancelled, and that null is passed back to the caller.
            metadataName = (String) JOptionPane.showInputDialog(UIUtil.getCurrentFrame(),
                    prompt, "Select Annotation", JOptionPane.PLAIN_MESSAGE,
                    IconManager.loadIcon("heatmap-64.gif"),
                    datasetMetadataNames.toArray(), datasetMetadataNames.get(0));
        }
        return metadataName;
    }

    public static Object[] getDatasetMetadataNameAndFileColumnIndexToMatchOn(MetadataModel model, String[] fileColumnNames) {
        List<String> datasetMetadataNames = MetadataUtil.getNames(model);

        JComboBox datasetComboBox = new JComboBox(datasetMetadataNames.toArray());
        JComboBox fileComboBox = new JComboBox(fileColumnNames);

        // The layout has two preferred-size columns 6px apart. Labels go in row 1 and the combo
        // boxes in row 3, leaving row 5 empty.
        JPanel panel = new JPanel(new FormLayout("p, 6px, p", "p, 4px, p, 4px, p"));
        CellConstraints cc = new CellConstraints();
        panel.add(new JLabel("Dataset"), cc.xy(1,1));
        panel.add(new JLabel("File"), cc.xy(3,1));
        panel.add(datasetComboBox, cc.xy(1,3));
        panel.add(fileComboBox, cc.xy(3,3));

        if (UIUtil.showOkCancelDialog(UIUtil.getCurrentFrame(), panel, "Select fields")) {
            // The result is {annotation name, Integer file column index}; it is null when the
            // dialog is cancelled.
            return new Object[] { datasetComboBox.getSelectedItem(), fileComboBox.getSelectedIndex() };
        }
        else return null;
    }


    public static Vector loadClassVector(MetadataModel metadata, ClassVector classVector) {
        // The new String vector is named after the class vector's description and is set to show
        // as colour rather than text.
        Vector v = MetadataUtil.addColumnVector(metadata, classVector.getDescription(), String.class);
        v.setProperty("Color Visible", true);
        v.setProperty("Text Visible", false);
        int length = classVector.size();
        // Position j receives the class name of its assignment. For example, assignments [0, 1, 0]
        // with class names "A" and "B" yield "A", "B", "A".
        for (int j = 0; j < length; j++)
            v.setValue(j, classVector.getClassName(classVector.getAssignment(j)));
        return v;
    }

    public static void loadGeneSets(MetadataModel metadata, Map<Object, TIntArrayList> keyToIndices, GeneSet[] geneSets) {
        for (GeneSet geneSet : geneSets) {
            // Wrapping the name in File keeps only its last path component, so "dir/setX" becomes
            // "setX".
            String geneSetName = new File(geneSet.getName()).getName();
            // Each gene set gets its own new vector, and positions whose key matches no member are
            // never written.
            Vector v = MetadataUtil.addColumnVector(metadata, geneSetName, String.class);

            // For each member listed in the gene set, find the corresponding values in the metadata column vector that we're matching on and set those to "1"
            for (String key : geneSet.getMembers()) {
                // Members with no matching metadata value are skipped.
                TIntArrayList indices = keyToIndices.get(key);
                if (indices != null) {
                    int nIndices = indices.size();
                    for (int j = 0; j < nIndices; j++) {
                        int index = indices.getQuick(j);
                        // Every position whose metadata value equals the member is marked, so one
                        // member can mark several rows or columns.
                        v.setValue(index, "1");
                    }
                }
            }
        }
    }

    /**
     * Holds the background task's result. doInBackground sets at most one of the two fields.
     */
    private static class ReturnValue {
        protected DefaultClassVector classVector;
        protected GeneSet[] geneSets;
    }
}
