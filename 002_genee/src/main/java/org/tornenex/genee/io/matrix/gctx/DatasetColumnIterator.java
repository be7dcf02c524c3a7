/*
 * Walks the columns of an in-memory dataset from 0 upward by repointing one shared
 * DatasetColumnView, so every call to next returns the same object and an earlier returned column
 * changes once next is called again.
 */
package org.tornenex.genee.io.matrix.gctx;

import java.util.Iterator;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetColumnView;
import org.tornenex.genee.matrix.FloatList;

public class DatasetColumnIterator implements Iterator<FloatList> {

    private int index;

    private int ncols;

    private DatasetColumnView columnView;

    public DatasetColumnIterator(final Dataset dataset) {
        this.ncols = dataset.getColumnCount();
        this.columnView = new DatasetColumnView(dataset);
    }

    @Override
    public boolean hasNext() {
        return index < ncols;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public FloatList next() {
        columnView.setIndex(index);
        index++;
        return columnView;
    }
}
