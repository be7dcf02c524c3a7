package org.tornenex.genee.marker.permutation;

/**
 * Gives class assignments (0 or 1 per sample) for one permutation at a time.
 */
public interface Permuter {
    int[] next();
}
