package beldetia.util.hitfinder;

/**
 * The source of the inputs of a {@link HitFinderController}.
 *
 * @param <I> the type of the inputs
 */
public interface HitFinderInputProducer<I> {

    /**
     * The next input, or null when there are no more.
     */
    HitFinderInput<I> getNextInput() throws Exception;
}
