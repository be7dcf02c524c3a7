package beldetia.marvin.io.formats.name.nameexport;

/**
 * A part attached to a parent part at an atom of the parent.
 */
class Substituent {

    final Part part;
    /** The index of the parent atom it is attached to. */
    final int root;

    Substituent(Part part, int root) {
        this.part = part;
        this.root = root;
    }
}
