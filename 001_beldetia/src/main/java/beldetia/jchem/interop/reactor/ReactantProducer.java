package beldetia.jchem.interop.reactor;

/**
 * Supplies the reactants of one reactant slot of a reaction.
 */
public interface ReactantProducer {

    /**
     * The next reactant, or null when there are no more until restart.
     */
    Reactant nextReactant() throws Exception;

    /**
     * Starts supplying the reactants again from the first.
     */
    void restart() throws Exception;

    void cleanup();
}
