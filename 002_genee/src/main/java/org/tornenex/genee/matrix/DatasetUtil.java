/*
 * Static helpers for the Dataset matrix type. They build a 0/1 membership matrix from gene sets,
 * flatten or wrap datasets as FloatList views, stack datasets by rows into a
 * RowMajorArray2DDataset, change a metadata column's type, and copy, compare, summarise and
 * robustly z-score values. Views returned here read the wrapped dataset on each call instead of
 * holding their own copy of the values. The two row-merge methods share one order: allocate the
 * merged matrix and its "Source" row field, then for each input at a running row offset add any
 * new row fields, copy their values, then copy cell values.
 */
package org.tornenex.genee.matrix;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.compound.MolarConcentration;
import org.tornenex.genee.compound.MoleculeUtil;
import org.tornenex.genee.gui.actions.MetadataDataType;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ToolTipSupplier;
import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.math.stat.function.Median;
import org.tornenex.genee.math.stat.function.MedianAbsoluteDeviation;
import org.tornenex.genee.math.stat.function.multivariate.MultivariateFloatListFunction;

/**
 * Holds only static methods; the private constructor below keeps it from being instantiated.
 */
public class DatasetUtil {

    private DatasetUtil() {
    }

    /**
     * Evaluates a multivariate function once per column index j, with one column view per input
     * dataset all pointed at column j. The result is a column-count x 1 dataset whose row j holds
     * that value. For example, three datasets of five columns give a 5 x 1 result. The column
     * count comes from datasets[0], so the array must be non-empty and the other datasets are read
     * at the same column indices.
     */
    public static Dataset applyFunction(final Dataset[] datasets, final MultivariateFloatListFunction function) {

        final DatasetColumnView[] views = new DatasetColumnView[datasets.length];
        int length = views.length;
        for (int i = 0; i < length; ++i)
            views[i] = new DatasetColumnView(datasets[i]);

        // The result is named after the function's toString and sized by the first dataset's
        // column count.
        RowMajorArray2DDataset stats = new RowMajorArray2DDataset(function.toString(), datasets[0].getColumnCount(), 1);
        int cols = datasets[0].getColumnCount();
        for (int j = 0; j < cols; j++) {
            // The views are reused across iterations, so every view must be moved to column j
            // before evaluate reads them.
            for (DatasetColumnView view : views) {
                view.setIndex(j);
            }
            stats.setValue(j, 0, function.evaluate(views));
        }
        return stats;
    }

    /**
     * Builds a gene-by-set matrix whose cell (i, j) is 1 when gene i is a member of set j and 0
     * otherwise. For example, sets A={x,y} and B={y} give rows x=[1,0] and y=[1,1], although row
     * order follows HashSet iteration and is not fixed. Cells are computed on each read, not
     * stored.
     */
    public static Dataset asDataset(final List<GeneSet> geneSets) {
        // The union removes duplicates, so a gene in several sets gets one row.
        Set<String> union = new HashSet<String>();
        for (GeneSet s : geneSets) {
            union.addAll(s.getMembers());
        }
        final List<String> genes = new ArrayList<String>(union);
        Dataset dataset = new FixedSizeAbstractDataset("", genes.size(), geneSets.size()) {
            // Each read calls contains on the set, so the cost of a read depends on the GeneSet
            // implementation.
            public float getValue(int i, int j) {
                return geneSets.get(j).contains(genes.get(i)) ? 1f : 0f;
            }

            // Writes are ignored, so the matrix stays a pure function of the gene sets.
            public void setValue(int r, int c, float value) {
            }
        };

        // Column metadata carries each set's name as "id" and its description, in the same order
        // as geneSets.
        Vector ids =
            dataset.getColumnMetadata().add("id", String.class);

        Vector desc =
            dataset.getColumnMetadata().add("description", String.class);
        int size = geneSets.size();
        for (int i = 0; i < size; ++i) {
            ids.setValue(i, geneSets.get(i).getName());
            desc.setValue(i, geneSets.get(i).getDescription());
        }

        // Row ids are taken from the same genes list that getValue indexes, which keeps row labels
        // aligned with cell values.
        Vector geneIds =
            dataset.getRowMetadata().add("id", String.class);
        int size1 = genes.size();
        for (int i = 0; i < size1; ++i) {
            geneIds.setValue(i, genes.get(i));
        }
        return dataset;
    }

    /**
     * Read-only row-major flattening. Index k maps to row k / columns and column k % columns; with
     * 3 columns, index 7 is row 2, column 1. The column count is re-read on every call, so the
     * view follows the dataset's current shape. Writes throw UnsupportedOperationException.
     */
    public static FloatList asFloatList(final Dataset dataset) {
        return new FloatList() {
            public float getValue(int index) {
                int rowIndex = index / dataset.getColumnCount();
                int columnIndex = index % dataset.getColumnCount();
                return dataset.getValue(rowIndex, columnIndex);
            }

            public void setValue(int index, float value) {
                throw new UnsupportedOperationException();
            }

            public int size() {
                return dataset.getRowCount() * dataset.getColumnCount();
            }
        };
    }

