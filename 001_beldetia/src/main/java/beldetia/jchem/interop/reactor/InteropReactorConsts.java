package beldetia.jchem.interop.reactor;

/**
 * Constants of the reactions run for the database interfaces.
 */
public interface InteropReactorConsts {

    /** Reactant sets are formed from all combinations of the reactants. */
    int REACTANT_MATCHING_COMBINATORIAL = 0;

    /** Reactant sets are formed from the reactants taken in parallel, one after the other. */
    int REACTANT_MATCHING_SEQUENTIAL = 1;

    /** The molecule property holding the identifier of a product, built from its reactants' ids. */
    String PRODUCT_ID_PROPERTY = "productId";
}
