/*
 * Opens files chosen by the user and turns them into projects in the application tree. The array
 * form of load sends the first ".map" file to OpenMapFile if any file has that extension. Failing
 * that, it merges all files into one ranked-list dataset if any file is ".rnk", and otherwise
 * loads each file on its own. Each project is built in a BackgroundTask's doInBackground, and the
 * resulting node is added to Application in succeeded. A file with no matching project reader, or
 * one the reader fails on, goes to doImport, which hands a table model to Importer.
 */
package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.table.TableModel;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.clustering.hierarchical.AtrGtrDendrogram;
import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.menu.file.Importer;
import org.tornenex.genee.heatmap.menu.file.StringTableModel;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.matrix.ProjectReader;
import org.tornenex.genee.io.matrix.gctx.GctxProjectReader;
import org.tornenex.genee.io.matrix.gctx.GctxReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Utility class for opening dataset files.
 */
public class OpenDatasetFile {

    // utility class
    private OpenDatasetFile() {
    }

    /**
     * Loads data from one or more files into a single Project and adds it to Application. More than one file is
     * supported for rank lists.
     */
    public static void load(final String[] files) throws IOException {
        // first, check if one of the files is in rank list format.
        boolean isRnk = false;
        // The map check wins over the rank check, so {a.rnk, b.map} opens only b.map as a map
        // file.
        boolean isMap = false;
        String mapFile = null;
        for (String file : files) {
            final String ext = IOUtil.getExtension(file);
            if ("rnk".equalsIgnoreCase(ext)) isRnk = true;
            else if ("map".equalsIgnoreCase(ext)) {
                isMap = true;
                // Only the first ".map" path is kept; later ones are ignored.
                if (mapFile == null) mapFile = file;
            }
        }

        if (isMap) {
            // only the first map file is opened as a map file
            OpenMapFile.open(mapFile);
        } else if (isRnk) {

            new BackgroundTask<ProjectGENEEResultTreeNode>("Open File") {

                @Override
                protected ProjectGENEEResultTreeNode doInBackground() throws Exception {
                    // join the rank lists into a single dataset.
                    Dataset rankedList = ProjectIO.readProject(files[0]).getOriginalDataset();
                    // we only care about indices for the source dataset which are not repeated.
                    final Map<String, TIntArrayList> rowNameToIndicesMap =
                            VectorUtil.createValueToIndicesMap(rankedList.getRowMetadata().get(0));
                    // Keeps only ids that occur exactly once in the first file: ids [A, B, A, C]
                    // drop A (indices 0 and 2) and keep rows 1 (B) and 3 (C).
                    TIntArrayList rows = new TIntArrayList();
                    for (TIntArrayList indices : rowNameToIndicesMap.values()) {
                        if (indices.size() == 1) rows.add(indices.getQuick(0));
                    }

                    // After this slice every remaining id has one row, so rowNameToIndexMap gives
                    // a single combined-row index per id.
                    rankedList = DatasetUtil.sliceView(rankedList, rows.toArray(), null);
                    final Map<String, Integer> rowNameToIndexMap =
                            VectorUtil.createValueToIndexMap(rankedList.getRowMetadata().get(0));

                    // The rows are the unique ids of the first file and there is one column per
                    // input file; ids found only in later files get no row.
                    final RowMajorArray2DDataset combinedDataset = new RowMajorArray2DDataset("Ranked Lists",
                            rankedList.getRowCount(),
                            files.length);

                    final Vector rowIds = MetadataUtil.addColumnVector(combinedDataset.getRowMetadata(), "id", String.class);
                    //noinspection ForLoopReplaceableByForEach
                    for (int i = 0, nrows = combinedDataset.getRowCount(); i < nrows; i++) {
                        // first, populate the rows and the first column with the data from the first file.
                        rowIds.setValue(i, rankedList.getRowMetadata().getValue(i, 0));
                        // Column 0 takes the first file's values. The other columns start as NaN,
                        // so an id missing from a later list stays NaN there.
                        combinedDataset.setValue(i, 0, rankedList.getValue(i, 0));
                        //noinspection ForLoopReplaceableByForEach
                        for (int j = 1, ncols = combinedDataset.getColumnCount(); j < ncols; j++)
                            combinedDataset.setValue(i, j, Float.NaN);
                    }

                    // Column metadata "Ranked List" records which file each column came from.
                    final Vector fileNameVector = MetadataUtil.addRowVector(combinedDataset.getColumnMetadata(), "Ranked List",
                            String.class);
                    fileNameVector.setValue(0, IOUtil.getBaseFileName(rankedList.getName()));

                    // now, add the other files, filling up extra elements with NaN
                    //noinspection ForLoopReplaceableByForEach
                    for (int rankedListIndex = 1; rankedListIndex < files.length; rankedListIndex++) {
                        // read each file and populate the appropriate column.
                        rankedList = ProjectIO.readProject(files[rankedListIndex]).getOriginalDataset();
                        // Column j is named after file j, in the same order as the files array.
                        fileNameVector.setValue(rankedListIndex, IOUtil.getBaseFileName(rankedList.getName()));
                        for (int i = 0, nrows = rankedList.getRowCount(); i < nrows; i++) {
                            // Ids not in the first file's unique set are skipped. If a later file
                            // repeats an id, the last occurrence overwrites the earlier ones.
                            final Integer rowIndex = rowNameToIndexMap.get(rankedList.getRowMetadata().getValue(i, 0));
                            if (rowIndex != null)
                                combinedDataset.setValue(rowIndex, rankedListIndex, rankedList.getValue(i, 0));
                        }
                    }
                    // Unlike createNode, this history records no file entry.
                    final History map = new History("Open file");
                    return new ProjectGENEEResultTreeNode(new DefaultProject(combinedDataset), map);
                }

                @Override
                protected void succeeded(final ProjectGENEEResultTreeNode node) {
                    if (node != null) {
                        // A file is attached to the node only when a single existing ranked list
                        // was opened.
                        if (files.length == 1) {
                            final File f = new File(files[0]);
                            if (f.exists()) node.setFile(f);
                        }
                        // The folder node is labelled with the last entry of the node's audit
                        // trail.
                        Application.add(new GENEEFolderNode("Open File", node.getAuditTrail().last(), node));
                    }
                }
            }.execute();
        }
        else {
            // Each file gets its own task. If one file is missing, the FileNotFoundException stops
            // the loop, and only the files before it have been scheduled.
            for(final String file : files) load(file);
        }
    }

