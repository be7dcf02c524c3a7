package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * The source of the inputs of a {@link ConcurrentProcessor}. It is read by one thread at a time.
 */
public interface InputProducer {

    /**
     * Tells whether there is another input; may wait until that is known.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * The next input.
     *
     * @throws java.util.NoSuchElementException if there is none
     */
    Object getNext() throws InterruptedException, ExecutionException;
}
