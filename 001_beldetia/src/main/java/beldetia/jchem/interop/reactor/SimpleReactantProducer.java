package beldetia.jchem.interop.reactor;

/**
 * Supplies one reactant given as a structure string.
 */
public class SimpleReactantProducer implements ReactantProducer {

    private final Reactant reactant;
    private boolean supplied;

    public SimpleReactantProducer(String structure) throws Exception {
        this.reactant = Reactant.createReactant(structure.getBytes("UTF-8"));
    }

    @Override
    public Reactant nextReactant() {
        if (supplied) {
            return null;
        }
        supplied = true;
        return reactant;
    }

    @Override
    public void restart() {
        supplied = false;
    }

    @Override
    public void cleanup() {
    }
}
