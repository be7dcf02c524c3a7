package beldetia.jchem.interop.reactor;

import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.reaction.Standardizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pools prepared reactions by reaction and options, so repeated calls of the
 * same reaction need not compile it again. A thread takes one with
 * popReactData and gives it back with pushReactData.
 */
public class ReactDataCache {

    /**
     * Makes the standardizer of the reactants from the options.
     */
    public interface StandardizerFactory {
        Standardizer createStandardizer(InteropReactOption stdOpt, CxOptions options) throws Exception;
    }

    /**
     * Takes the option value as the standardizer configuration.
     */
    public static class DefaultStandardizerFactory implements StandardizerFactory {
        @Override
        public Standardizer createStandardizer(InteropReactOption stdOpt, CxOptions options) throws Exception {
            String config = stdOpt.getStringValue(options);
            return config == null ? null : new Standardizer(config);
        }
    }

    /** at most this many prepared reactions are kept for one key */
    public static final int MAX_POOLED_PER_KEY = 16;

    private static final ReactDataCache instance = new ReactDataCache();

    private final Map<String, List<CachedReactData>> pool = new HashMap<String, List<CachedReactData>>();

    public static ReactDataCache getInstance() {
        return instance;
    }

    private static String key(String reaction, String optionsKey) {
        return reaction + "\n" + optionsKey;
    }

    public CachedReactData popReactData(String reaction, CxOptions options, StandardizerFactory standardizerFactory)
            throws Exception {
        String k = key(reaction, options == null ? "" : options.toString());
        synchronized (pool) {
            List<CachedReactData> l = pool.get(k);
            if (l != null && !l.isEmpty()) {
                return l.remove(l.size() - 1);
            }
        }
        return new CachedReactData(reaction, options, standardizerFactory);
    }

    public void pushReactData(CachedReactData data) {
        String k = key(data.getReaction(), data.getOptionsKey());
        synchronized (pool) {
            List<CachedReactData> l = pool.get(k);
            if (l == null) {
                l = new ArrayList<CachedReactData>();
                pool.put(k, l);
            }
            if (l.size() < MAX_POOLED_PER_KEY) {
                l.add(data);
            }
        }
    }
}
