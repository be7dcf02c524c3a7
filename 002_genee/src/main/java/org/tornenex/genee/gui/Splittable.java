package org.tornenex.genee.gui;

import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.math.stat.function.FloatListFunction;

/**
 * A view whose neighbouring items can be set apart by gaps that grow with the distance between
 * them (a gap map). split() recomputes the gaps from the current settings.
 */
public interface Splittable {

    void addSplitListener(SplitListener l);

    void removeSplitListener(SplitListener l);

    DistanceFunction getDistanceFunction();

    void setDistanceFunction(DistanceFunction distanceFunction);

    LinkageMethod getLinkageMethod();

    void setLinkageMethod(LinkageMethod linkageMethod);

    /**
     * The total size of all gaps, in pixels.
     */
    int getSplitPixelSize();

    void setSplitPixelSize(int splitPixelSize);

    /**
     * Applied to the distances before they are turned into gaps; null for none.
     */
    void setAdjustDistancesFunction(FloatListFunction adjustDistancesFunction);

    /**
     * Whether gaps are shown at all.
     */
    void setScaleSplitsToDistance(boolean scaleSplitsToDistance);

    /**
     * The distances between neighbouring items found by the last split, or null.
     */
    float[] getSplitDistances();

    void split();
}
