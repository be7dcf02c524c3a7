package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.interop.reactor.Reactant;
import beldetia.jchem.interop.reactor.ReactantProducer;

import java.util.ArrayList;
import java.util.List;

/**
 * Forms the reactant sets of a reaction from one producer per reactant slot:
 * all combinations of the reactants (matching method 0), or the reactants
 * taken in parallel until any producer runs out (matching method 1). The
 * processor threads of a reaction share one instance.
 */
public class ReactantSetProducer {

    public static final int MATCHING_COMBINATORIAL = 0;
    public static final int MATCHING_SEQUENTIAL = 1;

    private final int matchingMethod;
    private final boolean ignoreErrors;
    private final List<ReactantProducer> producers = new ArrayList<ReactantProducer>();
    private Reactant[] current;
    private boolean finished;

    public ReactantSetProducer(int matchingMethod, boolean ignoreErrors) {
        this.matchingMethod = matchingMethod;
        this.ignoreErrors = ignoreErrors;
    }

    public synchronized void addProducer(ReactantProducer producer) {
        producers.add(producer);
    }

    /**
     * Whether any reactants come from a query (the reaction may then run in several threads).
     */
    public synchronized boolean hasSqlProducer() {
        for (ReactantProducer p : producers) {
            if (p instanceof SqlReactantProducer) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next reactant set, or null when there are no more.
     */
    public synchronized Reactant[] nextSet() throws Exception {
        if (finished || producers.isEmpty()) {
            return null;
        }
        Reactant[] set = matchingMethod == MATCHING_SEQUENTIAL ? nextSequential() : nextCombination();
        if (set == null) {
            finished = true;
        }
        return set;
    }

    private Reactant next(int ix) throws Exception {
        while (true) {
            try {
                return producers.get(ix).nextReactant();
            } catch (Exception e) {
                if (!ignoreErrors) {
                    throw e;
                }
            }
        }
    }

    private Reactant[] nextSequential() throws Exception {
        Reactant[] set = new Reactant[producers.size()];
        for (int i = 0; i < set.length; i++) {
            set[i] = next(i);
            if (set[i] == null) {
                return null;
            }
        }
        return set;
    }

    private Reactant[] nextCombination() throws Exception {
        if (current == null) {
            current = new Reactant[producers.size()];
            for (int i = 0; i < current.length; i++) {
                current[i] = next(i);
                if (current[i] == null) {
                    return null;
                }
            }
            return current.clone();
        }
        // advance like an odometer, the last slot fastest
        for (int i = current.length - 1; i >= 0; i--) {
            Reactant r = next(i);
            if (r != null) {
                current[i] = r;
                return current.clone();
            }
            if (i == 0) {
                return null;
            }
            producers.get(i).restart();
            current[i] = next(i);
            if (current[i] == null) {
                return null;
            }
        }
        return null;
    }

    public synchronized void cleanup() {
        RuntimeException error = null;
        for (ReactantProducer p : producers) {
            try {
                p.cleanup();
            } catch (RuntimeException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
