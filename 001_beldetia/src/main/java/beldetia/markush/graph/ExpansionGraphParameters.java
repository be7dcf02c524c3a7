package beldetia.markush.graph;

/**
 * Global parameters of an expansion graph, kept with its expansion data.
 */
public interface ExpansionGraphParameters {
}
