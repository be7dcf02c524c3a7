/*
 * Orders dataset rows by groups that share the same values in the named row-metadata vectors, and
 * builds one dendrogram per group. Each group with more than one row is clustered separately. Its
 * reordered rows are appended to reorderedIndices, and its tree is written out and read back into
 * an AtrGtrDendrogram whose indices start at the group's offset. A single-row group becomes one
 * root node. All dendrograms are collected in groupByDendrogram, so rows stay together by group,
 * in the map's key order.
 */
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
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

class GroupBy
{
    /**
     * Original row indices in display order, with each group's rows next to each other.
     */
    int[] reorderedIndices;
    DendrogramList groupByDendrogram;
    Map<Identifier,TIntArrayList> groupByToRowIndices;

    GroupBy(final Dataset dataset, String[] groupBy, DistanceFunction metric, LinkageMethod linkageMethod)
    {
        MetadataModel model = dataset.getRowMetadata();

        Vector[] vectors = new Vector[groupBy.length];
        // Each name is looked up in the row metadata, in the order given.
        for (int j=0; j < vectors.length; j++) vectors[j] = model.get(groupBy[j]);

        groupByToRowIndices = VectorUtil.createValuesToIndicesMap(vectors);
        groupByDendrogram = new DendrogramList(metric, linkageMethod);

        TIntArrayList reorderedIndicesList = new TIntArrayList();

        // Display position of the current group's first row; it becomes the index base for that
        // group's dendrogram.
        int rowIndexOffset = 0;
        for (final Object group : groupByToRowIndices.keySet())
        {
            TIntArrayList originalRowIndicesForGroup = groupByToRowIndices.get(group);

            Dataset groupDataset = DatasetUtil.sliceView(dataset, originalRowIndicesForGroup.toArray(), null);
            if (groupDataset.getRowCount() > 1) {
                HCLCluster hcl = new HCLCluster(groupDataset, linkageMethod, metric) {
                    protected String makeID(String name, int i) {
                        // Adds the group value to the id, so nodes from different groups get
                        // distinct ids when the group values differ as strings.
                        String ID = name + i + group + "X";
                        return ID;
                    }
                };

                int[] reorderedGroupIndices = hcl.getIndices();

                int rows = groupDataset.getRowCount();
                for (int i = 0; i < rows; i++) {
                    // Maps the cluster order back to original rows. Example: group rows [4, 10,
                    // 12] with cluster order [2, 0, 1] add 12, 4, 10.
                    int originalIndex = originalRowIndicesForGroup.get(reorderedGroupIndices[i]);
                    reorderedIndicesList.add(originalIndex);
                }

                StringWriter gtrWriter = new StringWriter();
                // The tree is written to text here and parsed back below, which gives a dendrogram
                // shifted by rowIndexOffset.
                hcl.writeAtrGtr(new PrintWriter(gtrWriter));
                gtrWriter.flush();

                try {
                    AtrGtrDendrogram gtrReader =
                        new AtrGtrDendrogram(hcl.getReorderedIds(),
                                new AtrGtrDendrogram.BufferedReaderDendrogramReader(
                                        new BufferedReader(
                                                new StringReader(gtrWriter.getBuffer().toString()))),
                                rowIndexOffset,
                                hcl.getDistanceFunction(), linkageMethod);

                    groupByDendrogram.add(gtrReader);
                } catch (IOException e) {
                    // On failure the group's rows are already in reorderedIndices, but its
                    // dendrogram is not added.
                    e.printStackTrace();
                }

            } else {
                // a single-row group becomes a lone root node
                Node dummyNode = new Node(String.valueOf(group));
                dummyNode.setDistance(0F);
                // A group with one row keeps that row and puts a zero-distance node at the group's
                // offset.
                reorderedIndicesList.add(originalRowIndicesForGroup.get(0));
                dummyNode.setIndex(rowIndexOffset);
                groupByDendrogram.addRoot(dummyNode);
            }

            // Example: groups of 3 and 1 rows start at offsets 0 and 3.
            rowIndexOffset += groupDataset.getRowCount();

        }

        reorderedIndices = reorderedIndicesList.toArray();


    }
}
