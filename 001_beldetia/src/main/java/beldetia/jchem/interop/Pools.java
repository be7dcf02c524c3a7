package beldetia.jchem.interop;

import beldetia.jep.ChemJEP;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.util.cache.CachedPools;
import beldetia.util.cache.ChemJepCacheMolContext;

/**
 * Pools of the standardizers and compiled Chemical Terms expressions used by
 * the evaluations of the database functions, keyed by their configuration or
 * expression text.
 */
public final class Pools {

    private static final CachedPools STANDARDIZERS = new CachedPools() {
        @Override
        protected Object createPoolItem(Object key) throws Exception {
            return new Standardizer((String) key);
        }
    };

    private Pools() {
    }

    /**
     * A standardizer of a configuration, from the pool or newly created.
     *
     * @throws Exception if the configuration is invalid
     */
    public static Standardizer getCreateStandardizer(String config) throws Exception {
        return (Standardizer) STANDARDIZERS.getCreatePoolItem(config);
    }

    /**
     * Hands back a standardizer taken with {@link #getCreateStandardizer}; a
     * null configuration or standardizer is ignored.
     */
    public static void recycleStandardizer(String config, Standardizer standardizer) {
        if (config != null && standardizer != null) {
            STANDARDIZERS.recyclePoolItem(config, standardizer);
        }
    }

    /**
     * A compiled form of an expression for molecule contexts.
     *
     * @throws ParseException if the expression is invalid
     */
    public static ChemJEP getCreateChemJep(String expression) throws ParseException {
        return ChemJepCacheMolContext.getCreateChemJep(expression);
    }

    /**
     * Hands back a compiled expression taken with {@link #getCreateChemJep}.
     */
    public static void recycleChemJep(String expression, ChemJEP jep) {
        ChemJepCacheMolContext.recycleChemJep(expression, jep);
    }
}
