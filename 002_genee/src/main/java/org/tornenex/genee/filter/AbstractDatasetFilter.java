package org.tornenex.genee.filter;

import org.tornenex.genee.matrix.Dataset;

/**
 * A filter over the rows of a dataset, which init hands it.
 */
public abstract class AbstractDatasetFilter extends AbstractFilter {

    protected Dataset dataset;

    @Override
    public void init(Object object) {
        this.dataset = (Dataset) object;
    }
}
