package org.tornenex.genee.cmap.rankedlist;

import org.tornenex.genee.matrix.Vector;

/**
 * A vector whose values can also be looked up by the id of an item of a ranked list.
 */
public interface IdSupplier extends Vector {

    Object get(Object id);
}
