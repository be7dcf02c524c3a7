package beldetia.util.hitfinder;

/**
 * An input of a hit finder with the id that is reported when it is a hit.
 *
 * @param <I> the type of the input
 */
public class HitFinderInput<I> {

    private final int id;
    private final I input;

    public HitFinderInput(int id, I input) {
        this.id = id;
        this.input = input;
    }

    public int getId() {
        return id;
    }

    public I getInput() {
        return input;
    }
}