    /**
     * Runs the null, existence and reader checks on the caller's thread, then builds the node in a
     * BackgroundTask.
     */
    private static void load(final String file) throws FileNotFoundException {
        // checks first (otherwise, failures might occur in the background thread):
        // 1- inputFile is not null
        if (file == null) {
            return;
        }

        // 2-file exists
        if (!(new File(file)).exists())
            throw new FileNotFoundException("File " + file + " not found.");

        // 3-If it's not a project, import
        final ProjectReader reader = ProjectIO.getProjectReader(file);
        // With no project reader the file is treated as a table to import rather than a project.
        if (reader == null) {
            doImport(file);
            return;
        }

        // Look for .atr and .gtr files with the same base file name
        String atrFile = null;
        String gtrFile = null;
        // Sibling dendrogram files are looked up in the same directory as the input, using its
        // base name with ".gtr" for rows and ".atr" for columns.
        final String baseName = IOUtil.getBaseFileName(file);
        final File f = new File(file);
        if (f.exists()) {
            final File gtr = new File(f.getParentFile(), baseName + ".gtr");
            if (gtr.exists()) {
                try {
                    // If the canonical path can't be resolved, the error is printed and that
                    // dendrogram is left out rather than failing the load.
                    gtrFile = gtr.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final File atr = new File(f.getParentFile(), baseName + ".atr");
            if (atr.exists()) {
                try {
                    atrFile = atr.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Final copies so the anonymous task can capture the paths found above.
        final String _gtrFile = gtrFile;
        final String _atrFile = atrFile;

        new BackgroundTask<ProjectGENEEResultTreeNode>("Open File") {

            @Override
            protected ProjectGENEEResultTreeNode doInBackground() throws Exception {
                return createNode(file, _atrFile, _gtrFile);
            }

            @Override
            protected void succeeded(final ProjectGENEEResultTreeNode node) {
                if (node != null) {
                    final File f = new File(file);
                    // setFile is skipped when the path no longer exists by the time the task
                    // succeeds.
                    if (f.exists()) node.setFile(f);
                    Application.add(new GENEEFolderNode("Open File", node.getAuditTrail().last(), node));
                }
            }
        }.execute();
    }

    /**
     * Returns null in three cases: the user cancels the GCTX subset dialog, reading fails and
     * doImport takes over, or the project has no original dataset. Callers must handle null.
     */
    public static ProjectGENEEResultTreeNode createNode(String inputFile, final String atrFile, final String gtrFile) {
        ProjectReader reader = ProjectIO.getProjectReader(inputFile);
        // Read it
        Project p = null;
        if (reader instanceof GctxProjectReader) {
            // A GCTX path that does not exist locally is downloaded to a temporary file. From then
            // on inputFile names that temporary file, including in the history. If the download
            // fails, an exception is thrown.
            if (!new File(inputFile).exists()) {
                // download it first
                try {
                    // The temp file is named from the remote path's base name with a ".gctx"
                    // suffix.
                    final File tmpFile = File.createTempFile(IOUtil.getBaseFileName(inputFile), ".gctx");
                    if (!IOUtil.download(inputFile, tmpFile)) {
                        tmpFile.delete();
                        throw new IOException("Unable to download " + inputFile);
                    }
                    // From here on inputFile names the temp file, so later reads and the history
                    // use that path. deleteOnExit removes the file when the JVM exits.
                    inputFile = tmpFile.getCanonicalPath();
                    tmpFile.deleteOnExit();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException("Unable to download " + inputFile, e);
                }
            }

            GctxReader gctxReader = null;
            try {
                // The finally block closes the reader on every exit from this try, including the
                // cancel return and exceptions.
                gctxReader = new GctxReader(inputFile);
                // only allow users to select columns for files with more than 50K columns
                if (gctxReader.getDatasetInfo().ncols > 50000) {
                    // ask user which columns/rows to load.
                    final JComboBox columnFieldCombo =
                            UIUtil.createComboBox(gctxReader.getRowsOrColumnNames(false).toArray());
                    final JComboBox rowFieldCombo =
                            UIUtil.createComboBox(gctxReader.getRowsOrColumnNames(true).toArray());

                    final FormBuilder fb = new FormBuilder();
                    fb.nextRow();
                    fb.addSpanned(new JLabel("Please enter one column id per line (leave blank for all columns)"));
                    fb.nextRow();

                    // The field chooser appears only when there is more than one field. Otherwise
                    // the combo's selected item is used as it stands.
                    if (columnFieldCombo.getItemCount() > 1) {
                        fb.addLabel("Field:");
                        fb.add(columnFieldCombo);
                        fb.nextRow();
                    }

                    final JTextArea columnIdsTextArea = new JTextArea(10, 60);
                    fb.addLabel("Ids:");
                    fb.add(new JScrollPane(columnIdsTextArea));
                    fb.nextRow();

                    fb.addSpanned(new JLabel("Please enter one row id per line (leave blank for all rows)"));
                    fb.nextRow();

                    if (rowFieldCombo.getItemCount() > 1) {
                        fb.addLabel("Field:");
                        fb.add(rowFieldCombo);
                        fb.nextRow();
                    }

                    final JTextArea rowIdsTextArea = new JTextArea(10, 60);
                    fb.addLabel("Ids:");
                    fb.add(new JScrollPane(rowIdsTextArea));

                    // Cancel returns null, so the caller adds no node.
                    if (!UIUtil.showOkCancelDialog(UIUtil.getCurrentFrame(), "Open GCTX", fb.getPanel(), "OK", "Cancel"))
                        return null;

                    final TIntArrayList columnIndices = new TIntArrayList();
                    final String columnText = columnIdsTextArea.getText().trim();
                    // Only the text as a whole is trimmed. Each line must equal a field value
                    // exactly, so a line with trailing spaces or "\r" won't match. Ids that match
                    // nothing are skipped without notice.
                    if (!columnText.equals("")) {
                        final Vector columnVector = gctxReader.getRowsOrColumns(false, null,
                                new String[]{(String) columnFieldCombo.getSelectedItem()}).get(0);
                        final Map<Object, Integer> columnValueToIndex = VectorUtil.createValueToIndexMap(columnVector);
                        for(final String token : columnText.split("\n")) {
                            final Integer index = columnValueToIndex.get(token);
                            if (index != null) {
                                columnIndices.add(index);
                            }
                        }
                    }
                    // Indices are sorted ascending before the read; lines "B" and "A" that map to
                    // 7 and 2 become [2, 7]. A line entered twice gives a duplicate index.
                    columnIndices.sort();

                    final String rowText = rowIdsTextArea.getText().trim();
                    final TIntArrayList rowIndices = new TIntArrayList();
                    if (!rowText.equals("")) {
                        final Vector rowVector = gctxReader.getRowsOrColumns(true, null,
                                new String[]{(String) rowFieldCombo.getSelectedItem()}).get(0);
                        final Map<Object, Integer> rowValueToIndex = VectorUtil.createValueToIndexMap(rowVector);
                        for(final String token : rowText.split("\n")) {
                            final Integer index = rowValueToIndex.get(token);
                            if (index != null) {
                                rowIndices.add(index);
                            }
                        }
                    }
                    rowIndices.sort();

                    // An empty index list passes null, the same as a blank box. So if no typed id
                    // matches, the whole axis is read.
                    final Dataset d = gctxReader.read(rowIndices.size() == 0 ? null : rowIndices.toArray(),
                            columnIndices.size() == 0 ? null : columnIndices.toArray(), true, true, true, true);
                    d.setProperty("genee.options", gctxReader.getGENEEOptions());
                    p = new DefaultProject(d);

                    // A GCTX dendrogram is attached only when the full row axis was read. A
                    // sibling ".gtr" file is the fallback when the GCTX has none.
                    if (rowIndices.size() == 0) {
                        // read the row dendrogram, if present
                        Dendrogram dend = gctxReader.getDendrogram(d.getRowMetadata(), true);
                        if (dend != null)
                            p.setRowDendrogram(dend);
                        else
                            p.setRowDendrogram(getRowDendrogram(d, gtrFile));
                    }

                    // The column side follows the same rule: full axis only, with the sibling
                    // ".atr" file as the fallback.
                    if (columnIndices.size() == 0) {
                        // read the column dendrogram, if present
                        Dendrogram dend = gctxReader.getDendrogram(d.getColumnMetadata(), false);
                        if (dend != null)
                            p.setColumnDendrogram(dend);
                        else
                            p.setColumnDendrogram(getColumnDendrogram(d, atrFile));
                    }
                }
            } finally {
                if (gctxReader != null) gctxReader.close();
            }
        }
        // This reads non-GCTX projects, and also GCTX files with 50,000 columns or fewer, since
        // for those p is still null here. A read failure is printed and falls through to import.
        if (reader != null && p == null) {
            // Read it
            try {
                p = ProjectIO.readProject(inputFile);
            } catch (Exception x) {
                // Unable to read it. Try to import
                x.printStackTrace();
            }
        }

        // The import fallback builds its own UI through Importer, so no node is returned.
        if (p == null) {
            doImport(inputFile);
            return null;
        }

        // Whenever ".gtr" or ".atr" siblings exist, their trees are set here again, replacing any
        // dendrogram set in the GCTX branch.
        final Dataset dataset = p.getOriginalDataset();
        if (dataset != null) {
            AtrGtrDendrogram d = getRowDendrogram(dataset, gtrFile);
            if (d != null)
                p.setRowDendrogram(d);

            d = getColumnDendrogram(dataset, atrFile);
            if (d != null)
                p.setColumnDendrogram(d);

            final History map = new History("Open file");
            // For a downloaded GCTX this records the temp file path, not the remote one.
            map.add("File", inputFile);
            return new ProjectGENEEResultTreeNode(p, map);
        }
        return null;
    }

    /**
     * Maps atr leaves through the column metadata field "array id", whose values are cast to
     * String. A missing field or a read error shows an error dialog and returns null, so column
     * dendrogram problems don't stop the load.
     */
    private static AtrGtrDendrogram getColumnDendrogram(final Dataset dataset, final String atrFile) {
        AtrGtrDendrogram d;
        if (atrFile != null) {
            try {
                final Vector v = dataset.getColumnMetadata().get("array id");
                if (v == null) {
                    UIUtil.showErrorDialog(null, "array id not found-unable to open column dendrogram.");
                    return null;
                }
                // One id per dataset column, in column order, is passed with the path to
                // AtrGtrDendrogram.
                final String[] arrayIds = new String[dataset.getColumnCount()];
                //noinspection ForLoopReplaceableByForEach
                for (int j = 0, columns = dataset.getColumnCount(); j < columns; j++)
                    arrayIds[j] = (String) v.getValue(j);
                d = new AtrGtrDendrogram(arrayIds, atrFile);
            } catch (IOException e) {
                e.printStackTrace();
                UIUtil.showErrorDialog(null, "An error occurred while reading the file " + atrFile);
                d = null;
            }
        } else {
            d = null;
        }
        return d;
    }

    /**
     * Maps gtr leaves through the row metadata field "gene id", cast to String. Unlike the column
     * version, a read error shows a dialog and is then rethrown as a RuntimeException out of
     * createNode.
     */
    private static AtrGtrDendrogram getRowDendrogram(final Dataset dataset, final String gtrFile) {
        AtrGtrDendrogram d;
        if (gtrFile != null) {
            try {
                final String[] geneIds = new String[dataset.getRowCount()];
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0, rows = dataset.getRowCount(); i < rows; i++)
                    geneIds[i] = (String) dataset.getRowMetadata().getValue(i, "gene id");
                d = new AtrGtrDendrogram(geneIds, gtrFile);
            } catch (IOException e) {
                UIUtil.showErrorDialog(null, "An error occurred while reading the file " + gtrFile);
                throw new RuntimeException(e);
            }
        } else {
            d = null;
        }
        return d;
    }

    /**
     * Excel files, and existing files under 536870912 bytes (512 × 1024 × 1024), are read fully in
     * memory. Any other file, including a path that doesn't exist, goes to the lazy
     * SeekableLineInputStreamTableModel.
     */
    private static void doImport(final String file) {
        final boolean isExcelFile = ExcelReader.isExcelFile(file);
        final File f = new File(file);
        if (isExcelFile || (f.exists() && f.length() < 536870912L)) {
            // file small enough, read fully
            String sheet = null;
            if (isExcelFile) {
                // A workbook with a single sheet uses that sheet without asking. With several
                // sheets the dialog offers them all, with the first as the default.
                final String[] sheets = ExcelReader.getSheetNames(file);
                sheet = sheets[0];
                if (sheets.length > 1) {
                    sheet = (String) JOptionPane.showInputDialog(UIUtil.getCurrentFrame(), "Select Excel Sheet",
                            "Select Excel Sheet",
                            JOptionPane.PLAIN_MESSAGE, IconManager.loadIcon("heatmap-64.gif"), sheets, sheets[0]);
                }
            }

            final String _sheet = sheet;
            new BackgroundTask<TableModel>("Reading " + new File(file).getName()) {

                @Override
                protected TableModel doInBackground() throws Exception {
                    try {
                        // The whole file is parsed into a String[][] through Array2DContentHandler
                        // and wrapped in a StringTableModel.
                        final String[][] array2d = ((Array2DContentHandler)
                                (new ExcelReader(file, _sheet, new Array2DContentHandler())).getContentHandler()).
                                getData();
                        return new StringTableModel(array2d);
                    } catch(OutOfMemoryError x) {
                        System.err.println("Not enough memory");
                        if (isExcelFile) throw x;
                        return new SeekableLineInputStreamTableModel(file);
                    }
                }

                @Override
                protected void succeeded(TableModel tableModel) {
                    // Importer is constructed with the model and the plain file name once reading
                    // has finished.
                    new Importer(tableModel, new File(file).getName());
                }
            }.execute();
        } else {
            // read lazily
            new BackgroundTask<TableModel>("Reading " + new File(file).getName()) {

                @Override
                protected TableModel doInBackground() throws Exception {
                    // Large files are not loaded whole; rows are served from the file through
                    // SeekableLineInputStreamTableModel.
                    return new SeekableLineInputStreamTableModel(file);
                }

                @Override
                protected void succeeded(TableModel tableModel) {
                    new Importer(tableModel, new File(file).getName());
                }
            }.execute();
        }
    }
}
