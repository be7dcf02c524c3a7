package beldetia.clustering.calculations.impl;

import beldetia.clustering.boundary.ComparableDescriptor;

import java.util.List;

/**
 * Maximal-minimal dissimilarity selection: starting from the first item,
 * repeatedly selects the item whose dissimilarity to its nearest selected
 * item is the largest.
 */
public class MMDS {

    /**
     * Selects diverse items.
     *
     * @param values the descriptor values
     * @param k the number of items to select (at most all)
     * @param d the descriptor comparing the values
     * @return the indices of the selected items, in selection order
     */
    public int[] select(List<Object> values, int k, ComparableDescriptor d) {
        int n = values.size();
        int count = Math.min(k, n);
        int[] selected = new int[count];
        if (count == 0) {
            return selected;
        }
        double[] nearest = new double[n];
        java.util.Arrays.fill(nearest, Double.MAX_VALUE);
        boolean[] taken = new boolean[n];
        int last = 0;
        selected[0] = 0;
        taken[0] = true;
        for (int s = 1; s < count; s++) {
            int best = -1;
            for (int i = 0; i < n; i++) {
                if (taken[i]) {
                    continue;
                }
                nearest[i] = Math.min(nearest[i], d.dissimilarity(values.get(last), values.get(i)));
                if (best < 0 || nearest[i] > nearest[best]) {
                    best = i;
                }
            }
            selected[s] = best;
            taken[best] = true;
            last = best;
        }
        return selected;
    }
}
