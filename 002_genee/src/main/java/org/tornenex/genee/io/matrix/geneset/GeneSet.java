package org.tornenex.genee.io.matrix.geneset;

import java.util.Set;

/**
 * A named set of member ids, ordered by name.
 */
public interface GeneSet extends Comparable<GeneSet> {
    boolean contains(String id);

    String getDescription();

    Set<String> getMembers();

    String getName();

    int size();
}