    /**
     * Converts one metadata vector of the project's original dataset to a new type in place and
     * keeps any colour assigned to each old value by moving it to the converted value. Asking for
     * the current type returns at once. Null entries stay null. A conversion failure is reported
     * as IllegalArgumentException naming the column.
     */
    public static void changeDataType(final Project project, boolean rows, String columnName,  MetadataDataType newDataType) {

        // The rows flag picks the colour model and the metadata side together, so colours are
        // moved within the same axis as the vector.
        VectorColorModel colorModel = rows ? project.getRowColorModel() : project.getColumnColorModel();
        MetadataModel metadata = rows ? project.getOriginalDataset().getRowMetadata() : project.getOriginalDataset().getColumnMetadata();

        Vector vector = metadata.get(columnName);
        MetadataDataType oldDataType = MetadataDataType.getType(vector.getColumnClass());
        // Same type: nothing to convert and no colours to move.
        if (newDataType.equals(oldDataType)) {
            return;
        }

        if (newDataType.equals(MetadataDataType.MOLAR_CONCENTRATION)) {
            try {
                // Every value is parsed into newValues before the vector is touched, so a value
                // that fails to parse throws before setColumnClass and leaves the column as it
                // was.
                Object[] newValues = new Object[metadata.getItemCount()];
                int length = newValues.length;
                for (int i = 0; i < length; ++i) {
                    Object val = vector.getValue(i);
                    if (val != null) {
                        newValues[i] = MolarConcentration.parse(String.valueOf(val));
                    }
                }

                vector.setColumnClass(MolarConcentration.class);
                int length1 = newValues.length;
                for (int i = 0; i < length1; ++i) {
                    // The colour is looked up with the old value before it is overwritten, then
                    // re-registered under the new value. Without this step a categorical colour
                    // would stay tied to a value the column no longer holds.
                    Color c = colorModel.getMappedValue(vector, vector.getValue(i));
                    Object newValue = newValues[i];
                    vector.setValue(i, newValue);
                    if (c != null) {
                        colorModel.setMappedValue(vector, newValue, c);
                    }
                }
            } catch (Exception x) {
                // Only this branch and the molecule branch print the stack trace. The cause is not
                // chained into the thrown IllegalArgumentException.
                x.printStackTrace();
                throw new IllegalArgumentException("Unable to convert " + columnName + " to a molar concentration.");
            }
        } else if (newDataType.equals(MetadataDataType.DATE)) {
            // Uses the default-locale date format; strings must match it or parsing fails.
            DateFormat df = DateFormat.getDateInstance();
            try {

                Object[] newValues = new Object[metadata.getItemCount()];
                int length = newValues.length;
                for (int i = 0; i < length; ++i) {
                    Object val = vector.getValue(i);
                    if (val != null) {
                        // Long values are treated as epoch milliseconds and skip string parsing.
                        newValues[i] = val instanceof Long ? new Date((Long) val) : df.parse(String.valueOf(val));
                    }
                }

                vector.setColumnClass(Date.class);

                int length1 = newValues.length;
                for (int i = 0; i < length1; ++i) {
                    Color c = colorModel.getMappedValue(vector, vector.getValue(i));
                    Object newValue = newValues[i];
                    vector.setValue(i, newValue);
                    if (c != null) {
                        colorModel.setMappedValue(vector, newValue, c);
                    }
                }

            } catch (Exception x) {
                throw new IllegalArgumentException("Unable to convert " + columnName + " to a date.");
            }
        } else if (newDataType.equals(MetadataDataType.TEXT)) {

            // The class is switched first and values are converted one at a time. There is no
            // pre-pass and no catch, so an exception from Formatter propagates unchanged. Null
            // entries are skipped and keep no colour lookup.
            vector.setColumnClass(String.class);

            int nitems = metadata.getItemCount();
            for (int i = 0; i < nitems; ++i) {
                Object value = vector.getValue(i);
                if (value != null) {
                    Color c = colorModel.getMappedValue(vector, value);
                    Object newValue = Formatter.toString(value);
                    vector.setValue(i, newValue);
                    if (c != null) {
                        colorModel.setMappedValue(vector, newValue, c);
                    }
                }
            }

        } else if (newDataType.equals(MetadataDataType.URL)) {
            try {
                Object[] newValues = new Object[metadata.getItemCount()];
                int length = newValues.length;
                for (int i = 0; i < length; ++i) {
                    Object val = vector.getValue(i);
                    if (val != null) {
                        // java.net.URL throws MalformedURLException for text it cannot parse,
                        // which surfaces as the IllegalArgumentException below.
                        newValues[i] = new URL(String.valueOf(val));
                    }
                }

                vector.setColumnClass(URL.class);
                int length1 = newValues.length;
                for (int i = 0; i < length1; ++i) {
                    Color c = colorModel.getMappedValue(vector, vector.getValue(i));
                    Object newValue = newValues[i];
                    vector.setValue(i, newValue);
                    if (c != null) {
                        colorModel.setMappedValue(vector, newValue, c);
                    }
                }
            } catch (Exception x) {
                throw new IllegalArgumentException("Unable to convert " + columnName + " to a URL.");
            }

        } else if (newDataType.equals(MetadataDataType.NUMBER)) {
            try {
                // If the column currently holds MolarConcentration objects, their numeric
                // concentration is taken directly. Any other value is parsed from its string form.
                boolean oldDataTypeIsMolarConc = MolarConcentration.class.isAssignableFrom(vector.getColumnClass());
                Object[] newValues = new Object[metadata.getItemCount()];
                int length = newValues.length;
                for (int i = 0; i < length; ++i) {
                    Object val = vector.getValue(i);
                    if (val != null) {
                        if (oldDataTypeIsMolarConc) {
                            newValues[i] = ((MolarConcentration) val).getConcentration();
                        } else {
                            newValues[i] = ParserHelper.parseFloatNaN(String.valueOf(val));
                        }
                    }
                }

                vector.setColumnClass(Float.class);

                int length1 = newValues.length;
                for (int i = 0; i < length1; ++i) {
                    Color c = colorModel.getMappedValue(vector, vector.getValue(i));
                    Object newValue = newValues[i];
                    vector.setValue(i, newValue);
                    if (c != null) {
                        colorModel.setMappedValue(vector, newValue, c);
                    }
                }

            } catch (Exception x) {
                throw new IllegalArgumentException("Unable to convert " + columnName + " to a number.");
            }
        } else if (newDataType.equals(MetadataDataType.MOLECULE)) {
            try {
                // The cache is keyed by the string form, so equal strings are read once and share
                // one Molecule instance across items.
                Map<String, Molecule> cache = new HashMap<String, Molecule>();
                Object[] newValues = new Object[metadata.getItemCount()];
                int length = newValues.length;
                for (int i = 0; i < length; ++i) {
                    Object val = vector.getValue(i);
                    if (val != null) {
                        String s = String.valueOf(val);
                        Molecule m = cache.get(s);
                        if (m == null) {
                            m = MoleculeUtil.read(s);
                            cache.put(s, m);
                        }
                        newValues[i] = m;
                    }
                }

                vector.setColumnClass(Molecule.class);
                int length1 = newValues.length;
                for (int i = 0; i < length1; ++i) {
                    Color c = colorModel.getMappedValue(vector, vector.getValue(i));
                    Object newValue = newValues[i];
                    vector.setValue(i, newValue);
                    if (c != null) {
                        colorModel.setMappedValue(vector, newValue, c);
                    }
                }
            } catch (Exception x) {
                x.printStackTrace();
                throw new IllegalArgumentException("Unable to convert " + columnName + " to a molecule.");
            }
        } else {
            // An unhandled type only writes to standard error; the vector is left unchanged and
            // nothing is thrown.
            System.err.println("Unknown data type");
        }
    }

