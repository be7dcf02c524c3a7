/*
 * Sort keys that turn a row or column index into a Comparable for the project's sorting. Most of
 * them build their data in init(project), after super.init has set the inherited dataset, and
 * getValue then reads that data per index; getValue before init fails on a null field. Several
 * keys reuse one mutable view, repositioning it on each getValue call. Where equals and hashCode
 * are overridden, keys built from the same name, function or indices compare equal, so duplicates
 * can be detected.
 */
package org.tornenex.genee.heatmap;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.marker.permutation.PermutationGenerator;
import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.bivariate.PearsonCorrelation;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetColumnView;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.FloatList;
import org.tornenex.genee.matrix.FloatListAdapter;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.TransformedDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class SortKeys
{
    /**
     * Only a holder for the nested key classes; it is never instantiated.
     */
    private SortKeys()
    {
    }

    /**
     * Compute the correlation of all rows against a column of metadata.
     */
    public static class CorrelationSortKey extends AbstractProjectSortKey
    {
        /**
         * Created once per key and reused for every row evaluated.
         */
        private PearsonCorrelation correlation = new PearsonCorrelation();

        private DatasetRowView datasetRowView;

        private FloatList floatList;

        private String metadataColumnName;

        private Vector vector;

        /**
         * @param metadataColumnName the name of the column of metadata to compute the correlation with.
         */
        public CorrelationSortKey(String metadataColumnName, SortOrder sortOrder)
        {
            super(sortOrder);
            this.metadataColumnName = metadataColumnName;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof CorrelationSortKey)
            {
                CorrelationSortKey sortKey = (CorrelationSortKey) obj;
                // Equality uses the metadata name alone, so two keys with different sort orders
                // are still equal.
                return metadataColumnName.equals(sortKey.metadataColumnName);
            }
            else
            {
                return false;
            }
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            // The shared row view is moved to the requested row, and the metadata values are then
            // correlated with that row's values.
            datasetRowView.setIndex(index);
            return correlation.evaluate(floatList, datasetRowView);
        }

        public String getVectorName()
        {
            return metadataColumnName;
        }

        @Override
        public int hashCode()
        {
            return metadataColumnName.hashCode();
        }

        @Override
        public void init(Project project)
        {
            super.init(project);
            MetadataModel metadata = project.getOriginalDataset().getColumnMetadata();
            datasetRowView = new DatasetRowView(dataset);
            // A missing name is reported with the full list of available metadata names rather
            // than failing later on a null vector.
            int index = metadata.getColumnIndex(metadataColumnName);
            if (index == -1)
            {
                throw new IllegalArgumentException("" + metadataColumnName + " not found in " + " column metadata. " +
                    "Names are: " + MetadataUtil.getNames(metadata) + ".");
            }
            vector = metadata.get(index);
            // The float list is built once here and reused for every row's correlation.
            floatList = VectorUtil.asFloatList(vector);
        }

        @Override
        public String toString()
        {
            return "Correlation with " + metadataColumnName;
        }
    }

    public static class CustomSortKey extends AbstractProjectSortKey
    {
        /**
         * Maps an original index to its position in the supplied order.
         */
        private Map<Integer, Integer> map = new HashMap<Integer, Integer>();

        public CustomSortKey(int[] order)
        {
            this(order, SortOrder.CUSTOM);
        }

        public CustomSortKey(int[] order, SortOrder sortOrder)
        {
            super(sortOrder);
            int length = order.length;
            for (int i = 0; i < length; i++)
            {
                // For order {2,0,1} this stores 2→0, 0→1 and 1→2, so getValue(0) returns 1. A
                // repeated index keeps its last position.
                map.put(order[i], i);
            }
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            // An index absent from the order yields null.
            return map.get(index);
        }

        @Override
        public String toString()
        {
            return "Custom";
        }
    }

    public static class FunctionColumn extends AbstractProjectSortKey
    {
        private FloatListFunction function;
        private DatasetColumnView view;

        public FunctionColumn(FloatListFunction function, SortOrder sortOrder)
        {
            super(sortOrder);
            this.function = function;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof FunctionColumn)
            {
                FunctionColumn sortKey = (FunctionColumn) obj;
                // Keys are equal when their functions render to the same string, whatever the sort
                // order.
                return function.toString().equals(sortKey.function.toString());
            }
            else
            {
                return false;
            }
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            // One column view is repositioned for each call, and the function summarises that
            // whole column.
            view.setIndex(index);
            return function.evaluate(view);
        }

        @Override
        public int hashCode()
        {
            return function.toString().hashCode();
        }

        @Override
        public void init(Project project)
        {
            super.init(project);
            view = new DatasetColumnView(dataset);
        }

        @Override
        public String toString()
        {
            return function.toString();
        }
    }

    public static class FunctionRow extends AbstractProjectSortKey
    {
        private FloatListFunction function;
        private DatasetRowView view;

        public FunctionRow(FloatListFunction function, SortOrder sortOrder)
        {
            super(sortOrder);
            this.function = function;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof FunctionRow)
            {
                FunctionRow sortKey = (FunctionRow) obj;
                // The comparison is null-safe on the two strings.
                return Objects.equal(function.toString(), sortKey.function.toString());
            }
            else
            {
                return false;
            }
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            // The row view is repositioned to the given row before the function evaluates it.
            view.setIndex(index);
            return function.evaluate(view);
        }

        @Override
        public int hashCode()
        {
            return function.toString().hashCode();
        }

        @Override
        public void init(Project project)
        {
            super.init(project);
            view = new DatasetRowView(dataset);
        }

        @Override
        public String toString()
        {
            // A null function renders as an empty string here, unlike FunctionColumn.
            return function != null ? function.toString() : "";
        }
    }

    public static class SelectedIndicesFirstSortKey extends AbstractProjectSortKey
    {
        private Set<Integer> indices;

        public SelectedIndicesFirstSortKey(Set<Integer> indices)
        {
            this(indices, SortOrder.CUSTOM);
        }

        public SelectedIndicesFirstSortKey(Set<Integer> indices, SortOrder sortOrder)
        {
            super(sortOrder);
            this.indices = indices;
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            // Indices in the set map to -1 and all others to themselves, so an ascending sort puts
            // the set first. For the set {3,5}, index 3 gives -1 and index 0 gives 0, and all set
            // members tie at -1.
            return indices.contains(index) ? -1 : index;
        }

        @Override
        public String toString()
        {
            return "Specified indices 1st";
        }
    }

    public static class SortByInvariantLevelFlips extends AbstractProjectSortKey
    {
        private int numberOfLevels;
        private int[] order;

        public SortByInvariantLevelFlips(int numberOfLevels)
        {
            super(SortOrder.CUSTOM);
            this.numberOfLevels = numberOfLevels;
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            // Returns this row's position in the list built by init.
            return order[index];
        }

        @Override
        public void init(Project project)
        {
            super.init(project);
            // The generator works over the level positions, and each permutation is mapped through
            // levels so the compared values run from 1 to numberOfLevels.
            PermutationGenerator permutationGenerator = new PermutationGenerator(numberOfLevels);
            int[] levels = new int[numberOfLevels];
            for (int i = 0; i < levels.length; i++)
                levels[i] = i + 1;
            order = new int[dataset.getRowCount()];
            // Every slot starts at the row count, which is above any position assigned below, so
            // unmatched rows rank after all matched ones.
            Arrays.fill(order, dataset.getRowCount());
            int rowSortOrderIndex = 0;
            // For each permutation in generator order, appends every row whose values equal it
            // column by column. Rows matching none keep the row count and sort after the listed
            // rows.
            while (permutationGenerator.hasMore())
            {
                int[] indices = permutationGenerator.getNext();
                int[] values = new int[indices.length];
                for (int i = 0; i < indices.length; i++)
                    values[i] = levels[indices[i]];
                int rows = dataset.getRowCount();
                for (int i = 0; i < rows; i++)
                {
                    boolean eq = true;
                    int cols = dataset.getColumnCount();
                    for (int j = 0; j < cols; j++)
                    {
                        // Each cell's first object value must be an Integer for this cast.
                        int rank = (Integer) dataset.getObjectValue(i, j, 0);
                        if (rank != values[j])
                        {
                            eq = false;
                            break;
                        }
                    }
                    if (eq)
                        order[i] = rowSortOrderIndex++;
                }
            }

        }

        @Override
        public String toString()
        {
            return "Invariant Levels";
        }
    }

    public static class SortByValues extends AbstractProjectSortKey
    {
        private int[] originalRowOrColumnIndices;
        private DatasetRowView rowView;
        private boolean sortRows;
        private FloatListFunction summaryFunction;
        private float threshold;

        public SortByValues(Project project, int originalRowOrColumnIndex, SortOrder sortOrder, boolean sortRows)
        {
            // The single-index form summarises with Mean and uses NaN as the threshold, so no
            // thresholding is applied.
            this(project, new int[]{originalRowOrColumnIndex}, sortOrder, new Mean(), Float.NaN, sortRows);
        }

        public SortByValues(Project project, int[] originalRowOrColumnIndices, SortOrder sortOrder,
                            FloatListFunction summaryFunction, float threshold, boolean sortRows)
        {
            super(sortOrder);
            this.sortRows = sortRows;
            this.originalRowOrColumnIndices = originalRowOrColumnIndices;
            this.summaryFunction = summaryFunction;
            this.threshold = threshold;
            // init runs in the constructor, so the key is usable as soon as it is built.
            init(project);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof SortByValues)
            {
                SortByValues sortKey = (SortByValues) obj;
                // Equality looks only at the index array, so keys over the same indices are equal
                // whatever their function, threshold or direction.
                return Arrays.equals(originalRowOrColumnIndices, sortKey.originalRowOrColumnIndices);
            }
            else
            {
                return false;
            }
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            rowView.setIndex(index);
            // The view is moved to the item being sorted, and the summary function reduces it to
            // one value.
            return summaryFunction.evaluate(rowView);
        }

        @Override
        public int hashCode()
        {
            return Arrays.hashCode(originalRowOrColumnIndices);
        }

        @Override
        public void init(Project project)
        {
            super.init(project);
            // For column sorting the dataset is transposed, so columns become rows and the same
            // row view serves both cases.
            Dataset d = sortRows ? dataset : DatasetUtil.transposeView(dataset);
            // A non-NaN threshold wraps the data in a TransformedDataset that receives the
            // threshold as both of its bounds.
            rowView = new DatasetRowView(Float.isNaN(threshold) ? d : new TransformedDataset(d, false, false, false,
                threshold, threshold, false));
            // The view is restricted to the stored indices, and this holds for every later
            // setIndex call.
            rowView.setIndices(originalRowOrColumnIndices);
        }

        @Override
        public String toString()
        {
            if (dataset == null)
                return "";
            Dataset d = sortRows ? dataset : DatasetUtil.transposeView(dataset);
            StringBuilder sb = new StringBuilder();
            int nindices = originalRowOrColumnIndices.length;
            int length = originalRowOrColumnIndices.length;
			for (int i = 0; i < length; i++)
			{
				if (i > 0)
					sb.append(", ");
                int index = originalRowOrColumnIndices[i];
                // With two or more indices each label is bracketed, giving "[a], [b]". A single
                // index prints bare.
                if (nindices > 1)
                    sb.append("[");
                sb.append(ToStringUtil.toString(d.getColumnMetadata(), index));
                if (nindices > 1)
                    sb.append("]");
            }
            return sb.toString();
        }
    }

    private static class ComparableFloatListNansAtEnd extends FloatListAdapter implements
        Comparable<FloatList>
    {
        public ComparableFloatListNansAtEnd(FloatList list)
        {
            super(list);
        }

        @Override
        public int compareTo(FloatList o)
        {
            // NaN values are compared as negative infinity, so a NaN is less than any number.
            float nan = Float.NEGATIVE_INFINITY;
            // Only the shared prefix is compared, so lists that agree on it compare as 0 even when
            // their lengths differ.
            int size = Math.min(size(), o.size());
            for (int i = 0; i < size; i++)
            {
                float f1 = getValue(i);
                if (Float.isNaN(f1))
                    f1 = nan;
                float f2 = o.getValue(i);
                if (Float.isNaN(f2))
                    f2 = nan;
                int val = Float.compare(f1, f2);
                if (val != 0)
                    return val;
            }
            return 0;
        }
    }

    public static class WaterFallSortKey extends AbstractProjectSortKey
    {
        public WaterFallSortKey(Project project, SortOrder sortOrder)
        {
            super(sortOrder);
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            // A fresh view and wrapper are made on each call, so the returned values do not share
            // state. Columns then compare element by element over the sliced rows.
            DatasetColumnView view = new DatasetColumnView(dataset);
            view.setIndex(index);
            ComparableFloatListNansAtEnd c = new ComparableFloatListNansAtEnd(view);
            return c;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Every waterfall key equals every other, and the constant hash code keeps hashing
            // consistent with that.
            if (obj instanceof WaterFallSortKey)
                return true;
            else
                return false;
        }

        @Override
        public int hashCode()
        {
            return 11;
        }

        @Override
        public void init(Project project)
        {
            super.init(project);
            // The inherited dataset is replaced by a slice limited to the project's model row
            // indices, so later comparisons use only those rows.
            dataset = DatasetUtil.sliceView(dataset, project.getModelRowIndices(false, false), null);
        }

        @Override
        public String toString()
        {
            return "Waterfall";
        }
    }

    public static class VectorSortKey extends AbstractProjectSortKey
    {
        private String metadataColumnName;
        private boolean rows;
        private Vector vector;

        public VectorSortKey(String metadataColumnName, SortOrder sortOrder, boolean rows)
        {
            super(sortOrder);
            this.metadataColumnName = metadataColumnName;
            this.rows = rows;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof VectorSortKey)
            {
                VectorSortKey sortKey = (VectorSortKey) obj;
                // Equality also requires the same row-or-column side, while hashCode uses only the
                // name; equal keys still share a hash.
                return metadataColumnName.equals(sortKey.metadataColumnName) && rows == sortKey.rows;
            }
            else
            {
                return false;
            }
        }

        @Override
        public Comparable<?> getValue(int index)
        {
            // The cast assumes the metadata value is Comparable.
            return (Comparable<?>) vector.getValue(index);
        }

        public Vector getVector()
        {
            return vector;
        }

        public String getVectorName()
        {
            return metadataColumnName;
        }

        @Override
        public int hashCode()
        {
            return metadataColumnName.hashCode();
        }

        @Override
        public void init(Project project)
        {
            super.init(project);
            // The rows flag picks row metadata or column metadata, and the name is looked up
            // there.
            MetadataModel metadata = rows ? project.getOriginalDataset().getRowMetadata() : project
                .getOriginalDataset().getColumnMetadata();
            int index = metadata.getColumnIndex(metadataColumnName);
            if (index == -1)
            {
                throw new IllegalArgumentException(metadataColumnName + " not found in " + (rows ? "row" : "column") +
                    " metadata. Names are: " + MetadataUtil.getNames(metadata) + ".");
            }
            vector = metadata.get(index);
        }

        @Override
        public String toString()
        {
            return metadataColumnName;
        }
    }
}
