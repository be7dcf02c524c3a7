/*
 * Collapses a dataset's rows into one row per group. A group is the rows that share a key built
 * from the chosen row metadata fields, or every row when no fields are chosen. Settings come from
 * the constructor or the setters. execute builds the groups, can drop groups whose rows don't
 * correlate, and merges each group column by column or by keeping one row. It then calls
 * setMetadata to label the new rows. Both steps walk the same group map in the same order, so
 * output row n and its metadata describe the same group.
 */
package org.tornenex.genee.math.stat;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.math.stat.function.Max;
import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.Median;
import org.tornenex.genee.math.stat.function.Min;
import org.tornenex.genee.math.stat.function.StandardDeviation;
import org.tornenex.genee.math.stat.function.Sum;
import org.tornenex.genee.math.stat.function.TrimmedMean;
import org.tornenex.genee.math.stat.function.bivariate.BivariateFloatListFunction;
import org.tornenex.genee.math.stat.function.bivariate.PearsonCorrelation;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.FloatList;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class CollapseDataset
{
    /**
     * Used when no method is passed in; the constructor replaces it.
     */
    private CollapseMethodOption collapseMethod = CollapseMethodOption.MAX;
    private Dataset dataset;
    private String[] collapseToFields;

    private int trimmedMeanL;
    /**
     * Pearson threshold a group must reach at least once to survive the correlation filter.
     */
    private float minCorrelation = 0.6f;
    private boolean removeNulls = true;
    private boolean removeProbeSetsWithCorrelationLessThanMinCorrelation = false;
    private int trimmedMeanS;
    /**
     * Rebuilt at the start of each execute, so it is null until the first run and holds only the
     * last run's dropped keys.
     */
    private List<Object> removeMinCorrelationSymbols;

    public CollapseDataset()
    {
    }

    public CollapseDataset(Dataset dataset, String[] collapseTo, CollapseMethodOption collapseMethodOption)
    {
        this.dataset = dataset;
        collapseToFields = collapseTo;
        collapseMethod = collapseMethodOption;
    }

    public Dataset execute()
    {
        removeMinCorrelationSymbols = new ArrayList<Object>();

        Map<Identifier, TIntArrayList> collapseToFieldsToDatasetRowIndices;

        // With no key fields, every row goes into one group under a fresh Identifier, so the
        // output has a single row.
        if (collapseToFields.length == 0)
        {
            collapseToFieldsToDatasetRowIndices = new HashMap<Identifier, TIntArrayList>();
            TIntArrayList indices = new TIntArrayList();
            int length = dataset.getRowCount();
            for (int i = 0; i < length; i++)
                indices.add(i);
            collapseToFieldsToDatasetRowIndices.put(new Identifier<Object>(), indices);
        }
        else
        {
            collapseToFieldsToDatasetRowIndices = VectorUtil.createValuesToIndicesMap(
                    MetadataUtil.getVectors(dataset.getRowMetadata(), collapseToFields));
            System.out.println(collapseToFieldsToDatasetRowIndices.size());
        }

        // A group passes once any pair of its rows reaches minCorrelation. For example, with rows
        // r0, r1, r2 where only r2 and r0 reach 0.7 and the threshold is 0.6, the pair (i=2, j=0)
        // passes the group. Single-row groups never run the inner loop, but the size check below
        // keeps them.
        if (removeProbeSetsWithCorrelationLessThanMinCorrelation)
        {
            BivariateFloatListFunction function = new PearsonCorrelation();

            // Two row views are moved with setIndex instead of building a list per row.
            DatasetRowView list1 = new DatasetRowView(dataset);
            DatasetRowView list2 = new DatasetRowView(dataset);

            for (Iterator<Identifier> it = collapseToFieldsToDatasetRowIndices.keySet().iterator(); it.hasNext(); )
            {
                Identifier collapseToValue = it.next();
                TIntArrayList indices = collapseToFieldsToDatasetRowIndices.get(collapseToValue);
                boolean passed = false;
                int length = indices.size();
                for (int i = 0; i < length && !passed; i++)
                {
                    int index = indices.getQuick(i);
                    list1.setIndex(index);
                    for (int j = 0; j < i; j++)
                    {
                        int index2 = indices.getQuick(j);
                        list2.setIndex(index2);
                        float corr = function.evaluate(list1, list2);
                        if (corr >= minCorrelation)
                        {
                            passed = true;
                            break;
                        }
                    }
                }
                if (indices.size() > 1 && !passed)
                {
                    removeMinCorrelationSymbols.add(collapseToValue);
                    // Removing through the iterator is what lets the map shrink while its key set
                    // is being walked.
                    it.remove();
                }
            }
        }

        int columns = dataset.getColumnCount();
        // One output row per group left after filtering, with the source's column count.
        Dataset collapsedDataset = new RowMajorArray2DDataset("Collapsed",
                collapseToFieldsToDatasetRowIndices.size(), columns);


        int rowIndex = 0;

        // This overwrites the stored trimmed-mean settings, so a later run with TRIMMED_MEAN on
        // this object needs them set again.
        if (collapseMethod != CollapseMethodOption.TRIMMED_MEAN)
            trimmedMeanL = trimmedMeanS = 0;

        // Output rows are filled in key-set order, and setMetadata relies on walking the same
        // order. The map must not gain or lose keys between the two loops.
        for (Iterator<Identifier> geneSymbolsIterator = collapseToFieldsToDatasetRowIndices.keySet().iterator();
             geneSymbolsIterator.hasNext(); )
        {
            Identifier collapseToValue = geneSymbolsIterator.next();
            TIntArrayList rowIndices = collapseToFieldsToDatasetRowIndices.get(collapseToValue);
            int nrows = rowIndices.size();

            // A single row is copied as is, whatever the method.
            if (nrows == 1)
            {
                int index = rowIndices.getQuick(0);

                for (int j = 0; j < columns; j++)
                    collapsedDataset.setValue(rowIndex, j, dataset.getValue(index, j));
            }
            else if (collapseMethod == CollapseMethodOption.MEDIAN_POLISH)
            {
                // Copies the group into an nrows by columns block for median polish. The result is
                // read as one value per column, r[j].
                float[][] array = new float[nrows][columns];
                for (int i = 0; i < nrows; i++)
                {
                    int index = rowIndices.getQuick(i);
                    for (int j = 0; j < columns; j++)
                    {
                        float value = dataset.getValue(index, j);
                        array[i][j] = value;
                    }
                }

                float[] r = MedianPolish.medianPolish(new RowMajorArray2DDataset("", array));

                for (int j = 0; j < columns; j++)
                    collapsedDataset.setValue(rowIndex, j, r[j]);
            }
            else if (collapseMethod == CollapseMethodOption.MAX_AVERAGE_PROBE ||
                    collapseMethod == CollapseMethodOption.MAX_MEDIAN_PROBE)
            {
                // Keeps the one row whose mean or median across columns is highest. Because the
                // comparison is strict, a tie keeps the earlier row, and a group without values
                // keeps its first row.
                FloatListFunction stat = collapseMethod == CollapseMethodOption.MAX_AVERAGE_PROBE ?
                        (new Mean()) : (new Median());

                // One buffer and its list view are refilled for each row.
                float[] array = new float[columns];
                ArrayFloatList list = new ArrayFloatList(array);
                int probeIndex = rowIndices.getQuick(0);
                // A row whose statistic is NaN never compares greater, so it is never picked
                // unless it is the first row.
                float max = -Float.MAX_VALUE;
                for (int i = 0; i < nrows; i++)
                {
                    int index = rowIndices.getQuick(i);
                    for (int j = 0; j < columns; j++)
                    {
                        float d = dataset.getValue(index, j);
                        array[j] = d;
                    }
                    float meanOrMedian = stat.evaluate(list);
                    if (meanOrMedian > max)
                    {
                        max = meanOrMedian;
                        probeIndex = index;
                    }
                }

                for (int j = 0; j < columns; j++)
                    collapsedDataset.setValue(rowIndex, j, dataset.getValue(probeIndex, j));

                // The group's index list is cut down to the chosen row, so setMetadata then
                // reports only that row's metadata values.
                rowIndices.clear();
                rowIndices.add(probeIndex);
            }
            else
            {
                // Each output cell is the chosen statistic over the group's values in that column.
                // For example, MEAN over rows [1, 2] and [3, 6] gives [2, 4].
                FloatListFunction function;

                if (collapseMethod == CollapseMethodOption.MEAN)
                    function = new Mean();
                else if (collapseMethod == CollapseMethodOption.SUM)
                    function = new Sum();
                else if (collapseMethod == CollapseMethodOption.MEDIAN)
                    function = new Median();
                else if (collapseMethod == CollapseMethodOption.MAX)
                    function = new Max();
                else if (collapseMethod == CollapseMethodOption.MAX_ABS)
                {
                    // Returns the signed value with the largest magnitude, skipping NaN. For
                    // example, {3, -5, NaN} gives -5, and {-5, 5} gives -5 because the first one
                    // found wins. An all-NaN or empty list gives NaN.
                    function = new FloatListFunction()
                    {
                        public float evaluate(FloatList list)
                        {
                            // Starting absMax below zero lets a list of only zeros return 0 rather
                            // than NaN.
                            float max = Float.NaN;
                            float absMax = -Float.MAX_VALUE;
                            int size = list.size();
                            for (int i = 0; i < size; i++)
                            {
                                float val = list.getValue(i);
                                if (!Float.isNaN(val))
                                {
                                    float absVal = Math.abs(val);
                                    if (absVal > absMax)
                                    {
                                        absMax = absVal;
                                        max = val;
                                    }
                                }
                            }
                            return max;
                        }
                    };
                }
                else if (collapseMethod == CollapseMethodOption.MIN)
                    function = new Min();
                else if (collapseMethod == CollapseMethodOption.TRIMMED_MEAN)
                    function = new TrimmedMean(trimmedMeanS, trimmedMeanL);
                else if (collapseMethod == CollapseMethodOption.STANDARD_DEVIATION)
                    function = new StandardDeviation();
                else
                    throw new RuntimeException();

                // Sized to the group and refilled for each column.
                float[] array = new float[nrows];
                ArrayFloatList list = new ArrayFloatList(array);

                for (int j = 0; j < columns; j++)
                {
                    for (int i = 0; i < nrows; i++)
                        array[i] = dataset.getValue(rowIndices.getQuick(i), j);

                    float value = function.evaluate(list);

                    collapsedDataset.setValue(rowIndex, j, value);
                }
            }

            rowIndex++;
        }

        // Columns are not merged, so their metadata carries over unchanged.
        MetadataUtil.copy(dataset.getColumnMetadata(), collapsedDataset.getColumnMetadata());
        setMetadata(dataset.getRowMetadata(), collapsedDataset.getRowMetadata(), collapseToFields,
                collapseToFieldsToDatasetRowIndices);

        return collapsedDataset;
    }

    /**
     * Adds one row-metadata vector per source vector, then fills one entry per group, walking the
     * groups in the order execute wrote them. Key fields keep their class and properties and take
     * the group's first row value. Every other field becomes String and holds the group's distinct
     * values joined by ", ". For example, a field with values a, b, a in one group becomes "a, b",
     * in HashSet order.
     */
    public static void setMetadata(MetadataModel sourceMetadata, MetadataModel collapsedMetadata,
                                   String[] collapseToFields,
                                   Map<Identifier, TIntArrayList> collapseToFieldsToDatasetRowIndices)
    {
        Set<String> collapseToFieldsSet = new HashSet<String>(Arrays.asList(collapseToFields));

        for (int i = 0; i < sourceMetadata.getMetadataCount(); i++)
        {
            Vector v = sourceMetadata.get(i);
            // The vector is first added with the source class and then switched to String for
            // non-key fields, because those fields will hold joined text.
            Vector dest = collapsedMetadata.add(v.getName(), v.getColumnClass());
            if (!collapseToFieldsSet.contains(v.getName()))
                dest.setColumnClass(String.class);
            else
                VectorUtil.copyProperties(v, dest);
        }

        int collapseDatasetRowIndex = 0;

        //set metadata values
        List<String> allFields = new ArrayList<String>(MetadataUtil.getNames(collapsedMetadata));

        for (Object collapseToValue : collapseToFieldsToDatasetRowIndices.keySet())
        {
            TIntArrayList indices = collapseToFieldsToDatasetRowIndices.get(collapseToValue);
            int nfields = allFields.size();
            for (int i = 0; i < nfields; i++)
            {
                String field = allFields.get(i);
                // Requires every group to hold at least one row index.
                int index0 = indices.getQuick(0);
                Vector sourceVector = sourceMetadata.get(field);
                Object value = sourceVector.getValue(index0);
                int collapsedIdx = collapsedMetadata.getColumnIndex(field);

                if (collapsedIdx != -1)
                {
                    if (collapseToFieldsSet.contains(sourceVector.getName()))
                        collapsedMetadata.get(collapsedIdx).setValue(collapseDatasetRowIndex, value);
                    else
                    {
                        // A HashSet drops repeated values, and its order sets the order of the
                        // joined text.
                        Collection<Object> values = new HashSet<Object>();
                        int nindices = indices.size();
                        for (int n = 0; n < nindices; n++)
                            values.add(sourceVector.getValue(indices.getQuick(n)));
                        collapsedMetadata.get(collapsedIdx).setValue(collapseDatasetRowIndex,
                                ToStringUtil.toString(values, ", "));
                    }
                }
            }

            collapseDatasetRowIndex++;
        }

        // When the source has no row metadata, rows get an "Id" field numbered from 1 so they can
        // still be told apart.
        if (collapsedMetadata.getMetadataCount() == 0)
        {
            Vector ids = MetadataUtil.addRowVector(collapsedMetadata, "Id", String.class);
            int size = ids.size();
            for (int i = 0; i < size; i++)
                ids.setValue(i, "" + (i + 1));
        }
    }

    public CollapseMethodOption getCollapseMethod()
    {
        return collapseMethod;
    }

    public float getMinCorrelation()
    {
        return minCorrelation;
    }

    /**
     * Keys of groups dropped by the correlation filter in the last execute.
     */
    public List<Object> getRemoveMinCorrelationSymbols()
    {
        return removeMinCorrelationSymbols;
    }

    public boolean isRemoveNulls()
    {
        return removeNulls;
    }

    public boolean isRemoveProbeSetsWithCorrelationLessThanMinCorrelation()
    {
        return removeProbeSetsWithCorrelationLessThanMinCorrelation;
    }

    public void setCollapseMethod(CollapseMethodOption collapseMethod)
    {
        this.collapseMethod = collapseMethod;
    }

    public void setCollapseTo(String[] collapseTo)
    {
        this.collapseToFields = collapseTo;
    }

    public void setDataset(Dataset dataset)
    {
        this.dataset = dataset;
    }

    public void setMinCorrelation(float minCorrelation)
    {
        this.minCorrelation = minCorrelation;
    }

    public void setRemoveNulls(boolean removeNulls)
    {
        this.removeNulls = removeNulls;
    }

    public void setRemoveProbeSetsWithCorrelationLessThanMinCorrelation(boolean removeProbeSetsWithCorrelationLessThanMinCorrelation)
    {
        this.removeProbeSetsWithCorrelationLessThanMinCorrelation = removeProbeSetsWithCorrelationLessThanMinCorrelation;
    }

    /**
     * s and l are passed in that order to the TrimmedMean constructor. They apply only while the
     * method is TRIMMED_MEAN, because execute clears them for any other method.
     */
    public void setTrimmedMean(int s, int l)
    {
        this.trimmedMeanS = s;
        this.trimmedMeanL = l;
    }

    public void setTrimmedMeanL(int l)
    {
        this.trimmedMeanL = l;
    }

    public void setTrimmedMeanS(int s)
    {
        this.trimmedMeanS = s;
    }
}
