/*
 * Holds widened distance ranges for every pair of selected nodes and, for each node, histograms of
 * its distances to the other nodes grouped by type. The constructor stores the ranges in pair
 * order and fills a symmetric index so get(i, j) finds them. It then collects the types present
 * and builds all histograms at once, after setting the color field they read.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class DistanceRangeStore {

    /**
     * It is read at construction, so changing it affects only stores built afterwards.
     */
    public static double TOLERANCE = 0.2;
    private NodeColor color;
    private Node[] selected;
    private DistanceRange[] ranges;
    private int[][] index;
    //array of node colors that appeared at the selected nodes
    //(at least once is enough)
    private int[] selectedTypes;
    //distance interval length for storing histograms
    private double bin = 0.3;
    private AtomicHistogram[][] histograms;

    DistanceRangeStore(double[] mins, double[] maxs, NodeColor color, Node[] selected) {
        int n = selected.length;
        // mins and maxs hold one entry per unordered pair in the order (0,1),(0,2)…(0,n-1),(1,2)…;
        // for n = 4 that is 6 entries, and pair (1,3) is at position 4.
        int m = (n * (n - 1)) / 2;
        if (!(mins.length == maxs.length && mins.length == m)) {
            System.err.println(mins.length + " " + maxs.length + " " + m + " " + n);
            throw new UnsupportedOperationException();
        }
        this.selected = selected;
        ranges = new DistanceRange[mins.length];
        index = new int[selected.length][selected.length];
        int pos = 0;
        for (int i = 0; i < selected.length - 1; i++) {
            for (int j = i + 1; j < selected.length; j++) {
                // Each range is widened by TOLERANCE at both ends, so a measured 2.0..2.5 becomes
                // 1.8..2.7.
                ranges[pos] = new DistanceRange(mins[pos] - TOLERANCE, maxs[pos] + TOLERANCE,
                        selected[i], selected[j], color);

                // get expects i != j; the diagonal entries of index stay 0.
                index[i][j] = pos;
                index[j][i] = pos;
                pos++;
            }
        }
        //The shape size labelled bit is ignored, since the histogram also
        //ignores it.
        BitSet tmp = new BitSet();
        boolean shape = false;
        for (int i = 0; i < selected.length; i++) {
            // Types are stored without the shape label and come out ascending because the BitSet
            // is read in index order; if any node is shape labelled, NodeColor.SHAPE is added once
            // at the end.
            int t = color.withoutShapeLabel(selected[i].getType());
            if (color.isSelected(t)) {
                tmp.set(t, true);
            }
            if (color.isShapeLabelled(selected[i].getType())) {
                shape = true;
            }
        }
        int l = tmp.cardinality();
        if (shape) {
            l++;
        }
        selectedTypes = new int[l];
        int c = 0;
        for (int i = 0; i < tmp.length(); i++) {
            if (tmp.get(i)) {
                selectedTypes[c++] = i;
            }
        }
        if (shape) {
            selectedTypes[c] = NodeColor.SHAPE;
        }
        // This must be set before generateHistograms, which reads the field.
        this.color = color;

        generateHistograms();
    }

    public Node[] getSelected() {
        return selected;
    }

    DistanceRange get(int i, int j) {
        return ranges[index[i][j]];
    }

    private void generateHistograms() {
        histograms = new AtomicHistogram[selected.length][];
        for (int i = 0; i < selected.length; i++) {
            histograms[i] = atomicHistograms(i);
        }
    }

    public AtomicHistogram[] getHistogram(int atomIndex) {
        return histograms[atomIndex];
    }

    /**
     * For each collected type, a first pass finds the lowest start bin and the highest stop bin
     * over the other nodes of that type. A second pass counts how many of their ranges cover each
     * bin; with bin 0.3, the range 0.8..1.7 covers bins 2 to 5. Types with no matching node are
     * dropped, and the result is compacted in type order.
     */
    private AtomicHistogram[] atomicHistograms(int atomIndex) {
        AtomicHistogram[] tmp = new AtomicHistogram[selectedTypes.length];
        int c = 0;
        for (int j = 0; j < selectedTypes.length; j++) {

            int startMin = -1;
            int stopMax = -1;
            for (int k = 0; k < selected.length; k++) {
                if (k == atomIndex) {
                    continue;
                }

                if (!color.isSameTypeOrBothShapeLabelled(selected[k].getType(), selectedTypes[j])) {
                    continue;
                }
                DistanceRange r = get(atomIndex, k);
                int start = (int) Math.floor(r.getMin() / bin);
                int stop = (int) Math.ceil(r.getMax() / bin);
                if (startMin == -1 || startMin > start) {
                    startMin = start;
                }
                if (stopMax == -1 || (stopMax < stop)) {
                    stopMax = stop;
                }
            }
            // stopMax still at -1 means no other node matched this type.
            if (stopMax == -1) {
                continue;
            }
            c++;
            int[] histogram = new int[stopMax - startMin];
            for (int k = 0; k < selected.length; k++) {
                if (k == atomIndex) {
                    continue;
                }
                if (!color.isSameTypeOrBothShapeLabelled(selected[k].getType(), selectedTypes[j])) {
                    continue;
                }
                DistanceRange r = get(atomIndex, k);
                // Offsets are taken relative to startMin so that index 0 is the lowest bin.
                int start = (int) Math.floor(r.getMin() / bin) - startMin;
                int stop = (int) Math.ceil(r.getMax() / bin) - startMin;
                for (int i = start; i < stop; i++) {
                    histogram[i]++;
                }
            }
            tmp[j] = new AtomicHistogram(selectedTypes[j], histogram, bin, startMin);
        }
        AtomicHistogram[] ret = new AtomicHistogram[c];
        c = 0;
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i] == null) {
                continue;
            }
            ret[c++] = tmp[i];
        }
        return ret;

    }

    /**
     * Histograms are built in the constructor, so a new bin does not change the ones already
     * stored.
     */
    public void setBin(double bin) {
        this.bin = bin;
    }

    public NodeColor getColor() {
        return color;
    }
}
