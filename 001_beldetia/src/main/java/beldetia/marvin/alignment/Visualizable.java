package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;

/**
 * A shape that can be evaluated in space and sampled on a grid.
 */
public interface Visualizable {

    /**
     * The shape function at a point.
     */
    double value(double[] crdPos);

    /**
     * The shape function of the given node type (-1: all types) sampled on a grid.
     */
    VolumetricData volData(int type);
}
