package org.tornenex.genee.io.util;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import org.tornenex.genee.clustering.hierarchical.algorithm.CdtWriter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.menu.file.StringTableModel;
import org.tornenex.genee.io.matrix.CxtReader;
import org.tornenex.genee.io.matrix.ProjectReader;
import org.tornenex.genee.io.matrix.ProjectWriter;
import org.tornenex.genee.io.matrix.RnkReader;
import org.tornenex.genee.io.matrix.TableauProjectWriter;
import org.tornenex.genee.io.matrix.TxtProjectReader;
import org.tornenex.genee.io.matrix.TxtProjectWriter;
import org.tornenex.genee.io.matrix.dchip.DChipReader;
import org.tornenex.genee.io.matrix.gct.BctReader;
import org.tornenex.genee.io.matrix.gct.GctReader;
import org.tornenex.genee.io.matrix.gct.GctWriter12;
import org.tornenex.genee.io.matrix.gct.GctWriter13;
import org.tornenex.genee.io.matrix.gctx.GctxProjectReader;
import org.tornenex.genee.io.matrix.gctx.GctxProjectWriter;
import org.tornenex.genee.io.matrix.geneset.GmtDatasetReader;
import org.tornenex.genee.io.matrix.geneset.GmxDatasetReader;
import org.tornenex.genee.io.matrix.gpr.GprReader;
import org.tornenex.genee.io.matrix.res.ResReader;
import org.tornenex.genee.io.matrix.res.ResWriter;
import org.tornenex.genee.io.matrix.stanford.CdtReader;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class ProjectIO {

    static {
        // Changes the property for the whole JVM, not just this class, once, when ProjectIO is
        // first loaded.
        System.setProperty("line.separator", "\n");
    }

    private ProjectIO() {
    }

    /**
     * Format name to writer. When two writers share a format name, the one added later replaces
     * the earlier.
     */
    private static Map<String, ProjectWriter> formatNameToWriterMap;

    static {
        formatNameToWriterMap = new HashMap<String, ProjectWriter>();

        // Writers available for saving, keyed by their format name
        List<ProjectWriter> writers = new ArrayList<ProjectWriter>();
        writers.addAll(Arrays.asList(new ProjectWriter[]{
                new GctWriter12(),
                new GctWriter13(),
                new TxtProjectWriter(),
                new CdtWriter(),
                new TableauProjectWriter(),
                new ResWriter()
        }));

        // loading the gctx writer may fail with an Error, not just an Exception
        try {
            // If this fails, the gctx format is simply absent, and writing by its name throws the
            // "No writer" IOException.
            writers.add(new GctxProjectWriter());
        } catch (Throwable t) {
        }

        for (ProjectWriter writer : writers) {
            formatNameToWriterMap.put(writer.getFormatName(), writer);
        }
    }

    /**
     * Mapping of file suffix to a suitable reader, with all lower cased
     */
    private static Map<String, ProjectReader> suffixToReader;

    static {
        // Keys are lower-cased. When two readers declare the same suffix, the reader added later
        // wins, so gctx, added last, takes precedence for its suffixes.
        suffixToReader = new HashMap<String, ProjectReader>();

        // All supported readers.
        List<ProjectReader> readers = new ArrayList<ProjectReader>();
        readers.addAll(Arrays.asList(new ProjectReader[]{
                new GctReader(),
                new ResReader(),
                new CdtReader(),
                new GprReader(),
                new RnkReader(),
                new GmxDatasetReader(),
                new GmtDatasetReader(),
                new CxtReader(),
                new BctReader()
        }));

        // loading the gctx reader may fail with an Error, not just an Exception
        try {
            // On failure only a message is printed, and files with gctx suffixes then go through
            // the fallback in readProject.
            readers.add(new GctxProjectReader());
        } catch (Throwable t) {
            System.err.println("Unable to init gctx reader.");
        }

        // build a map of suffixes to readers
        for (ProjectReader reader : readers) {
            List<String> suffixes = reader.getFileSuffixes();
            int cnt = suffixes.size();
            for (int j = 0; j < cnt; j++) {
                String suffix = suffixes.get(j);
                suffixToReader.put(suffix.toLowerCase(), reader);
            }
        }
        // dChip files by their own suffix only: .txt files stay with the text table import
        suffixToReader.put("dchip", new DChipReader());
    }

    /**
     * The lookup is exact against lower-cased keys, so callers must pass a lower-case suffix.
     * Returns null when no reader matches.
     */
    public static ProjectReader getProjectReaderBySuffix(String suffix) {
        return suffixToReader.get(suffix);
    }

    public static ProjectReader getProjectReader(String pathname) {
        String ext = IOUtil.getExtension(pathname);
        // Returns null when no reader is registered for the extension.
        return suffixToReader.get(ext);
    }

    /**
     * Read a project from a String[][].
     *
     * @param matrix            the input data in a rectangular String[][], for
     *                          example imported directly from an Excel *.xls file.
     * @param dataColumnStart   a value of 0 is used if there are no annotation
     *                          rows above the data and no annotation columns to the left.
     *                          <code>dataColumnStart</code> is the first column with actual
     *                          data.
     * @param dataRowStart      <code>dataRowStart</code> is the first row containing
     *                          actual data.
     * @param datasetName       the name of the dataset.
     * @return the loaded dataset, never <code>null</code>.
     * @throws NumberFormatException if a data value can not be parsed.
     */
    public static Project read(String[][] matrix, int dataColumnStart, int dataRowStart, String datasetName) {
        return readProject(new StringTableModel(matrix), dataColumnStart, dataRowStart, datasetName);
    }

    /**
     * Reads a project from a file with the given path name.
     *
     * Calls <code>readProject(pathname, true, true)</code>.
     *
     * @return the {@link Project} instance containing the data read from
     *         <code>pathname</code>, or <code>null</code> if no project could be read.
     * @throws IOException if there is a problem reading the file.
     */
    public static Project readProject(String pathname) throws IOException {
        return readProject(pathname, true);
    }

    public static Project readProject(String pathname, boolean setMetadataVisibility) throws IOException {
        return readProject(pathname, true, setMetadataVisibility);
    }

    /**
     * Reads the project with the given path name.
     *
     * @param pathname the name of the file to read.
     * @param convertStringsToNumbers is ignored for gctx files; otherwise, if set
     *             to <code>true</code>, metadata columns holding numbers as strings
     *             may get converted to numbers.
     * @param setMetadataVisibility if set to <code>true</code> and
     *             {@link Project#getOriginalDataset()} has no property named
     *             <code>genee.options</code>, then metadata visibility will get
     *             adjusted to sensible values.
     * @return the read project instance, or <code>null</code> if there is no
     *         suitable reader and the environment is not headless.
     * @throws IOException if there is a problem reading the file.
     */
    public static Project readProject(String pathname, boolean convertStringsToNumbers, boolean setMetadataVisibility) throws IOException {
        // With no reader for the extension, the first line decides. A "#1.3" header selects
        // GctReader. Otherwise, and also for an empty file, a GUI session gets null and a headless
        // one falls back to TxtProjectReader.
        ProjectReader reader = getProjectReader(pathname);
        if (reader == null) {
            BufferedReader br = IOUtil.getBufferedReader(pathname);
            String line = br.readLine();
            br.close();
            if (line != null && line.startsWith("#1.3")) {
                reader = new GctReader();
            } else if (!GraphicsEnvironment.isHeadless()) {
                return null;
            } else {
                reader = new TxtProjectReader();
            }
        }
        Project p = reader.read(pathname);
        if (p != null) {
            boolean isGctx = reader instanceof GctxProjectReader;
            // An existing "genee.options" property leaves the stored visibility untouched.
            if (p.getOriginalDataset().getProperty("genee.options") == null && setMetadataVisibility) {
                MetadataUtil.setColumnMetadataVisibility(p.getOriginalDataset().getColumnMetadata());
                MetadataUtil.setRowMetadataVisibility(p.getOriginalDataset().getRowMetadata());
            }
            // gctx data never has string metadata converted to numbers, whatever the caller asks.
            MetadataUtil.maybeConvertMetadataClass(p.getOriginalDataset(), !isGctx && convertStringsToNumbers);
            if (reader instanceof GmtDatasetReader || reader instanceof GmxDatasetReader) {
                // Gene set formats are flagged as binary data.
                p.getOriginalDataset().setProperty("isBinary", true);
            }
        }
        return p;
    }

    public static Project readProject(TableModel tableModel, int dataColumnStart, int dataRowStart, String datasetName) {
        // Data size excludes the annotation area. For example, a 10 x 20 table with
        // dataColumnStart 2 and dataRowStart 3 gives 17 rows and 8 columns.
        int columns = tableModel.getColumnCount() - dataColumnStart;
        int rows = tableModel.getRowCount() - dataRowStart;
        Dataset dataset = new RowMajorArray2DDataset(datasetName, rows, columns);

        // Get the column annotations
        if (dataColumnStart > 0) {
            // Each row above the data becomes a column annotation, named by its cell in table
            // column 0.
            for (int i = 0; i < dataRowStart; i++) {
                String name = (String) tableModel.getValueAt(i, 0);
                if (name == null || name.equals("") || name.equals("na")) {
                    name = "Annotation";
                }
                // Ensure unique name
                int unique = 1;
                // Suffixes accumulate. Three rows named "Annotation" become "Annotation",
                // "Annotation-1" and "Annotation-1-2".
                while (dataset.getColumnMetadata().get(name) != null) {
                    name += "-" + unique;
                    unique++;
                }
                Vector v;
                if (dataset.getColumnMetadata().getMetadataCount() == 0) {
                    v = MetadataUtil.addRowVector(dataset.getColumnMetadata(), new String(name), String.class);
                } else {
                    v = MetadataUtil.addColumnVector(dataset.getColumnMetadata(), new String(name), String.class);
                }
                boolean nonEmpty = false;
                // Empty and null cells are skipped, so they keep whatever default the vector has.
                for (int j = 0; j < columns; j++) {
                    String s = (String) tableModel.getValueAt(i, j + dataColumnStart);
                    if (s != null && !s.equals("")) {
                        nonEmpty = true;
                        v.setValue(j, new String(s));
                    }
                }
                // An annotation row with no non-empty cell is dropped entirely.
                if (!nonEmpty) {
                    dataset.getColumnMetadata().remove(dataset.getColumnMetadata().getColumnIndex(v.getName()));
                }
            }
        }

        // Get the row annotations
        if (dataRowStart > 0) {
            for (int j = 0; j < dataColumnStart; j++) {
                // Row annotation names come from table row 0. Unlike column annotations, "na" is
                // kept as a name.
                String name = (String) tableModel.getValueAt(0, j);
                if (name == null || name.equals("")) {
                    name = "Annotation";
                }
                // Ensure unique name
                int unique = 1;
                while (dataset.getRowMetadata().get(name) != null) {
                    name += "-" + unique;
                    unique++;
                }
                MetadataUtil.addRowVector(dataset.getRowMetadata(), new String(name), String.class);
            }
        }

        // Get the annotations for each row
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < dataColumnStart; j++) {
                String metaDataValue = (String) tableModel.getValueAt(i + dataRowStart, j);
                // Null cells stay null rather than becoming empty strings.
                dataset.getRowMetadata().get(j).setValue(i, metaDataValue != null ? new String(metaDataValue) : null);
            }
        }

        // Get the data values
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                String s = (String) tableModel.getValueAt(i + dataRowStart, j + dataColumnStart);
                try {
                    // Positions in the error message are relative to the data area, not the table.
                    // Table row 4 with dataRowStart 3 is reported as row 1.
                    dataset.setValue(i, j, ParserHelper.parseFloatNaN(s));
                } catch (NumberFormatException e) {
                    throw new NumberFormatException("Unable to parse value value " + s + " at row " + i + " and column " + j + ".");
                }
            }
        }

        // Unlike file loading, visibility is always adjusted here and strings are always
        // considered for numeric conversion.
        MetadataUtil.setColumnMetadataVisibility(dataset.getColumnMetadata());
        MetadataUtil.setRowMetadataVisibility(dataset.getRowMetadata());
        MetadataUtil.maybeConvertMetadataClass(dataset, true);

        return new DefaultProject(dataset);
    }

    /**
     * Returns the path actually written, which may differ from the one passed in when the
     * extension check changes it.
     */
    public static String writeProject(Project project, ProjectWriter writer, String pathname,
                                      boolean checkFileExtension) throws IOException {
        if (checkFileExtension) {
            pathname = writer.checkFileExtension(pathname);
        }
        // gctx is written by path because it cannot go through a PrintWriter.
        if (writer instanceof GctxProjectWriter) {
            ((GctxProjectWriter) writer).write(project, pathname);
        } else {
            PrintWriter pw = null;
            try {
                // Creates the file or truncates an existing one.
                pw = new PrintWriter(pathname);
                writer.write(project, pw);
            } finally {
                // The writer is closed even when writing throws.
                if (pw != null) {
                    pw.close();
                }
            }
        }
        return pathname;
    }

    /**
     * The caller owns pw. It is neither flushed nor closed here.
     */
    public static void writeProject(Project project, String formatName, PrintWriter pw) throws IOException {
        ProjectWriter writer = formatNameToWriterMap.get(formatName);
        if (writer == null) {
            throw new IOException("No writer to save the data in " + formatName + " format.");
        }
        if (writer instanceof GctxProjectWriter) {
            throw new IOException("Can not write to a gctx file using a print writer. Please supply a file instead.");
        }
        writer.write(project, pw);
    }

    public static String writeProject(Project project, String formatName, String pathname) throws IOException {
        // Defaults to letting the writer adjust the file extension.
        return writeProject(project, formatName, pathname, true);
    }

    public static String writeProject(Project project, String formatName, String pathname, boolean checkFileExtension)
            throws IOException {
        ProjectWriter writer = formatNameToWriterMap.get(formatName);
        if (writer == null) {
            throw new IOException("No writer to save the data in " + formatName + " format.");
        }
        return writeProject(project, writer, pathname, checkFileExtension);
    }
}
