package beldetia.util.hitfinder;

/**
 * Decides whether an input is a hit. Each worker thread has its own hit finder.
 *
 * @param <I> the type of the inputs
 */
public interface HitFinder<I> {

    boolean isHit(I input) throws Exception;
}
