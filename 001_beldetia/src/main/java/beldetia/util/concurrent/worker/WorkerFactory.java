package beldetia.util.concurrent.worker;

/**
 * Creates the workers of a {@link WorkerController}.
 *
 * @param <W> the type of the workers' results
 */
public interface WorkerFactory<W> {

    Worker<W> createWorker() throws Exception;
}
