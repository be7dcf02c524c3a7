package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.struc.Molecule;

/**
 * Takes the products of a reaction.
 */
public interface ProductConsumer {

    /**
     * Takes the products made from one reactant set.
     */
    void consume(Molecule[] products) throws Exception;

    /**
     * Releases the resources of the consumer, writing what it still holds.
     */
    void cleanup() throws Exception;
}
