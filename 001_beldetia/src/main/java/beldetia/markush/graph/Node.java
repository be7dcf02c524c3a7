package beldetia.markush.graph;

/**
 * A node of the expansion graph. Structure nodes and feature nodes alternate: a structure node
 * holds the feature nodes of its variable parts, and a feature node holds one structure node per
 * alternative.
 */
public abstract class Node {
}
