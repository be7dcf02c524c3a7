package beldetia.util.concurrent.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

/**
 * Runs a number of workers in parallel on the {@link WorkUnitManager} and combines their results
 * with {@link #processWorkerResult}. When a worker fails, the error is kept, the other workers
 * are cancelled and {@link #call()} throws it. After {@link #cancel()} the workers are asked to
 * stop and {@code call()} returns once they have, or when the timeout has passed.
 *
 * @param <R> the type of the combined result
 * @param <W> the type of the workers' results
 */
public abstract class WorkerController<R, W> implements Callable<R> {

    private final int threadCount;
    private final Timeout timeout;
    private WorkerFactory<W> workerFactory;
    private final List<Worker<W>> workers = new ArrayList<Worker<W>>();
    private final List<Future<W>> futures = new ArrayList<Future<W>>();
    private volatile boolean cancelled;
    private volatile Throwable error;
    private R result;

    public WorkerController(int threadCount, Timeout timeout) {
        this.threadCount = Math.max(threadCount, 1);
        this.timeout = timeout;
    }

    public WorkerController(int threadCount, WorkerFactory<W> workerFactory, Timeout timeout) {
        this(threadCount, timeout);
        this.workerFactory = workerFactory;
    }

    public void setWorkerFactory(WorkerFactory<W> workerFactory) {
        this.workerFactory = workerFactory;
    }

    /**
     * Combines one worker's result with the results so far.
     *
     * @param workerResult the result of a worker
     * @param workerControllerResult the combined result so far, null at first
     * @return the new combined result
     */
    protected abstract R processWorkerResult(W workerResult, R workerControllerResult);

    /**
     * The result of {@link #call()}: the combined result of the workers. It is called when the
     * workers have ended, also after an error.
     */
    protected R getResult() {
        return result;
    }

    protected void setError(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Asks every worker to stop.
     */
    public void cancel() {
        cancelled = true;
        synchronized (workers) {
            for (Worker<W> w : workers) {
                w.cancel();
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public R call() throws Exception {
        CompletionService<W> ecs = new ExecutorCompletionService<W>(WorkUnitManager.getInstance());
        try {
            synchronized (workers) {
                for (int i = 0; i < threadCount && !cancelled; i++) {
                    final Worker<W> worker = workerFactory.createWorker();
                    workers.add(worker);
                    futures.add(ecs.submit(new Callable<W>() {
                        public W call() throws Exception {
                            return worker.work();
                        }
                    }));
                }
            }
            for (int i = 0; i < futures.size(); i++) {
                Future<W> f;
                if (cancelled) {
                    f = ecs.poll(timeout.getMillis(), TimeUnit.MILLISECONDS);
                    if (f == null) {
                        break;
                    }
                } else {
                    f = ecs.take();
                }
                try {
                    result = processWorkerResult(f.get(), result);
                } catch (ExecutionException e) {
                    if (error == null) {
                        setError(e.getCause());
                    }
                    cancel();
                }
            }
        } catch (Exception e) {
            if (error == null) {
                setError(e);
            }
            cancel();
        }
        // getResult runs on every path, as subclasses finish their work there
        R r = getResult();
        if (error != null) {
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            throw new ExecutionException(error);
        }
        return r;
    }
}
