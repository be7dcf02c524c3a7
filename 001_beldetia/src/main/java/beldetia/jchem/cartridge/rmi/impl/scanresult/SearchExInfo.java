package beldetia.jchem.cartridge.rmi.impl.scanresult;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The screening statistics of a finished search, kept by search id until the
 * client asks for them.
 */
public class SearchExInfo {

    private static final ConcurrentHashMap<Long, SearchExInfo> infos = new ConcurrentHashMap<Long, SearchExInfo>();

    private final int screenedCountUnique;
    private final int screenedCountTotal;

    public SearchExInfo(int screenedCountUnique, int screenedCountTotal) {
        this.screenedCountUnique = screenedCountUnique;
        this.screenedCountTotal = screenedCountTotal;
    }

    public static void put(Long searchId, SearchExInfo info) {
        infos.put(searchId, info);
    }

    /**
     * Returns and forgets the statistics of a search, or null.
     */
    public static SearchExInfo remove(Long searchId) {
        return infos.remove(searchId);
    }

    public int getScreenedCountUnique() {
        return screenedCountUnique;
    }

    public int getScreenedCountTotal() {
        return screenedCountTotal;
    }
}
