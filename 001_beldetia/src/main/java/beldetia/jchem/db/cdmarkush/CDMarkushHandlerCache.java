package beldetia.jchem.db.cdmarkush;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the compatible {@link CDMarkushHandler} of CD_MARKUSH records,
 * remembering the handlers found so that the service lookup is not repeated
 * for every record.
 */
public class CDMarkushHandlerCache {

    /** Whether the cache may be used by several threads. */
    public enum ThreadSafety {
        SYNCHRONIZED,
        NOT_SYNCHRONIZED
    }

    /** Where a handler is looked for first. */
    public enum CacheBehavior {
        /** The handlers found before are tried first. */
        CACHEFIRST,
        /** Every record is looked up through the service loader. */
        NOCACHE
    }

    private final ThreadSafety threadSafety;
    private final CacheBehavior cacheBehavior;
    private final List<CDMarkushHandler> handlers = new ArrayList<CDMarkushHandler>();

    public CDMarkushHandlerCache(ThreadSafety threadSafety, CacheBehavior cacheBehavior) {
        this.threadSafety = threadSafety;
        this.cacheBehavior = cacheBehavior;
    }

    /**
     * Parses a record with a compatible handler.
     *
     * @param data a CD_MARKUSH record
     * @return the Markush of the record
     * @throws IllegalArgumentException if no handler is compatible
     */
    public CDMarkushFromDB parseWithCompatibleHandler(byte[] data) throws IllegalArgumentException {
        if (threadSafety == ThreadSafety.SYNCHRONIZED) {
            synchronized (this) {
                return getHandler(data).parse(data);
            }
        }
        return getHandler(data).parse(data);
    }

    private CDMarkushHandler getHandler(byte[] data) {
        if (cacheBehavior == CacheBehavior.CACHEFIRST) {
            for (CDMarkushHandler h : handlers) {
                if (h.isCompatible(data)) {
                    return h;
                }
            }
        }
        CDMarkushHandler h = CDMarkushUtil.getCompatibleHandler(data);
        if (cacheBehavior == CacheBehavior.CACHEFIRST) {
            handlers.add(h);
        }
        return h;
    }
}
