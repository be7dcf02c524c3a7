package beldetia.markush.graph;

/**
 * The parameters used when none are given.
 */
public class DefaultParameters implements ExpansionGraphParameters {
}
