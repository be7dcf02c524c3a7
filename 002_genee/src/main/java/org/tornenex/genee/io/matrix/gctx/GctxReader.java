package org.tornenex.genee.io.matrix.gctx;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import io.jhdf.HdfFile;
import io.jhdf.api.Group;
import io.jhdf.api.Node;

import org.tornenex.genee.clustering.hierarchical.AtrGtrDendrogram;
import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.cmdline.CmdLineUtil;
import org.tornenex.genee.io.persistence.GENEEOptions;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetConstants;
import org.tornenex.genee.matrix.DefaultMetadataModel;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Reads a gctx (HDF5) file: the matrix at /0/DATA/0/matrix, stored one column of the dataset per
 * HDF5 row, and one HDF5 dataset per row or column field under /0/META/ROW and /0/META/COL, the
 * "id" field first. Saved dendrograms (/0/DATA/row_dendrogram, column_dendrogram) and view settings
 * (/0/DATA/GENE_E) are read when asked for. Read failures are thrown unchecked.
 */
public class GctxReader {
    static final String DATA_MATRIX_PATH = "/0/DATA/0/matrix";
    static final String ROW_METADATA_PATH = "/0/META/ROW";
    static final String COL_METADATA_PATH = "/0/META/COL";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private HdfFile file;
    private DatasetInfo info;

