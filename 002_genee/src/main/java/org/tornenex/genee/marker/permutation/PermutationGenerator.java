package org.tornenex.genee.marker.permutation;

/**
 * Steps through every ordering of 0 .. n - 1 in lexicographic order. getNext returns the same
 * array each time, changed in place.
 */
public class PermutationGenerator {
    private final int[] a;
    private long numLeft;
    private final long total;

    public PermutationGenerator(int n) {
        if (n < 1) {
            throw new IllegalArgumentException();
        }
        a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = i;
        }
        long f = 1;
        for (int i = 2; i <= n; i++) {
            f *= i;
        }
        total = f;
        numLeft = f;
    }

    public boolean hasMore() {
        return numLeft > 0;
    }

    public int[] getNext() {
        if (numLeft-- == total) {
            return a;
        }
        // the largest j with a[j] < a[j+1], then the smallest a[k] > a[j] right of it
        int j = a.length - 2;
        while (a[j] > a[j + 1]) {
            j--;
        }
        int k = a.length - 1;
        while (a[j] > a[k]) {
            k--;
        }
        swap(j, k);
        for (int r = a.length - 1, s = j + 1; r > s; r--, s++) {
            swap(r, s);
        }
        return a;
    }

    private void swap(int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}