    /**
     * Stacks the rows of all datasets in array order. Column count, object series and column
     * metadata come from the first dataset, and the other datasets must have at least as many
     * columns. For example, inputs of 3 and 2 rows give 5 rows, with the second input starting at
     * row 3. A unique "Source" row field records each row's dataset name. Row fields are the union
     * by name across inputs.
     */
    public static RowMajorArray2DDataset combineRows(final Dataset[] datasets, final String datasetName) {

        // datasets[0] defines the column layout, so an empty array cannot be merged.
        if (datasets.length == 0) {
            throw new IllegalArgumentException("Datasets array is empty.");
        }

        // The total row count sizes the merged matrix up front.
        int rows = 0;
        for (int i = 0; i < datasets.length; ++i) {
            rows += datasets[i].getRowCount();
        }

        RowMajorArray2DDataset mergedDataset = new RowMajorArray2DDataset(datasetName, rows, datasets[0].getColumnCount());
        for (int j = 0; j < datasets[0].getSeriesCount(); ++j) {
            mergedDataset.addSeries(datasets[0].getSeriesName(j), datasets[0].getSeriesClass(j));
        }

        // The column fields exist before the loop below, which looks them up by name.
        MetadataUtil.copy(datasets[0].getColumnMetadata(), mergedDataset.getColumnMetadata());

        int rowOffset = 0;
        MetadataModel rowMetadata = mergedDataset.getRowMetadata();
        // The name is made unique against the merged row metadata, so the tag field does not clash
        // with an existing field.
        Vector source = MetadataUtil.addRowVector(
            rowMetadata,
            MetadataUtil.createUniqueName(rowMetadata, "Source"),
            String.class,
            true);
        for (int datasetIdx = 0; datasetIdx < datasets.length; ++datasetIdx) {
            final Dataset d = datasets[datasetIdx];

            {
                // Each dataset writes its column metadata values into the same-named merged
                // fields. Later datasets overwrite earlier ones, so the last dataset's values
                // remain for shared fields.
                int nmetadata = d.getColumnMetadata().getMetadataCount();
                for (int metadataIndex = 0; metadataIndex < nmetadata; ++metadataIndex) {
                    Vector mergedVector = mergedDataset.getColumnMetadata().get(d.getColumnMetadata().getColumnName(metadataIndex));
                    Vector sourceVector = d.getColumnMetadata().get(metadataIndex);
                    for (int i = 0; i < d.getColumnCount(); i++) {
                        mergedVector.setValue(i, sourceVector.getValue(i));
                    }

                }
            }
            {
                // Row fields missing from the merged metadata are added, with their properties,
                // before the copy loop below. That loop fetches merged vectors by name.
                int nmetadata = d.getRowMetadata().getMetadataCount();
                for (int metadataIndex = 0; metadataIndex < nmetadata; ++metadataIndex) {
                    final Vector srcVector = d.getRowMetadata().get(metadataIndex);
                    if (mergedDataset.getRowMetadata().getColumnIndex(srcVector.getName()) == -1) {
                        Vector dest = mergedDataset.getRowMetadata().add(srcVector.getName(), srcVector.getColumnClass());
                        VectorUtil.copyProperties(srcVector, dest);
                    }
                }
            }

            {
                // Row metadata values are placed at rowOffset. Rows from a dataset lacking a field
                // keep whatever the merged vector holds there.
                int nmetadata = d.getRowMetadata().getMetadataCount();
                for (int metadataIndex = 0; metadataIndex < nmetadata; ++metadataIndex) {
                    Vector mergedVector = mergedDataset.getRowMetadata().get(d.getRowMetadata().getColumnName(metadataIndex));
                    Vector sourceVector = d.getRowMetadata().get(metadataIndex);
                    for (int i = 0; i < d.getRowCount(); i++) {
                        mergedVector.setValue(i + rowOffset, sourceVector.getValue(i));
                    }
                }
            }

            String name = d.getName();
            // The inner loop uses the merged column count, so each dataset is read at columns
            // 0..count-1 of the first dataset's layout.
            for (int i = 0; i < d.getRowCount(); i++) {

                int cols = mergedDataset.getColumnCount();
                for (int j = 0; j < cols; j++) {
                    mergedDataset.setValue(i + rowOffset, j, d.getValue(i, j));
                }

                //set the source column tag
                source.setValue(i + rowOffset, name);

            }

            //copy object series values if present.
            for (int seriesIdx = 0; seriesIdx < d.getSeriesCount(); ++seriesIdx) {
                // Series are matched by position: series seriesIdx of d is written into series
                // seriesIdx of the merged dataset.
                for (int i = 0; i < d.getRowCount(); i++) {
                    int cols = mergedDataset.getColumnCount();
                    for (int j = 0; j < cols; j++) {
                        mergedDataset.setObjectValue(
                            i + rowOffset, j,
                            d.getObjectValue(i, j, seriesIdx),
                            seriesIdx);
                    }
                }
            }

            // Advancing by this dataset's row count puts the next dataset's rows directly after
            // it.
            rowOffset += datasets[datasetIdx].getRowCount();
        }

        // Vector properties from the first dataset's column metadata are applied once more after
        // all datasets have written their values.
        MetadataUtil.copyProperties(datasets[0].getColumnMetadata(), mergedDataset.getColumnMetadata());

        return mergedDataset;
    }

