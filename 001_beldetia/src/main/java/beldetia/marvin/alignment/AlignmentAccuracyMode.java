package beldetia.marvin.alignment;

/**
 * Accuracy of an alignment. Each mode names the volume overlap mode used for scoring: FAST the
 * selected nodes only, NORMAL the atoms, ACCURATE the atoms with their overlap products.
 */
public enum AlignmentAccuracyMode {
    NORMAL(VolumeOverlap.MODE.ATOMIC),
    ACCURATE(VolumeOverlap.MODE.FULL),
    FAST(VolumeOverlap.MODE.SELECTED);

    private final VolumeOverlap.MODE mode;

    AlignmentAccuracyMode(VolumeOverlap.MODE mode) {
        this.mode = mode;
    }

    VolumeOverlap.MODE getMode() {
        return mode;
    }
}
