package beldetia.util.hitfinder;

import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.concurrent.worker.Worker;

/**
 * Takes inputs until there are none left (or it is cancelled) and adds the id of each hit to the
 * shared hit array.
 *
 * @param <I> the type of the inputs
 */
class HitFinderWorker<I> extends Worker<Object> {

    private final HitFinderInputProducer<I> inputProducer;
    private final HitFinder<I> hitFinder;
    private final BlockingIntArrayQueue hitArray;

    HitFinderWorker(HitFinderInputProducer<I> inputProducer, HitFinder<I> hitFinder,
            BlockingIntArrayQueue hitArray) {
        this.inputProducer = inputProducer;
        this.hitFinder = hitFinder;
        this.hitArray = hitArray;
    }

    @Override
    public Object work() throws Exception {
        while (!isCancelled() && !Thread.currentThread().isInterrupted()) {
            HitFinderInput<I> input = inputProducer.getNextInput();
            if (input == null) {
                break;
            }
            if (hitFinder.isHit(input.getInput())) {
                hitArray.add(input.getId());
            }
        }
        return null;
    }
}
