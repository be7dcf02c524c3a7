package org.tornenex.genee.clustering.hierarchical;

/**
 * Declares an empty class with no fields or methods.
 */
public class DendrogramCopy
{
}