    /**
     * Writes the dataset into a caller-supplied array. The array must have at least getRowCount()
     * rows of getColumnCount() entries, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void copy(Dataset src, float[][] data) {
        final int rows = src.getRowCount();
        final int columns = src.getColumnCount();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                data[i][j] = src.getValue(i, j);
            }
        }
    }

    /**
     * Lazy per-row statistic over the project's original dataset. Element i is f evaluated on row
     * i, recomputed on every read. One row view is created here and repositioned by each getValue
     * call, so concurrent reads would move each other's view.
     */
    public static FloatList createFloatListFromFloatListFunction(
        final Project project,
        final FloatListFunction f) {
        final DatasetRowView rowView = new DatasetRowView(project.getOriginalDataset());
        return new FloatList() {
            public float getValue(int index) {
                rowView.setIndex(index);
                return f.evaluate(rowView);
            }

            public void setValue(int index, float value) {
                throw new UnsupportedOperationException();
            }

            public int size() {
                return project.getOriginalDataset().getRowCount();
            }

            public String toString() {
                return f.toString();
            }
        };
    }


    /**
     * Exposes a row metadata field as floats, read on each call. A non-numeric value throws
     * ClassCastException and a null value throws NullPointerException when floatValue is called.
     */
    public static FloatList createFloatListFromRowMetadata(
        final Project project,
        final String metadataColumnName) {
        return new FloatList() {
            public float getValue(int index) {
                return ((Number) project.getOriginalDataset().getRowMetadata().getValue(index, metadataColumnName)).floatValue();
            }

            public void setValue(int index, float value) {
                throw new UnsupportedOperationException();
            }

            public int size() {
                return project.getOriginalDataset().getRowCount();
            }

            public String toString() {
                return metadataColumnName;
            }
        };
    }


    /**
     * Independent copy: values go into a new float array, and object series and both metadata
     * models are copied into the new dataset.
     */
    public static RowMajorArray2DDataset deepCopy(Dataset dataset) {

        if (null == dataset) {
            throw new NullPointerException("Dataset is null.");
        }

        // A rows x columns buffer filled by copy, then handed to the new dataset.
        float[][] data = new float[dataset.getRowCount()][dataset.getColumnCount()];
        copy(dataset, data);
        RowMajorArray2DDataset copy = new RowMajorArray2DDataset(dataset.getName(), data);

        int seriesCount = dataset.getSeriesCount();
        for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex) {
            copy.addSeries(
                dataset.getSeriesName(seriesIndex),
                dataset.getSeriesClass(seriesIndex));
        }

        // Series must be added first (above) so that each setObjectValue below has a series at
        // seriesIndex to write into.
        int seriesCount1 = dataset.getSeriesCount();
        for (int seriesIndex = 0; seriesIndex < seriesCount1; ++seriesIndex) {
            int rows = dataset.getRowCount();
            for (int i = 0; i < rows; i++) {
                int cols = dataset.getColumnCount();
                for (int j = 0; j < cols; j++) {
                    copy.setObjectValue(i, j, dataset.getObjectValue(i, j, seriesIndex), seriesIndex);
                }
            }
        }

        MetadataUtil.copy(dataset.getRowMetadata(), copy.getRowMetadata());
        MetadataUtil.copy(dataset.getColumnMetadata(), copy.getColumnMetadata());

