package beldetia.marvin.modelling.util;

import java.util.concurrent.Callable;

/**
 * Runs a Callable on a thread; an exception it throws is printed.
 */
public class RunClass implements Runnable {

    private final Callable<?> callable;
    private Object result = null;

    public RunClass(Callable<?> callable) {
        this.callable = callable;
    }

    public void run() {
        try {
            result = callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value the Callable returned, or null before it finished or when it failed.
     */
    public Object getResult() {
        return result;
    }
}
