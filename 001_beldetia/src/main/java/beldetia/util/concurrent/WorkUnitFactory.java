package beldetia.util.concurrent;

/**
 * Creates one {@link WorkUnit} for each worker thread.
 */
public interface WorkUnitFactory {

    WorkUnit createWorkUnit() throws Exception;
}
