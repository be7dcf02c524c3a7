package beldetia.util.concurrent.processors;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

/**
 * Creates {@link ConcurrentProcessor}s.
 */
public class ConcurrentProcessors {

    private ConcurrentProcessors() {
    }

    /**
     * A processor with one worker thread per available processor.
     *
     * @param resultOrder 1: results come in the order of the inputs; 0: in the order they are
     *        finished
     */
    public static ConcurrentProcessor create(int resultOrder, InputProducer producer, WorkUnitFactory factory) {
        return new Processor(resultOrder == 1, producer, factory,
                Runtime.getRuntime().availableProcessors());
    }

    private static final class Processor implements ConcurrentProcessor {

        private final boolean ordered;
        private final InputProducer producer;
        private final WorkUnitFactory factory;
        private final int threadCount;
        /** Inputs taken but not yet handed out as results, at most this many. */
        private final int capacity;

        private final Object lock = new Object();
        /** Results of ordered mode by sequence number. */
        private final Map<Integer, Object> results = new HashMap<Integer, Object>();
        /** Results of unordered mode. */
        private final ArrayDeque<Object> finished = new ArrayDeque<Object>();
        private int taken;
        private int delivered;
        private boolean inputEnded;
        private boolean cancelled;
        private int runningWorkers;
        private Future<?>[] futures;

        Processor(boolean ordered, InputProducer producer, WorkUnitFactory factory, int threadCount) {
            this.ordered = ordered;
            this.producer = producer;
            this.factory = factory;
            this.threadCount = Math.max(threadCount, 1);
            this.capacity = 4 * this.threadCount;
        }

        public void start() {
            futures = new Future<?>[threadCount];
            synchronized (lock) {
                runningWorkers = threadCount;
            }
            for (int i = 0; i < threadCount; i++) {
                futures[i] = WorkUnitManager.getInstance().submit(new Runnable() {
                    public void run() {
                        work();
                    }
                });
            }
        }

        private void store(int seq, Object result) {
            synchronized (lock) {
                if (ordered) {
                    results.put(seq, result);
                } else {
                    finished.addLast(result);
                }
                lock.notifyAll();
            }
        }

        private void work() {
            WorkUnit unit = null;
            Throwable unitError = null;
            try {
                unit = factory.createWorkUnit();
            } catch (Throwable t) {
                unitError = t;
            }
            try {
                while (true) {
                    int seq;
                    Object input;
                    synchronized (lock) {
                        while (!cancelled && !inputEnded && taken - delivered >= capacity) {
                            lock.wait();
                        }
                        if (cancelled || inputEnded) {
                            return;
                        }
                        seq = taken;
                        try {
                            if (!producer.hasNext()) {
                                inputEnded = true;
                                lock.notifyAll();
                                return;
                            }
                            input = producer.getNext();
                        } catch (Throwable t) {
                            // a failing source ends the input; the error is the last result
                            inputEnded = true;
                            taken++;
                            store(seq, new Failure(t));
                            return;
                        }
                        taken++;
                    }
                    Object result;
                    if (unitError != null) {
                        result = new Failure(unitError);
                    } else {
                        try {
                            result = unit.process(input);
                        } catch (Throwable t) {
                            result = new Failure(t);
                        }
                    }
                    store(seq, result);
                }
            } catch (InterruptedException e) {
                // cancelled
            } finally {
                synchronized (lock) {
                    runningWorkers--;
                    lock.notifyAll();
                }
            }
        }

        private boolean available() {
            return ordered ? results.containsKey(delivered) : !finished.isEmpty();
        }

        public boolean hasNext() throws InterruptedException {
            synchronized (lock) {
                while (true) {
                    if (cancelled) {
                        return false;
                    }
                    if (available()) {
                        return true;
                    }
                    if ((inputEnded || runningWorkers == 0) && delivered >= taken) {
                        return false;
                    }
                    lock.wait();
                }
            }
        }

        public Object getNext() throws InterruptedException, ExecutionException {
            Object result;
            synchronized (lock) {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                result = ordered ? results.remove(delivered) : finished.removeFirst();
                delivered++;
                lock.notifyAll();
            }
            if (result instanceof Failure) {
                throw new ExecutionException(((Failure) result).error);
            }
            return result;
        }

        public void cancel() {
            synchronized (lock) {
                cancelled = true;
                lock.notifyAll();
            }
        }

        public boolean cleanup(long timeout) throws InterruptedException {
            cancel();
            long end = timeout == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
            synchronized (lock) {
                while (runningWorkers > 0) {
                    long wait = end == Long.MAX_VALUE ? 0 : end - System.currentTimeMillis();
                    if (end != Long.MAX_VALUE && wait <= 0) {
                        return false;
                    }
                    lock.wait(wait);
                }
            }
            return true;
        }
    }

    /** The error of one input, handed out in its place. */
    private static final class Failure {
        final Throwable error;

        Failure(Throwable error) {
            this.error = error;
        }
    }
}
