package org.tornenex.genee.heatmap;

/**
 * The curves of one heat map element, one per series.
 */
public interface CurveElementList {

    int getSeriesCount();

    CurveElement get(int index);
}
