/*
 * Makes random class assignments for paired samples. Each call flips a coin per pair, and one
 * member of the pair gets class 1 and the other class 0. The seeded Mersenne Twister makes the
 * same seed give the same sequence of permutations.
 */
package org.tornenex.genee.marker.permutation;

import cern.jet.random.engine.MersenneTwister;

public class PairedRandomPermuter implements Permuter {

    private MersenneTwister random;

    private int[] classZeroIndices;
    private int[] classOneIndices;


    public PairedRandomPermuter(int[] classZeroIndices, int[] classOneIndices, int seed) {

        this.classZeroIndices = classZeroIndices;
        this.classOneIndices = classOneIndices;

        random = new MersenneTwister(seed);

        // The fields are set before this check, but a length mismatch still aborts construction
        // with IllegalArgumentException.
        if (classZeroIndices.length != classOneIndices.length) throw new IllegalArgumentException();
    }


    @Override
    public int[] next() {
        // The result has room for two entries per pair, so the two index arrays together must hold
        // every position from 0 to 2n-1. An index outside that range throws, and a position not
        // listed stays 0.
        int[] newAssignments = new int[classZeroIndices.length * 2];
        int length = classZeroIndices.length;
        for (int i = 0; i < length; ++i) {
            // With pair (2, 5), a draw below 0.5 gives sample 2 class 1 and sample 5 class 0;
            // otherwise the classes swap.
            if (random.nextFloat() < 0.5) {
                newAssignments[ classZeroIndices[i] ] = 1;
                newAssignments[ classOneIndices[i] ]  = 0;
            } else {
                newAssignments[ classZeroIndices[i] ] = 0;
                newAssignments[ classOneIndices[i] ]  = 1;
            }
        }
        return newAssignments;
    }


}
