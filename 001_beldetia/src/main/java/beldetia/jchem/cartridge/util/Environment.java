package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.version.VersionInfo;

import java.util.Iterator;
import java.util.Map;

/**
 * The runtime environment of the JChem Server: versions, memory and caches.
 */
public class Environment {

    private static Environment instance;

    private Environment() {
    }

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    /**
     * The JChem version of the server; the database side must have the same.
     */
    public String getJchemVersion() {
        return VersionInfo.JCHEM_VERSION;
    }

    public GlobalMemoryInfo getGlobalMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        GlobalMemoryInfo info = new GlobalMemoryInfo();
        info.totalJvmMemory = rt.totalMemory();
        info.freeJvmMemory = rt.freeMemory();
        info.maxJvmMemory = rt.maxMemory();
        Map<String, Long> tables = JChemSearch.getCachedTables();
        info.cachedTables = new String[tables.size()][];
        int ix = 0;
        for (Iterator<Map.Entry<String, Long>> it = tables.entrySet().iterator(); it.hasNext(); ix++) {
            Map.Entry<String, Long> e = it.next();
            info.cachedTables[ix] = new String[] {e.getKey(), String.valueOf(e.getValue())};
        }
        return info;
    }

    /**
     * Describes the environment, one "name: value" line each, starting with
     * "JChem version: ".
     */
    public String getDescription(UserInfo userInfo) {
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder();
        sb.append("JChem version: ").append(getJchemVersion()).append('\n');
        sb.append("Java version: ").append(System.getProperty("java.version")).append('\n');
        sb.append("Java vendor: ").append(System.getProperty("java.vendor")).append('\n');
        sb.append("Operating system: ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version")).append(' ').append(System.getProperty("os.arch")).append('\n');
        sb.append("Available processors: ").append(rt.availableProcessors()).append('\n');
        sb.append("Max JVM memory: ").append(rt.maxMemory()).append('\n');
        sb.append("Total JVM memory: ").append(rt.totalMemory()).append('\n');
        sb.append("Free JVM memory: ").append(rt.freeMemory()).append('\n');
        sb.append("Structure cache id: ").append(CacheRegistrationUtil.getCacheID()).append('\n');
        if (userInfo != null) {
            sb.append("User: ").append(userInfo.getUserName()).append('\n');
        }
        return sb.toString();
    }
}
