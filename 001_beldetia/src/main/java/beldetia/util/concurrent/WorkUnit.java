package beldetia.util.concurrent;

/**
 * Processes one input at a time; each worker thread has its own work unit.
 */
public interface WorkUnit {

    Object process(Object input) throws Exception;
}
