package beldetia.util;

/**
 * A long-running task that can be asked to stop.
 */
public interface Cancelable {

    void cancel();
}
