/*
 * Yields each selected column of a GCTX dataset as a FloatList, reading columns from the reader in
 * chunks of up to 100 so that only one chunk is held at a time. next loads a new chunk whenever
 * the running column count reaches the end of the loaded one, then points a DatasetColumnView over
 * that chunk at the column's offset. Within a chunk the same view object is returned and repointed
 * on every call, so callers must copy values they need to keep before calling next again.
 */
package org.tornenex.genee.io.matrix.gctx;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetColumnView;
import org.tornenex.genee.matrix.FloatList;

/**
 * Iterates over the columns of a GCTX dataset, reading the columns from the reader in chunks.
 *
 */
public class DatasetColumnChunkIterator implements Iterator<FloatList> {

    private Dataset chunk;

    private int chunkSize;

    /**
     * Subset of columns to iterate over.
     */
    private int[] columnIndices;

    private DatasetColumnView columnView;

    private int currentColumnIndex;

    /**
     * Index PLUS ONE of the loaded column chunk.
     */
    private int maxLoadedColumnIndexPlusOne;

    private int ncols;

    /**
     * Offset in "chunk" of the column to return.
     */
    private int offsetInChunk;

    private GctxReader reader;

    private boolean rowIndicesAreAscending;

    private boolean columnIndicesAreAscending;

    /**
     * Indices of rows to read for each column.
     */
    private int[] rowIndices;

    public DatasetColumnChunkIterator(
            final GctxReader reader,
            final int[] rowIndices,
            final int[] columnIndices,
            final boolean rowIndicesAreAscending,
            final boolean columnIndicesAreAscending) {

        this.reader = reader;
        this.rowIndices = rowIndices;

        final GctxReader.DatasetInfo info = reader.getDatasetInfo();

        final int[] tmp;
        // A null subset means every column of the file, 0 to ncols-1, taken from the dataset info.
        if (columnIndices == null) {
            tmp = IOUtil.seqInt(info.ncols);
        } else {
            tmp = columnIndices;
        }
        this.columnIndices = tmp;
        this.ncols = tmp.length;

        this.chunkSize = 100;
        this.rowIndicesAreAscending = rowIndicesAreAscending;
        this.columnIndicesAreAscending = columnIndicesAreAscending;
    }

    public void close() {
        reader.close();
    }

    public float getFullColumnCount() {
        return columnIndices.length;
    }

    @Override
    public boolean hasNext() {
        return currentColumnIndex < ncols;
    }

    @Override
    public FloatList next() {
        if (currentColumnIndex < ncols) {

            // Both counters start at 0, so the first call loads the first chunk; with 250 columns,
            // chunks are loaded when the count reaches 0, 100 and 200.
            if (currentColumnIndex == maxLoadedColumnIndexPlusOne) {
                try {
                    loadNextChunk();
                } catch (Exception e) {
                    // Iterator.next cannot declare checked exceptions, so reader failures are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
            columnView.setIndex(offsetInChunk);
            offsetInChunk++;
            currentColumnIndex++;

        } else {

            throw new NoSuchElementException();

        }

        return columnView;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    protected void loadNextChunk() throws Exception {
        final int minIndex = maxLoadedColumnIndexPlusOne;
        // The chunk end is capped at ncols; for example, minIndex 200 with ncols 250 gives an end
        // of 250, so tmp holds the last 50 selected column indices.
        maxLoadedColumnIndexPlusOne = Math.min(ncols, minIndex + chunkSize);
        int[] tmp = new int[maxLoadedColumnIndexPlusOne - minIndex];
        int i = 0;
        for (int j = minIndex; i < tmp.length; i++,j++) {
            tmp[i] = columnIndices[j];
        }
        // Reads only this chunk's columns for the given rows and forwards the ascending flags; a
        // new view is built and the offset reset, so offsets count from the chunk's first column.
        chunk = reader.read(rowIndices, tmp, false, false, rowIndicesAreAscending, columnIndicesAreAscending);
        columnView = new DatasetColumnView(chunk);
        offsetInChunk = 0;
    }

}
