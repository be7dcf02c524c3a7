package beldetia.util.cache;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Pools of reusable objects that are expensive to create, one pool per key. An item is taken
 * with {@link #getCreatePoolItem}, which creates a new one when the pool of the key is empty, and
 * handed back with {@link #recyclePoolItem} when it is no longer used. An item is used by one
 * thread at a time.
 */
public abstract class CachedPools {

    private final Map<Object, ArrayDeque<Object>> pools = new HashMap<Object, ArrayDeque<Object>>();

    /**
     * Creates a new item for the key.
     */
    protected abstract Object createPoolItem(Object key) throws Exception;

    /**
     * Takes an item of the key out of its pool, or creates one if the pool is empty.
     */
    public Object getCreatePoolItem(Object key) throws Exception {
        synchronized (pools) {
            ArrayDeque<Object> pool = pools.get(key);
            if (pool != null && !pool.isEmpty()) {
                return pool.removeFirst();
            }
        }
        return createPoolItem(key);
    }

    /**
     * Puts the item back into the pool of the key.
     */
    public void recyclePoolItem(Object key, Object item) {
        synchronized (pools) {
            ArrayDeque<Object> pool = pools.get(key);
            if (pool == null) {
                pool = new ArrayDeque<Object>();
                pools.put(key, pool);
            }
            pool.addLast(item);
        }
    }
}
