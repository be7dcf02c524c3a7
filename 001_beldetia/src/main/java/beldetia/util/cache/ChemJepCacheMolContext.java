package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

/**
 * Pools of Chemical Terms expressions compiled for molecule contexts, keyed by the expression
 * text, so that an expression evaluated for many molecules is compiled once per thread.
 */
public class ChemJepCacheMolContext {

    private static final CachedPools POOLS = new CachedPools() {
        @Override
        protected Object createPoolItem(Object key) throws Exception {
            return new Evaluator().compile((String) key, MolContext.class);
        }
    };

    private ChemJepCacheMolContext() {
    }

    /**
     * A compiled form of the expression for molecule contexts, from the pool or newly compiled.
     *
     * @throws ParseException if the expression is invalid
     */
    public static ChemJEP getCreateChemJep(String expression) throws ParseException {
        try {
            return (ChemJEP) POOLS.getCreatePoolItem(expression);
        } catch (ParseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(e.getMessage(), e);
        }
    }

    /**
     * Hands back a compiled expression taken with {@link #getCreateChemJep}.
     */
    public static void recycleChemJep(String expression, ChemJEP chemJep) {
        POOLS.recyclePoolItem(expression, chemJep);
    }
}
