package beldetia.marvin.alignment;

/**
 * Something derived from coordinates that must be recomputed after they change.
 */
interface Updatable {

    void update();
}
