/*
 * Splits a list of column indices into consecutive batches of at most batchSize and, on each call
 * to next, reads from the reader a dataset holding only that batch's columns. All batches are
 * built up front in the constructor, and the iterator then just advances a counter over them.
 */
package org.tornenex.genee.io.matrix.gctx;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Iterator;

import org.tornenex.genee.matrix.Dataset;

public class DatasetBatchIterator implements Iterator<Dataset> {

    private ArrayList<int[]> arrayList;

    private int batch = 0;

    private GctxReader reader;

    public DatasetBatchIterator(GctxReader reader, TIntArrayList columnIndices, int batchSize) {

        this.reader = reader;

        int start = 0;

        // The batch count is rounded up so a short last batch is kept; for example, 250 columns
        // with batchSize 100 give ceil(2.5) = 3 batches covering [0,100), [100,200) and [200,250).
        int nbatches = (int) Math.ceil((float) columnIndices.size() / batchSize);
        arrayList = new ArrayList<int[]>();
        for (int batch = 0; batch < nbatches; batch++) {
            int end = start + batchSize;
            if (end >= columnIndices.size()) {
                end = columnIndices.size();
            }
            int[] array = new int[end - start];
            if (array.length > 0) {
                int i = 0;
                // Copies the batch's indices in order and advances start, so the next batch begins
                // exactly where this one ended.
                for (int idx : array) {
                    array[i++] = columnIndices.get(start++);
                }
                arrayList.add(array);
            }
        }
    }

    @Override
    public boolean hasNext() {
        return batch < arrayList.size();
    }

    @Override
    public Dataset next() {
        // The read passes null for the row indices, and batch is advanced only after read returns,
        // so a read that throws leaves the position unchanged.
        Dataset dataset = reader.read(null, arrayList.get(batch), false, false, true, true);
        batch++;
        return dataset;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
