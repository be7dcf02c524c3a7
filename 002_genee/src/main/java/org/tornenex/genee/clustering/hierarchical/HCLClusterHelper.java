package org.tornenex.genee.clustering.hierarchical;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import org.tornenex.genee.clustering.hierarchical.algorithm.HCLCluster;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Identifier;
import org.tornenex.genee.matrix.SlicedDatasetView;

/**
 * Clusters the rows and/or the columns of a dataset hierarchically, within groups of equal
 * metadata values when group-by fields are given, and keeps the orders and dendrograms. Rows are
 * clustered when a row metric or a row distance matrix is given, columns likewise.
 */
public class HCLClusterHelper {
    private Dendrogram rowDendrogram;
    private Dendrogram columnDendrogram;
    private int[] rowOrder;
    private int[] columnOrder;
    private Map<Identifier, TIntArrayList> groupByToRowIndices;
    private Map<Identifier, TIntArrayList> groupByToColumnIndices;

    public HCLClusterHelper(Dataset dataset, DistanceFunction rowMetric, String[] groupRowsBy, LinkageMethod rowLinkage,
            DistanceFunction columnMetric, String[] groupColumnsBy, LinkageMethod columnLinkage) {
        this(dataset, null, null, rowMetric, false, groupRowsBy, rowLinkage, columnMetric, false, groupColumnsBy,
                columnLinkage);
    }

    /**
     * @param rowDistances precomputed distances between rows as a lower triangle (row i holds the
     *            distances to rows 0 to i - 1), used instead of a row metric
     * @param columnDistances the same for columns
     * @param rowsLikeColumns when rows are not clustered, they take the columns' order and
     *            dendrogram
     * @param columnsLikeRows when columns are not clustered, they take the rows' order and
     *            dendrogram
     */
    public HCLClusterHelper(Dataset dataset, float[][] rowDistances, float[][] columnDistances,
            DistanceFunction rowMetric, boolean rowsLikeColumns, String[] groupRowsBy, LinkageMethod rowLinkage,
            DistanceFunction columnMetric, boolean columnsLikeRows, String[] groupColumnsBy,
            LinkageMethod columnLinkage) {
        DistanceFunction metric = rowDistances != null ? new LowerTriangleDistance(rowDistances) : rowMetric;
        if (metric != null) {
            Result r = cluster(dataset, metric, groupRowsBy, rowLinkage);
            rowOrder = r.order;
            rowDendrogram = r.dendrogram;
            groupByToRowIndices = r.groupByToIndices;
        }
        metric = columnDistances != null ? new LowerTriangleDistance(columnDistances) : columnMetric;
        if (metric != null) {
            Result r = cluster(DatasetUtil.transposeView(dataset), metric, groupColumnsBy, columnLinkage);
            columnOrder = r.order;
            columnDendrogram = r.dendrogram;
            groupByToColumnIndices = r.groupByToIndices;
        }
        if (columnsLikeRows && columnOrder == null) {
            columnOrder = rowOrder;
            columnDendrogram = rowDendrogram;
            groupByToColumnIndices = groupByToRowIndices;
        }
        if (rowsLikeColumns && rowOrder == null) {
            rowOrder = columnOrder;
            rowDendrogram = columnDendrogram;
            groupByToRowIndices = groupByToColumnIndices;
        }
    }

    public Dendrogram getColumnDendrogram() {
        return columnDendrogram;
    }

    /**
     * @return the column indices in dendrogram order, or null when columns were not clustered
     */
    public int[] getColumnOrder() {
        return columnOrder;
    }

    /**
     * @return the column indices of each group, or null when columns were not grouped
     */
    public Map<Identifier, TIntArrayList> getGroupByToColumnIndices() {
        return groupByToColumnIndices;
    }

    public Map<Identifier, TIntArrayList> getGroupByToRowIndices() {
        return groupByToRowIndices;
    }

    public Dendrogram getRowDendrogram() {
        return rowDendrogram;
    }

    public int[] getRowOrder() {
        return rowOrder;
    }

    private static Result cluster(Dataset dataset, DistanceFunction metric, String[] groupBy, LinkageMethod linkage) {
        if (linkage == null) {
            linkage = LinkageMethod.AVERAGE_LINKAGE;
        }
        Result r = new Result();
        if (groupBy != null) {
            GroupBy g = new GroupBy(dataset, groupBy, metric, linkage);
            r.order = g.reorderedIndices;
            r.dendrogram = g.groupByDendrogram;
            r.groupByToIndices = g.groupByToRowIndices;
        } else {
            HCLCluster hcl = new HCLCluster(dataset, linkage, metric);
            r.order = hcl.getIndices();
            StringWriter gtr = new StringWriter();
            hcl.writeAtrGtr(new PrintWriter(gtr));
            try {
                r.dendrogram = new AtrGtrDendrogram(hcl.getReorderedIds(),
                        new AtrGtrDendrogram.BufferedReaderDendrogramReader(new BufferedReader(new StringReader(gtr.toString()))),
                        0, metric, linkage);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return r;
    }

    private static class Result {
        int[] order;
        Dendrogram dendrogram;
        Map<Identifier, TIntArrayList> groupByToIndices;
    }

    /**
     * Reads distances from a lower triangle indexed by the items of the full dataset; a sliced
     * dataset (a group) is mapped back to those items.
     */
    private static class LowerTriangleDistance implements DistanceFunction {
        private float[][] distances;

        LowerTriangleDistance(float[][] distances) {
            this.distances = distances;
        }

        public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
            if (dataset instanceof SlicedDatasetView && ((SlicedDatasetView) dataset).getRowIndices() != null) {
                int[] indices = ((SlicedDatasetView) dataset).getRowIndices();
                row1 = indices[row1];
                row2 = indices[row2];
            }
            return row1 == row2 ? 0 : row1 > row2 ? distances[row1][row2] : distances[row2][row1];
        }
    }
}