        return copy;
    }

    /**
     * True when both shapes match and every pair of cells differs by at most tol. For example,
     * with tol 0.01, 1.0 and 1.005 differ by 0.005 and count as equal. A NaN difference never
     * compares greater than tol, so a NaN cell matches any value.
     */
    public static boolean equals(
        final Dataset d1,
        final Dataset d2,
        final float tol) {

        if (d1.getRowCount() != d2.getRowCount() ||
            d1.getColumnCount() != d2.getColumnCount()) {
            return false;
        } else {
            for (int i = 0; i < d1.getRowCount(); i++) {
                for (int j = 0; j < d2.getColumnCount(); j++) {
                    if (Math.abs(d1.getValue(i, j) - d2.getValue(i, j)) > tol) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sets every cell through setValue, so the dataset must accept writes.
     */
    public static void fill(final Dataset dataset, final float value) {
        final int rows = dataset.getRowCount();
        for (int i = 0; i < rows; i++) {
            int cols = dataset.getColumnCount();
            for (int j = 0; j < cols; j++) {
                dataset.setValue(i, j, value);
            }
        }
    }

    /**
     * Row-major FloatList that also writes through to the dataset. Unlike asFloatList, the column
     * count and size are captured once at creation; with 4 columns, index 9 is row 2, column 1.
     */
    public static FloatList floatListView(final Dataset dataset) {
        return new FloatList() {
            private final int ncols = dataset.getColumnCount();
            private final int size = ncols * dataset.getRowCount();

            public float getValue(int index) {
                int rowIndex = index / ncols;
                int columnIndex = index % ncols;
                return dataset.getValue(rowIndex, columnIndex);
            }

            public void setValue(int index, float value) {
                int rowIndex = index / ncols;
                int columnIndex = index % ncols;
                dataset.setValue(rowIndex, columnIndex, value);
            }

            public int size() {
                return size;
            }
        };
    }

    /**
     * Copies one column into a new array of length getRowCount().
     */
    public static float[] getColumn(Dataset dataset, int columnIndex) {
        float[] data = new float[dataset.getRowCount()];
        int length = data.length;
        for (int i = 0; i < length; ++i) {
            data[i] = dataset.getValue(i, columnIndex);
        }
        return data;
    }

    /**
     * Same as getColumn, but each float is widened to double.
     */
    public static double[] getColumnAsDouble(Dataset dataset, int columnIndex) {
        double[] data = new double[dataset.getRowCount()];
        int nrows = data.length;
        for(int i=0;i<nrows;++i) {
            data[i] = dataset.getValue(i, columnIndex);
        }
        return data;
    }

    /**
     * Fills the caller's array with the named field's values for items 0..array.length-1, so the
     * array length decides how many items are read. The cast is unchecked. A value of the wrong
     * type fails with ArrayStoreException when stored.
     */
    public static <T> T[] getMetadata(MetadataModel metadata, String name, T[] array) {
        int length = array.length;
        for (int i = 0; i < length; ++i) {
            array[i] = (T) metadata.getValue(i, name);
        }
        return array;
    }

    public static float[] getRow(Dataset dataset, int rowIndex) {
        final int columns = dataset.getColumnCount();
        float[] row = new float[columns];
        for (int j = 0; j < columns; ++j) {
            row[j] = dataset.getValue(rowIndex, j);
        }
        return row;
    }

    /**
     * Returns the index of the first series whose class is c or a subtype of c, or -1 when none
     * matches.
     */
    public static int getSeriesIndex(Dataset data, Class<?> c) {
        int size = data.getSeriesCount();
        for (int i = 0; i < size; ++i) {
            if (c.isAssignableFrom(data.getSeriesClass(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact name match, first occurrence. A null name returns -1 without scanning.
     */
    public static int getSeriesIndex(Dataset data, String name) {
        if (null == name) {
            return -1;
        }

        int size = data.getSeriesCount();
        for (int i = 0; i < size; ++i) {
            if (data.getSeriesName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Series names in index order.
     */
    public static String[] getSeriesNames(Dataset data) {
        String[] s = new String[data.getSeriesCount()];
        int size = data.getSeriesCount();
        for (int i = 0; i < size; ++i) {
            s[i] = data.getSeriesName(i);
        }
        return s;
    }

    /**
     * Names of the series whose class is c or a subtype of c, in index order; empty list when none
     * match.
     */
    public static List<String> getSeriesNames(Dataset data, Class<?> c) {
        List<String> list = new ArrayList<String>();
        int size = data.getSeriesCount();
        for (int i = 0; i < size; ++i) {
            if (c.isAssignableFrom(data.getSeriesClass(i))) {
                list.add(data.getSeriesName(i));
            }
        }
        return list;
    }

    /**
     * Builds tooltip name/value pairs for a cell in a fixed order: the chosen row field, the
     * chosen column field, cell series values, then the other visible row fields and the other
     * visible column fields. A negative rowIndex or columnIndex leaves that side out and also
     * omits the cell values. Null values are skipped.
     */
    public static List<Map.Entry> getToolTipText(
        final Dataset dataset,
        int rowIndex,
        int columnIndex,
        String rowMetadataField,
        String columnMetadataField
    ) {

        // rowMetadata stays null for a negative index, which the later checks use to skip row
        // entries.
        MetadataModel rowMetadata = null;
        if (rowIndex >= 0) {
            rowMetadata = dataset.getRowMetadata();
        }

        MetadataModel columnMetadata = null;
        if (columnIndex >= 0) {
            columnMetadata = dataset.getColumnMetadata();
        }

        List<Map.Entry> tip = new ArrayList<Map.Entry>();

        /**
         * Add the selected row and column metadata first.
         */
        Vector selectedRowVector =
            (rowMetadataField != null) ? rowMetadata.get(rowMetadataField) : null;
        if (selectedRowVector != null && MetadataUtil.isToolTipVisible(selectedRowVector)) {
            Object value = selectedRowVector.getValue(rowIndex);
            if (value != null) {
                tip.add(new BasicMapEntry(selectedRowVector.getName(), Formatter.toString(value)));
            }
        }

        Vector selectedColumnVector =
            (columnMetadataField != null) ? columnMetadata.get(columnMetadataField) : null;
        if (selectedColumnVector != null && MetadataUtil.isToolTipVisible(selectedColumnVector)) {
            Object value = selectedColumnVector.getValue(columnIndex);
            if (value != null) {
                tip.add(new BasicMapEntry(selectedColumnVector.getName(), Formatter.toString(value)));
            }
        }

        /**
         * Add dataset value to info box
         */
        if (rowMetadata != null && columnMetadata != null) {
            // Cell values are listed only when both indices are valid.
            int count = dataset.getSeriesCount();
            for (int seriesIndex = 0; seriesIndex < count; seriesIndex++) {
                Object seriesValue = dataset.getObjectValue(rowIndex, columnIndex, seriesIndex);
                // A single series is labelled "Value". With several series, each entry uses its
                // series name.
                String key = count == 1 ? "Value" : dataset.getSeriesName(seriesIndex);
                // Values that supply their own tooltip add all of their entries instead of one
                // keyed entry.
                if (seriesValue instanceof ToolTipSupplier) {
                    Map<String, String> stip = ((ToolTipSupplier) seriesValue).getToolTipText();
                    if (stip != null) {
                        tip.addAll(stip.entrySet());
                    }
                } else {
                    // Numbers go through Formatter.format; other values go through
                    // Formatter.toString.
                    tip.add(
                        new BasicMapEntry(
                            key,
                            seriesValue instanceof Number ? Formatter.format((Number) seriesValue) : Formatter.toString(seriesValue))
                    );
                }
            }
        }

        if (rowMetadata != null) {
            int ncols = rowMetadata.getMetadataCount();
            for (int j = 0; j < ncols; ++j) {
                Vector v = rowMetadata.get(j);
                // The selected field is excluded here because it was already added at the top of
                // the list.
                if (!v.getName().equals(rowMetadataField) && MetadataUtil.isToolTipVisible(v)) {
                    Object value = v.getValue(rowIndex);
                    if (value != null) {
                        tip.add(new BasicMapEntry(v.getName(), Formatter.toString(value)));
                    }
                }
            }
        }

        if (columnMetadata != null) {
            int ncols = columnMetadata.getMetadataCount();
            for (int j = 0; j < ncols; ++j) {
                Vector v = columnMetadata.get(j);
                if (!v.getName().equals(columnMetadataField) && MetadataUtil.isToolTipVisible(v)) {
                    Object value = v.getValue(columnIndex);
                    if (value != null) {
                        tip.add(new BasicMapEntry(v.getName(), Formatter.toString(value)));
                    }
                }
            }
        }

        return tip;
    }


    /**
     * Largest finite value; NaN and infinities are skipped. An empty dataset, or one with no
     * finite cells, returns -Float.MAX_VALUE.
     */
    public static float max(Dataset dataset) {
        float max = -Float.MAX_VALUE;
        final int rows = dataset.getRowCount();
        for (int i = 0; i < rows; i++) {
            int columns = dataset.getColumnCount();
            for (int j = 0; j < columns; j++) {
                float d = dataset.getValue(i, j);
                if (Float.isInfinite(d) || Float.isNaN(d)) {
                    continue;
                }
                max = Math.max(max, d);
            }
        }
        return max;
    }

    /**
     * Concatenates the rows of the {@code reference} and {@code appendToReference} datasets
     * on the basis of the column metadata fields {@code referenceColumnMetadataField} and
     * {@code appendToColumnMetadataField} respectively. The returned dataset has the full set of
     * column metadata from the reference dataset and only matching columns from the dataset to be
     * appended.
     *
     * @param reference                  the set to append rows to
     * @param appendToReference          the set to get the rows from
     * @param referenceColumnMetadataField the column metadata field to use for the reference's columns.
     * @param appendToColumnMetadataField  the column metadata field to use for the append dataset's columns.
     * @param datasetName      the name of the returned dataset.
     * @return the concatenated dataset
     */
    public static RowMajorArray2DDataset concatenateRows(
        final Dataset reference,
        final Dataset appendToReference,
        final String referenceColumnMetadataField,
        final String appendToColumnMetadataField,
        final String datasetName) {

        return concatenateRows(reference, appendToReference, referenceColumnMetadataField, appendToColumnMetadataField, datasetName, false);
    }
    /**
     * The merged columns follow the reference. Each appended column is placed at the reference
     * column whose field value equals its own field value, and appended columns with no match are
     * dropped. For example, reference ids [a,b,c] and appended ids [c,a,d] send appended columns 0
     * and 1 to merged columns 2 and 0, drop d, and leave merged column 1 as NaN for appended rows.
     */
    public static RowMajorArray2DDataset concatenateRows(
            final Dataset reference,
            final Dataset appendToReference,
            final String referenceColumnMetadataField,
            final String appendToColumnMetadataField,
            final String datasetName,
            final boolean removeDuplicateIds) {

        // The total rows of both inputs size the merged matrix.
        int rows = 0;
        Dataset[] datasets = {reference, appendToReference};
        int length = datasets.length;
        for (int i = 0; i < length; ++i) {
            rows += datasets[i].getRowCount();
        }

        Dataset ref = datasets[0];
        RowMajorArray2DDataset mergedDataset = new RowMajorArray2DDataset(datasetName, rows, ref.getColumnCount());
        // Series are added from index 1 on, matching the object-series copy below, which also
        // starts at 1.
        for (int j = 1; j < ref.getSeriesCount(); ++j) {
            mergedDataset.addSeries(ref.getSeriesName(j), ref.getSeriesClass(j));
        }
        // Pre-filled with NaN, so a cell with no matched source reads as missing rather than 0.
        fill(mergedDataset, Float.NaN);
        MetadataUtil.copy(ref.getColumnMetadata(), mergedDataset.getColumnMetadata());

        int rowOffset = 0;

        // Indexed by datasetIdx: the reference uses its own field and the appended dataset uses
        // the other one.
        List<String> fieldsToMatchOn = Arrays.asList(
            referenceColumnMetadataField,
            appendToColumnMetadataField);

        String refField = fieldsToMatchOn.get(0);
        Vector refVector = ref.getColumnMetadata().get(refField);
        // Only the reference field is checked for existence here.
        if (null==refVector) {
            throw new IllegalArgumentException(refField+" not found.");
        }

        // Maps each reference field value to its column index. The map variant is chosen by
        // removeDuplicateIds, and VectorUtil decides how repeated values are mapped.
        Map<Object, Integer> refValueToIndexMap =
            removeDuplicateIds
                ?
            VectorUtil.createValueToIndexMapStripDuplicates(refVector)
                :
            VectorUtil.createValueToIndexMap(refVector);

        // The tag field is always named "Source" here, unlike combineRows, which makes the name
        // unique.
        Vector source = MetadataUtil.addRowVector(
            mergedDataset.getRowMetadata(),
            "Source",
            String.class,
            true);

        for (int datasetIdx = 0; datasetIdx < datasets.length; ++datasetIdx) {
            final Dataset dataset = datasets[datasetIdx];

            {
                String name = dataset.getName();
                int nrows = dataset.getRowCount();
                for (int i = 0; i < nrows; i++) {
                    source.setValue(i + rowOffset, name);
                }
            }

            {
                // Row fields are added before the copy loop below, which fetches merged vectors by
                // name.
                int nmetadata = dataset.getRowMetadata().getMetadataCount();
                for (int metadataIndex = 0; metadataIndex < nmetadata; ++metadataIndex) {
                    final Vector srcVector = dataset.getRowMetadata().get(metadataIndex);
                    if (mergedDataset.getRowMetadata().getColumnIndex(srcVector.getName()) == -1) {
                        Vector dest = mergedDataset.getRowMetadata().add(srcVector.getName(), srcVector.getColumnClass());
                        VectorUtil.copyProperties(srcVector, dest);
                    }
                }
            }

            {
                int nmetadata = dataset.getRowMetadata().getMetadataCount();
                for (int metadataIndex = 0; metadataIndex < nmetadata; ++metadataIndex) {
                    Vector mergedVector = mergedDataset.getRowMetadata().get(dataset.getRowMetadata().getColumnName(metadataIndex));
                    Vector sourceVector = dataset.getRowMetadata().get(metadataIndex);
                    for (int i = 0; i < dataset.getRowCount(); i++) {
                        mergedVector.setValue(i + rowOffset, sourceVector.getValue(i));
                    }
                }
            }

            // Match field for this dataset. For the reference itself, each column looks up the
            // index recorded for its own value.
            Vector v = dataset.getColumnMetadata().get(fieldsToMatchOn.get(datasetIdx));
            for (int j = 0, cols = dataset.getColumnCount(); j < cols; ++j) {
                // A missing key means the column has no counterpart in the reference and is
                // skipped.
                Integer boxedIndex = refValueToIndexMap.get(v.getValue(j));
                if (boxedIndex == null) {
                    continue;
                }
                int mappedColumnIndex = boxedIndex;
                for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
                    mergedDataset.setValue(i + rowOffset, mappedColumnIndex, dataset.getValue(i, j));
                    // Object series are copied from index 1 on.
                    for (int seriesIdx = 1; seriesIdx < dataset.getSeriesCount(); ++seriesIdx) {
                        mergedDataset.setObjectValue(
                            i + rowOffset, mappedColumnIndex,
                            dataset.getObjectValue(i, j, seriesIdx),
                            seriesIdx);
                    }
                }
            }

            // The appended dataset's rows start right after the reference rows.
            rowOffset += dataset.getRowCount();
        }

        return mergedDataset;
    }


    /**
     * Smallest finite value; NaN and infinities are skipped. An empty dataset, or one with no
     * finite cells, returns Float.MAX_VALUE.
     */
    public static float min(Dataset dataset) {
        float min = Float.MAX_VALUE;
        final int rows = dataset.getRowCount();
        for (int i = 0; i < rows; i++) {
            int columns = dataset.getColumnCount();
            for (int j = 0; j < columns; j++) {
                float d = dataset.getValue(i, j);
                if (Float.isInfinite(d) || Float.isNaN(d)) {
                    continue;
                }
                min = Math.min(min, d);
            }
        }
        return min;
    }

    /**
     * Prints each row to standard output, with values separated by ", ".
     */
    public static void printValues(Dataset dataset) {
        for (int i = 0; i < dataset.getRowCount(); i++) {
            for (int j = 0; j < dataset.getColumnCount(); j++) {
                if (j > 0) {
                    System.out.print(", ");
                }
                System.out.print(Formatter.format(dataset.getValue(i, j)));
            }
            System.out.println();
        }
    }

    /**
     * The new dataset reads values through DatasetAdapterProperties on the original, but holds its
     * own copied row and column metadata models and its own name. Renaming the copy or editing its
     * metadata does not change the original's name or metadata models.
     */
    public static Dataset shallowCopy(final Dataset dataset) {
        final MetadataModel copyRowMetadata = new DefaultMetadataModel(dataset.getRowCount());
        final MetadataModel copyColumnMetadata = new DefaultMetadataModel(dataset.getColumnCount());
        MetadataUtil.copy(dataset.getRowMetadata(), copyRowMetadata);
        MetadataUtil.copy(dataset.getColumnMetadata(), copyColumnMetadata);
        Dataset shallowCopy = new DatasetAdapterProperties(dataset) {

            // The name is captured at creation; setName changes only this field.
            private String name = dataset.getName();

            public MetadataModel getColumnMetadata() {
                return copyColumnMetadata;
            }

            public String getName() {
                return name;
            }

            public MetadataModel getRowMetadata() {
                return copyRowMetadata;
            }

            public void setName(String name) {
                this.name = name;
            }
        };
        return shallowCopy;
    }

    /**
     * When both index arrays are null, the original dataset is returned rather than a wrapper;
     * otherwise a SlicedDatasetView over the given indices is returned.
     */
    public static Dataset sliceView(Dataset dataset,
                                    int[] rowIndices,
                                    int[] columnIndices) {
        return (rowIndices == null && columnIndices == null)
            ? dataset
            : new SlicedDatasetView(dataset, rowIndices, columnIndices);
    }

    /**
     * Column-major flattening: cell (i, j) goes to i + j*nrows. With 3 rows, cell (1, 2) lands at
     * index 7.
     */
    public static float[] toColumnMajorArray(Dataset dataset) {
        final float[] array = new float[dataset.getColumnCount() * dataset.getRowCount()];
        for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; ++j) {
            for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
                array[i + j * nrows] = dataset.getValue(i, j);
            }
        }
        return array;
    }

    /**
     * Returns a TransposedDataset wrapper around the dataset.
     */
    public static Dataset transposeView(Dataset dataset) {
        return new TransposedDataset(dataset);
    }

    /**
     * Rows are joined by newline, with no trailing newline, and values by a comma with no space.
     */
    public static String valuesToString(Dataset dataset) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
            if (i > 0) {
                sb.append("\n");
            }
            for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; ++j) {
                if (j > 0) {
                    sb.append(",");
                }
                sb.append(Formatter.format(dataset.getValue(i, j)));
            }
        }
        return sb.toString();
    }

    /**
     * Robust z-score of each row in place: (value - median) / MAD of that row. For example, with
     * median 10 and MAD 2, a value of 20 becomes 5.
     */
    public static void zscore(Dataset dataset) {
        Median medianFunction = new Median();
        MedianAbsoluteDeviation madFunction = new MedianAbsoluteDeviation();
        DatasetRowView rowView = new DatasetRowView(dataset);
        // Median and MAD are computed before the row is overwritten, which matters because the row
        // view reads the same cells that are then written.
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
            rowView.setIndex(i);
            float median = medianFunction.evaluate(rowView);
            float mad = madFunction.evaluate(rowView);
            for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; ++j) {
                float val = dataset.getValue(i, j);
                // A zero MAD gives float division by zero: ±Infinity for values away from the
                // median and NaN at the median.
                float z = (val - median) / mad;
                dataset.setValue(i, j, z);
            }
        }
    }

    /**
     * The same row-wise robust z-score, but with the MAD floored at minMad and each result clamped
     * to [-maxZ, maxZ].
     */
    public static void zscore(Dataset dataset, float minMad, float maxZ) {
        Median medianFunction = new Median();
        MedianAbsoluteDeviation madFunction = new MedianAbsoluteDeviation();
        DatasetRowView rowView = new DatasetRowView(dataset);
        for (int i = 0, nrows = dataset.getRowCount(); i < nrows; ++i) {
            rowView.setIndex(i);
            float median = medianFunction.evaluate(rowView);
            float mad = madFunction.evaluate(rowView);
            // A NaN or too-small MAD is replaced by minMad; for example, with minMad 0.1, a MAD of
            // 0 becomes 0.1 and avoids division by zero.
            if (Float.isNaN(mad) || mad < minMad) {
                mad = minMad;
            }
            for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; ++j) {
                float val = dataset.getValue(i, j);
                float z = (val - median) / mad;
                // Clamping: with median 10, MAD 2 and maxZ 3, a value of 20 gives z = 5, which is
                // stored as 3.
                if (z < -maxZ) {
                    z = -maxZ;
                }
                if (z > maxZ) {
                    z = maxZ;
                }
                dataset.setValue(i, j, z);
            }
        }
    }

}
