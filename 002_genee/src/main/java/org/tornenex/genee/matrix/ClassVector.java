package org.tornenex.genee.matrix;

/**
 * Assigns each item to one of a list of named classes.
 */
public interface ClassVector {
    /**
     * @return the class index of the item
     */
    int getAssignment(int index);

    String getClassName(int classIndex);

    String getDescription();

    int size();
}
