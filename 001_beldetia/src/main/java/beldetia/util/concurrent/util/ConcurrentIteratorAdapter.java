package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

/**
 * Turns a source that hands out its elements one by one, ending with {@link #POISON}, into
 * hasNext/getNext iteration, safe for several threads.
 */
public abstract class ConcurrentIteratorAdapter {

    /** Returned by {@link #removeNext()} when there are no more elements. */
    protected static final Object POISON = new Object();

    private Object next;
    private boolean ended;

    /**
     * Takes the next element from the source, or returns {@link #POISON} at the end.
     */
    protected abstract Object removeNext() throws InterruptedException, ExecutionException;

    public synchronized boolean hasNext() throws InterruptedException, ExecutionException {
        if (next == null && !ended) {
            Object o = removeNext();
            if (o == POISON) {
                ended = true;
            } else {
                next = o;
            }
        }
        return next != null;
    }

    public synchronized Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object o = next;
        next = null;
        return o;
    }
}
