package beldetia.marvin.alignment;

/**
 * Histogram of the distance ranges from one node to the other nodes of one type: entry i counts
 * the ranges that cover the distance bin startBin + i.
 */
class AtomicHistogram {

    private final int type;
    private final int[] histogram;
    private final double bin;
    private final int startBin;

    AtomicHistogram(int type, int[] histogram, double bin, int startBin) {
        this.type = type;
        this.histogram = histogram;
        this.bin = bin;
        this.startBin = startBin;
    }

    int getType() {
        return type;
    }

    /**
     * Whether the two histograms count nodes of the same type.
     */
    boolean isComaparable(AtomicHistogram h, NodeColor color) {
        return color.isSameTypeOrBothShapeLabelled(type, h.type) && bin == h.bin;
    }

    private int count(int absoluteBin) {
        int i = absoluteBin - startBin;
        return (i >= 0 && i < histogram.length) ? histogram[i] : 0;
    }

    /**
     * Sum of the bin-wise minimum counts over the sum of the bin-wise maximum counts.
     */
    double tanimoto(AtomicHistogram h) {
        int from = Math.min(startBin, h.startBin);
        int to = Math.max(startBin + histogram.length, h.startBin + h.histogram.length);
        double min = 0, max = 0;
        for (int b = from; b < to; b++) {
            int c1 = count(b), c2 = h.count(b);
            min += Math.min(c1, c2);
            max += Math.max(c1, c2);
        }
        return max == 0 ? 0 : min / max;
    }
}
