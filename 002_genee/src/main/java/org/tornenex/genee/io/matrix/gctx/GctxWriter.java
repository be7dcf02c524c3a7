package org.tornenex.genee.io.matrix.gctx;

import java.io.File;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.Node;
import io.jhdf.api.WritableGroup;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

/**
 * Writes a gctx (HDF5) file, the layout GctxReader reads: the matrix as 32-bit floats, one column
 * of the dataset per HDF5 row, and each row and column field as a dataset under /0/META/ROW and
 * /0/META/COL (numbers as numbers when the field is numeric and has no missing value, else
 * text). The file is written on close. The HDF5 library used writes neither chunks, compression
 * nor slabs, so the chunk, gzip, slab and data type settings are kept but change nothing.
 */
public class GctxWriter {
    private WritableHdfFile file;
    private long columnDataChunkSize;
    private boolean gzip;
    private int matrixDataType;
    private long rowDataChunkSize;
    private boolean writeInSlabs;

    public GctxWriter(String path) {
        file = HdfFile.write(new File(path).toPath());
    }

    /**
     * Writes the file.
     */
    public void close() {
        if (file != null) {
            file.close();
            file = null;
        }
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

    public void writeBytes(String path, byte[] bytes) {
        int slash = path.lastIndexOf('/');
        getGroup(path.substring(0, slash)).putDataset(path.substring(slash + 1), bytes);
    }

    /**
     * Writes the values at the path and the row and column fields under /0/META.
     */
    public void writeDataset(String path, Dataset dataset) {
        int rows = dataset.getRowCount();
        int columns = dataset.getColumnCount();
        float[][] matrix = new float[columns][rows];
        for (int j = 0; j < columns; j++) {
            for (int i = 0; i < rows; i++) {
                matrix[j][i] = dataset.getValue(i, j);
            }
        }
        int slash = path.lastIndexOf('/');
        getGroup(path.substring(0, slash)).putDataset(path.substring(slash + 1), matrix);
        writeMetadata(GctxReader.ROW_METADATA_PATH, dataset.getRowMetadata());
        writeMetadata(GctxReader.COL_METADATA_PATH, dataset.getColumnMetadata());
    }

    private WritableGroup getGroup(String path) {
        WritableGroup group = file;
        for (String name : path.split("/")) {
            if (name.equals("")) {
                continue;
            }
            Node child = group.getChild(name);
            group = child != null ? (WritableGroup) child : group.putGroup(name);
        }
        return group;
    }

    private void writeMetadata(String path, MetadataModel metadata) {
        WritableGroup group = getGroup(path);
        int n = metadata.getItemCount();
        for (int k = 0, count = metadata.getMetadataCount(); k < count; k++) {
            Vector v = metadata.get(k);
            // an HDF5 dataset needs a name: an annotation without one is not written
            if (v.getName() == null || v.getName().trim().isEmpty()) {
                continue;
            }
            Class<?> c = v.getColumnClass();
            boolean complete = true;
            for (int i = 0; i < n; i++) {
                if (!(v.getValue(i) instanceof Number)) {
                    complete = false;
                    break;
                }
            }
            Object data;
            if (complete && (c == Integer.class || c == Short.class || c == Byte.class)) {
                int[] values = new int[n];
                for (int i = 0; i < n; i++) {
                    values[i] = ((Number) v.getValue(i)).intValue();
                }
                data = values;
            } else if (complete && c == Long.class) {
                long[] values = new long[n];
                for (int i = 0; i < n; i++) {
                    values[i] = ((Number) v.getValue(i)).longValue();
                }
                data = values;
            } else if (complete && c == Float.class) {
                float[] values = new float[n];
                for (int i = 0; i < n; i++) {
                    values[i] = ((Number) v.getValue(i)).floatValue();
                }
                data = values;
            } else if (complete && Number.class.isAssignableFrom(c)) {
                double[] values = new double[n];
                for (int i = 0; i < n; i++) {
                    values[i] = ((Number) v.getValue(i)).doubleValue();
                }
                data = values;
            } else {
                String[] values = new String[n];
                for (int i = 0; i < n; i++) {
                    Object value = v.getValue(i);
                    values[i] = value == null ? "" : value.toString();
                }
                data = values;
            }
            group.putDataset(v.getName(), data);
        }
    }
}
