package org.tornenex.genee.clustering.hierarchical.algorithm;

/**
 * How the distance between two clusters follows from the distances between their members.
 */
public enum LinkageMethod {
    /** The smallest member distance. */
    SINGLE_LINKAGE("Single Linkage"),
    /** The largest member distance. */
    COMPLETE_LINKAGE("Complete Linkage"),
    /** The mean member distance. */
    AVERAGE_LINKAGE("Average Linkage");

    private final String name;

    private LinkageMethod(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
