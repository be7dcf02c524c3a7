package org.tornenex.genee.marker.permutation;

/**
 * Steps through every r-element subset of 0 .. n - 1 in lexicographic order, each as an
 * ascending index array. getNext returns the same array each time, changed in place.
 */
public class CombinationGenerator {
    private final int n;
    private final int r;
    private final int[] a;
    private long numLeft;

    public CombinationGenerator(int n, int r) {
        if (r > n || n < 1) {
            throw new IllegalArgumentException();
        }
        this.n = n;
        this.r = r;
        this.a = new int[r];
        for (int i = 0; i < r; i++) {
            a[i] = i;
        }
        this.numLeft = binomial(n, r);
    }

    public boolean hasMore() {
        return numLeft > 0;
    }

    public int[] getNext() {
        if (numLeft-- == binomial(n, r)) {
            return a;
        }
        int i = r - 1;
        while (a[i] == n - r + i) {
            i--;
        }
        a[i]++;
        for (int j = i + 1; j < r; j++) {
            a[j] = a[i] + j - i;
        }
        return a;
    }

    private static long binomial(int n, int r) {
        long result = 1;
        for (int i = 1; i <= r; i++) {
            result = result * (n - r + i) / i;
        }
        return result;
    }
}
