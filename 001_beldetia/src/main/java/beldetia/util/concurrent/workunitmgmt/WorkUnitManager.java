package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared thread pool that runs the library's concurrent tasks. Tasks may submit further tasks
 * and wait for them, so the pool is not bounded; idle threads end after a minute. The threads
 * are daemon threads and do not keep the program alive.
 */
public class WorkUnitManager extends ThreadPoolExecutor {

    private static WorkUnitManager instance;

    private WorkUnitManager() {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "WorkUnitManager-" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
    }

    /**
     * The shared pool; a new one is created if the previous one was shut down.
     */
    public static synchronized WorkUnitManager getInstance() {
        if (instance == null || instance.isShutdown()) {
            instance = new WorkUnitManager();
        }
        return instance;
    }
}
