/*
 * Saves a project as a GCTX (HDF5) file: the sorted, filtered data matrix goes to a fixed HDF5
 * path, and optional extras are stored as byte blobs, namely the serialized options of the project
 * node and the row and column dendrograms. Writer settings (gzip, slab writing, chunk sizes,
 * matrix element type) are kept on this object and copied onto a fresh GctxWriter on every call to
 * write. Writing to a PrintWriter is not supported; only the path-based write produces output.
 */
package org.tornenex.genee.io.matrix.gctx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import ncsa.hdf.hdf5lib.HDF5Constants;

import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectWriter;
import org.tornenex.genee.io.persistence.GENEEOptions;
import org.tornenex.genee.matrix.Dataset;

public class GctxProjectWriter implements ProjectWriter {

    /**
     * Fixed HDF5 paths of the GCTX layout, all under the top group "/0".
     */
    public static final String COL_METADATA_PATH = "/0/META/COL";

    public static final String DATA_MATRIX_PATH = "/0/DATA/0/matrix";

    public static final String FORMAT_NAME = "gctx";

    public static final String ROW_METADATA_PATH = "/0/META/ROW";

    /**
     * Suffixes accepted as already correct; they are compared against a lower-cased name.
     */
    private static List<String> EXTENSIONS = Arrays.asList(".h5", ".gctx");

    @Override
    public String checkFileExtension(String pathname) {
        // The match ignores case: "out.H5" is returned unchanged, while "out.txt" becomes
        // "out.txt.gctx".
        String name = pathname.toLowerCase();
        boolean found = false;
        for (String ext : EXTENSIONS) {
            if (name.endsWith(ext)) {
                found = true;
                break;
            }
        }
        if (!found) {
            pathname += ".gctx";
        }
        return pathname;
    }

    /**
     * Chunk sizes are passed unchanged to GctxWriter, which decides what each value means.
     */
    private long columnDataChunkSize = 4;

    private boolean gzip = true;

    /**
     * The default element type for the matrix is 32-bit big-endian IEEE float.
     */
    private int matrixDataType = HDF5Constants.H5T_IEEE_F32BE;

    private long rowDataChunkSize = -1;

    private boolean writeInSlabs = true;

    public long getColumnDataChunkSize() {
        return columnDataChunkSize;
    }

    @Override
    public String getFormatName() {
        return FORMAT_NAME;
    }

    public long getRowDataChunkSize() {
        return rowDataChunkSize;
    }

    public boolean isGzip() {
        return gzip;
    }

    public boolean isWriteInSlabs() {
        return writeInSlabs;
    }

    public void setColumnDataChunkSize(long columnDataChunkSize) {
        this.columnDataChunkSize = columnDataChunkSize;
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    public void setMatrixDataType(int matrixDataType) {
        this.matrixDataType = matrixDataType;
    }

    public void setRowDataChunkSize(long rowDataChunkSize) {
        this.rowDataChunkSize = rowDataChunkSize;
    }

    public void setWriteInSlabs(boolean writeInSlabs) {
        this.writeInSlabs = writeInSlabs;
    }

    @Override
    public void write(Project project, PrintWriter pw) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(Project project, String path) throws IOException {
        GctxWriter writer = null;
        try {
            // Any existing file at the path is removed before the writer opens it.
            new File(path).delete();
            writer = new GctxWriter(path);
            writer.setGzip(gzip);
            writer.setWriteInSlabs(writeInSlabs);
            writer.setColumnDataChunkSize(columnDataChunkSize);
            writer.setMatrixDataType(matrixDataType);
            writer.setRowDataChunkSize(rowDataChunkSize);
            // Writes the project's sorted and filtered view rather than the original dataset.
            Dataset dataset = project.getSortedFilteredDataset();
            writer.writeDataset(DATA_MATRIX_PATH, dataset);
            // The project node travels as the dataset property "project.node"; when present, its
            // options are serialized as UTF-8 text under /0/DATA/GENE_E.
            ProjectGENEEResultTreeNode node = (ProjectGENEEResultTreeNode) dataset.getProperty("project.node");
            if (node != null) {
                writer.writeBytes("/0/DATA/GENE_E", GENEEOptions.toString(node).getBytes(Charset.forName("UTF-8")));
            }
            // A tree is saved only while the current sort order still preserves it and none of its
            // leaves is filtered out, so it lines up with the stored rows and columns.
            if ((project.getRowDendrogram() != null) && project.isRowSortOrderPreservesDendrogram()
                    && dataset.getRowCount() == project.getOriginalDataset().getRowCount()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The row tree is saved into memory in the "gtr" form and stored as raw bytes; the
                // column tree below uses "atr".
                project.getRowDendrogram().save(os, "gtr");
                writer.writeBytes("/0/DATA/row_dendrogram", os.toByteArray());
            }
            if ((project.getColumnDendrogram() != null) && project.isColumnSortOrderPreservesDendrogram()
                    && dataset.getColumnCount() == project.getOriginalDataset().getColumnCount()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                project.getColumnDendrogram().save(os, "atr");
                writer.writeBytes("/0/DATA/column_dendrogram", os.toByteArray());
            }
        } catch (Exception e) {
            // The writer is still closed in finally on both paths, and a partly written file at
            // path is not removed on failure.
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
