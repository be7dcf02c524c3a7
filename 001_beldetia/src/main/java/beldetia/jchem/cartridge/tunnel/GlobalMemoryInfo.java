package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Memory usage of the JChem Server JVM.
 */
public class GlobalMemoryInfo implements Serializable
{
    public long totalJvmMemory;
    public long freeJvmMemory;
    public long maxJvmMemory;
    /**
     * One {name, bytes} pair for each cached structure table.
     */
    public String[][] cachedTables;
}
