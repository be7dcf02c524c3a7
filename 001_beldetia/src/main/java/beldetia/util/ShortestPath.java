package beldetia.util;

import java.util.Arrays;

import beldetia.core.util.BondTable;
import beldetia.struc.MoleculeGraph;

/**
 * Shortest paths between all pairs of atoms of a molecule graph, counted in bonds.
 */
public class ShortestPath {

    private int nNodes;
    /** dist[i][j]: bonds on the shortest path from i to j, -1 if there is none. */
    private int[][] dist;
    /** pred[i][j]: the atom before j on the shortest path from i to j, -1 at i or without path. */
    private int[][] pred;

    /**
     * Sets the number of atoms, for {@link #calculate(BondTable)}.
     */
    public void setNNodes(int nNodes) {
        this.nNodes = nNodes;
    }

    /**
     * Calculates the paths of the molecule graph.
     */
    public void calculate(MoleculeGraph m) {
        nNodes = m.getAtomCount();
        calculate(m.getBondTable());
    }

    /**
     * Calculates the paths between the first {@link #setNNodes nNodes} atoms, along the bonds of
     * the table.
     */
    public void calculate(BondTable btab) {
        int n = nNodes;
        dist = new int[n][n];
        pred = new int[n][n];
        int[] queue = new int[n];
        for (int s = 0; s < n; s++) {
            int[] d = dist[s];
            int[] p = pred[s];
            Arrays.fill(d, -1);
            Arrays.fill(p, -1);
            d[s] = 0;
            int head = 0;
            int tail = 0;
            queue[tail++] = s;
            while (head < tail) {
                int a = queue[head++];
                for (int b = 0; b < n; b++) {
                    if (d[b] == -1 && btab.getBondIndex(a, b) >= 0) {
                        d[b] = d[a] + 1;
                        p[b] = a;
                        queue[tail++] = b;
                    }
                }
            }
        }
    }

    /**
     * The number of bonds on the shortest path between the two atoms, or -1 if they are not
     * connected.
     */
    public int minDist(int i, int j) {
        return dist[i][j];
    }

    /**
     * Puts the atoms of the shortest path from i to j, both ends included, into {@code path} in
     * order and returns their number. If the atoms are not connected, only j is put there and 1
     * is returned.
     */
    public int getPath(int i, int j, int[] path) {
        if (dist[i][j] < 0) {
            path[0] = j;
            return 1;
        }
        int len = dist[i][j] + 1;
        int a = j;
        for (int k = len - 1; k >= 0; k--) {
            path[k] = a;
            a = pred[i][a];
        }
        return len;
    }
}