    public GctxReader(String path) {
        try {
            file = new HdfFile(new File(path));
            int[] dimensions = file.getDatasetByPath(DATA_MATRIX_PATH).getDimensions();
            info = new DatasetInfo();
            info.ncols = dimensions[0];
            info.nrows = dimensions[1];
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Reads the rows and columns with the given ids from the "id" fields, in the order of the
     * ids; ids that are not in the file are left out. A null collection means all.
     */
    public static Dataset read(String path, Collection<String> rowIds, Collection<String> columnIds) {
        return read(path, rowIds, columnIds, false);
    }

    /**
     * Like read(path, rowIds, columnIds), but an id that is not in the file throws an
     * IllegalArgumentException when failIfNotFound is set.
     */
    public static Dataset read(String path, Collection<String> rowIds, Collection<String> columnIds,
            boolean failIfNotFound) {
        GctxReader reader = new GctxReader(path);
        try {
            int[] rowIndices = rowIds == null ? null
                    : getIndices(reader.getRowsOrColumns(true, null, new String[] { "id" }).get(0), rowIds, failIfNotFound);
            int[] columnIndices = columnIds == null ? null
                    : getIndices(reader.getRowsOrColumns(false, null, new String[] { "id" }).get(0), columnIds, failIfNotFound);
            return reader.read(rowIndices, columnIndices, true, true, false, false);
        } finally {
            reader.close();
        }
    }

    /**
     * Reads the rows and columns at the indices (null for all) with their metadata. When every
     * row (column) is read, a saved row (column) dendrogram is attached; saved view settings
     * become the "genee.options" property.
     */
    public static Project readProject(String path, int[] rowIndices, int[] columnIndices,
            boolean rowIndicesAreSorted, boolean columnIndicesAreSorted) {
        GctxReader reader = new GctxReader(path);
        try {
            Dataset dataset = reader.read(rowIndices, columnIndices, true, true, rowIndicesAreSorted, columnIndicesAreSorted);
            String options = reader.getGENEEOptions();
            if (options != null) {
                dataset.setProperty("genee.options", options);
            }
            Project project = new DefaultProject(dataset);
            if (rowIndices == null) {
                project.setRowDendrogram(reader.getDendrogram(dataset.getRowMetadata(), true));
            }
            if (columnIndices == null) {
                project.setColumnDendrogram(reader.getDendrogram(dataset.getColumnMetadata(), false));
            }
            return project;
        } finally {
            reader.close();
        }
    }

    public void close() {
        if (file != null) {
            file.close();
            file = null;
        }
    }

    public DatasetInfo getDatasetInfo() {
        return info;
    }

    /**
     * The saved row ("gtr") or column ("atr") dendrogram, its leaves found through the "gene id"
     * or "array id" field of the metadata; null when none was saved or the field is missing.
     */
    public Dendrogram getDendrogram(MetadataModel metadata, boolean rows) {
        byte[] bytes = getBytes(rows ? "/0/DATA/row_dendrogram" : "/0/DATA/column_dendrogram");
        Vector leafIds = metadata.get(rows ? DatasetConstants.GENE_ID_ROW_METADATA_KEY
                : DatasetConstants.ARRAY_ID_COLUMN_METADATA_KEY);
        if (bytes == null || leafIds == null) {
            return null;
        }
        String[] ids = new String[leafIds.size()];
        for (int i = 0; i < ids.length; i++) {
            Object id = leafIds.getValue(i);
            ids[i] = id == null ? null : id.toString();
        }
        try {
            return new AtrGtrDendrogram(ids, new AtrGtrDendrogram.BufferedReaderDendrogramReader(new BufferedReader(
                    new InputStreamReader(new ByteArrayInputStream(bytes), UTF8))), 0, null, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The saved view settings, or null.
     */
    public String getGENEEOptions() {
        byte[] bytes = getBytes("/0/DATA/GENE_E");
        return bytes == null ? null : new String(bytes, UTF8);
    }

    /**
     * All row or column fields for every item.
     */
    public MetadataModel getRowsOrColumns(boolean rows) {
        return getRowsOrColumns(rows, null, null);
    }

    /**
     * The named row or column fields (all when null) for the items at the indices (all when
     * null).
     */
    public MetadataModel getRowsOrColumns(boolean rows, int[] indices, String[] names) {
        if (names == null) {
            names = getRowsOrColumnNames(rows).toArray(new String[0]);
        }
        int count = indices == null ? (rows ? info.nrows : info.ncols) : indices.length;
        MetadataModel model = new DefaultMetadataModel(count);
        String groupPath = rows ? ROW_METADATA_PATH : COL_METADATA_PATH;
        for (String name : names) {
            Object data = ((io.jhdf.api.Dataset) ((Group) file.getByPath(groupPath)).getChild(name)).getData();
            boolean strings = data instanceof String[];
            Vector v = model.add(name, strings ? String.class : boxedClass(data));
            for (int i = 0; i < count; i++) {
                v.setValue(i, Array.get(data, indices == null ? i : indices[i]));
            }
        }
        return model;
    }

    /**
     * The names of the row or column fields, "id" first, or in the order of the saved view
     * settings when there are any (the file keeps no order of its fields).
     */
    public List<String> getRowsOrColumnNames(boolean rows) {
        Node group = file.getByPath(rows ? ROW_METADATA_PATH : COL_METADATA_PATH);
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Node> child : ((Group) group).getChildren().entrySet()) {
            if (!child.getValue().isGroup()) {
                if (child.getKey().equals("id")) {
                    names.add(0, child.getKey());
                } else {
                    names.add(child.getKey());
                }
            }
        }
        String options = getGENEEOptions();
        if (options != null) {
            final List<String> saved = GENEEOptions.getVectorNames(options, rows);
            names.sort(Comparator.comparingInt(name -> saved.contains(name) ? saved.indexOf(name) : saved.size()));
        }
        return names;
    }

    /**
     * Reads the values at the row and column indices (null for all), in the order given, with the
     * row and column fields when asked for. The sort flags say that the indices ascend; they need
     * not.
     */
    public Dataset read(int[] rowIndices, int[] columnIndices, boolean readRowMetadata, boolean readColumnMetadata,
            boolean rowIndicesAreSorted, boolean columnIndicesAreSorted) {
        int nrows = rowIndices == null ? info.nrows : rowIndices.length;
        int ncols = columnIndices == null ? info.ncols : columnIndices.length;
        io.jhdf.api.Dataset matrix = file.getDatasetByPath(DATA_MATRIX_PATH);
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset(file.getFile().getName(), nrows, ncols);
        for (int j = 0; j < ncols; j++) {
            int column = columnIndices == null ? j : columnIndices[j];
            float[] values = toFloats(matrix.getData(new long[] { column, 0 }, new int[] { 1, info.nrows }));
            for (int i = 0; i < nrows; i++) {
                dataset.setValue(i, j, values[rowIndices == null ? i : rowIndices[i]]);
            }
        }
        if (readRowMetadata) {
            dataset.setRowMetadata(getRowsOrColumns(true, rowIndices, null));
        }
        if (readColumnMetadata) {
            dataset.setColumnMetadata(getRowsOrColumns(false, columnIndices, null));
        }
        return dataset;
    }

    private static Class<?> boxedClass(Object array) {
        Class<?> c = array.getClass().getComponentType();
        if (c == Integer.TYPE) {
            return Integer.class;
        } else if (c == Long.TYPE) {
            return Long.class;
        } else if (c == Double.TYPE) {
            return Double.class;
        } else if (c == Float.TYPE) {
            return Float.class;
        }
        return c.isPrimitive() ? Number.class : c;
    }

    private static int[] getIndices(Vector ids, Collection<String> values, boolean failIfNotFound) {
        return CmdLineUtil.getIndicesForValues(ids, values, failIfNotFound);
    }

    private static float[] toFloats(Object data) {
        Object row = Array.get(data, 0);
        if (row instanceof float[]) {
            return (float[]) row;
        }
        float[] values = new float[Array.getLength(row)];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Number) Array.get(row, i)).floatValue();
        }
        return values;
    }

    private byte[] getBytes(String path) {
        Node node;
        try {
            node = file.getByPath(path);
        } catch (RuntimeException e) {
            return null;
        }
        Object data = ((io.jhdf.api.Dataset) node).getData();
        return data instanceof byte[] ? (byte[]) data : null;
    }

    /**
     * The number of rows and columns of the matrix.
     */
    public static class DatasetInfo {
        public int nrows;
        public int ncols;
    }
}
