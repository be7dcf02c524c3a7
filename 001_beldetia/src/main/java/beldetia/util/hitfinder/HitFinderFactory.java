package beldetia.util.hitfinder;

/**
 * Creates the hit finder of each worker thread of a {@link HitFinderController}.
 *
 * @param <I> the type of the inputs
 */
public interface HitFinderFactory<I> {

    HitFinder<I> createHitFinder() throws Exception;
}
