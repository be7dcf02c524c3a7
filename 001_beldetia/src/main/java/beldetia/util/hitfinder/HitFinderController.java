package beldetia.util.hitfinder;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * An asynchronous work unit for the
 * parallel performance of a query operation.
 * Holds an array for the resulting hit indices and processes the
 * inputs in a multi-threaded environment.
 */
public class HitFinderController<I> extends WorkerController<Object, Object> {

	/** An array of integers contributed by the worker threads. */
	private BlockingIntArrayQueue hitArray;

	/** The future object will be set when the controller is started. */
	private Future<Object> future;

	public HitFinderController(int threadCount, final HitFinderInputProducer<I> inputProducer, final HitFinderFactory<I> hitFinderFactory) throws IOException {
		super(
				threadCount,
				new Timeout(60000)
		);

		this.hitArray = new BlockingIntArrayQueue();

		// All workers share this one wrapper, so calls to the given producer are serialized and
		// that producer need not handle concurrent callers.
		HitFinderInputProducer<I> synchronizedInputProducer = new HitFinderInputProducer<I>() {
			@Override
			public synchronized HitFinderInput<I> getNextInput() throws Exception {
				return inputProducer.getNextInput();
			}
		};

		setWorkerFactory(new WorkerFactory<Object>() {
			@Override
			public Worker<Object> createWorker() throws Exception {
				// Each worker gets its own hit finder from the factory but shares the input
				// producer and the hit array.
				return new HitFinderWorker<I>(
						synchronizedInputProducer,
						hitFinderFactory.createHitFinder(),
						hitArray
				);
			}
		});

	}

	@Override
	public Object call() throws Exception {
		return super.call();
	}

	/**
	 * Sets the Throwable object having been thrown to controller thread.
	 */
	@Override
	protected void setError(Throwable error) {
		hitArray.setError(error);
		super.setError(error);
	}

	/**
	 * Cancels the task, if possible.
	 */
	@Override
	public void cancel() {
		hitArray.cancel();
		super.cancel();
	}

	/**
	 * Nothing to return,
	 * all worker threads put their results into a shared array, this
	 * array contains the result.
	 */
	@Override
	protected Object getResult() {
		//stops the hit array
		hitArray.stop();
		// Hits are read from the hit array, so there is no result object.
		return null;
	}

	@Override
	protected Object processWorkerResult(Object workerResult, Object workerControllerResult) {
		return null;
	}

	/**
	 * Asynchronously begins execution of the task. Results can be queried with
	 * {@link #getAvailableNewHits(int)}.
	 */
	public void start() {
		//starts the hit array
		hitArray.start();
		//submits this instance to the work unit manager
		future
				= WorkUnitManager.getInstance().submit(this);
	}

	/**
	 * <p>Requests the termination of the calculation.</p>
	 *
	 * @throws InterruptedException thrown if interrupted while waiting for
	 * the termination.
	 * @throws ExecutionException thrown when hit finding was stopped but
	 * an error occurred.
	 */
	public void stop() throws InterruptedException, ExecutionException {

		// If cancel throws, the task's outcome still takes precedence: a recorded error is thrown
		// as an ExecutionException, and the cancel exception is rethrown only when none was
		// recorded.
		try {

			this.cancel();
		}
		catch (Throwable e) {
			try {
				future.get();
			}
			catch (CancellationException ce) {
				// An earlier error is kept; the cancellation is recorded only when nothing else
				// failed first.
				if (getError() == null) {
					setError(ce);
				}
			}
			finally {

				Throwable t = getError();
				if (t != null) {
					// Already an ExecutionException, so it is thrown as is rather than wrapped
					// again.
					if (t instanceof ExecutionException) {
						throw (ExecutionException) t;
					} else {
						throw new ExecutionException(t);
					}
				}
			}

			throw e;
		}

		try {
			// Requires start() to have run first, since future is only set there.
			future.get();
		}
		catch (CancellationException ce) {
			if (getError() == null) {
				setError(ce);
			}
		}
		finally {
			Throwable t = getError();
			if (t != null) {
				if (t instanceof ExecutionException) {
					throw (ExecutionException) t;
				} else {
					throw new ExecutionException(t);
				}
			}
		}
	}

	/**
	 * Returns the available unprocessed hit indices.
	 *
	 * @param resultChunkSize The suggested size of the returned array.
	 * @return the available unprocessed hits.
	 */
	public int[] getAvailableNewHits(int resultChunkSize)
			throws DatabaseSearchException, InterruptedException {

		return hitArray.getAvailableNewHits(resultChunkSize);
	}

}
