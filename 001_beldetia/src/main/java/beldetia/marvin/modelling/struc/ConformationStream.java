package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.struc.Molecule;

/**
 * Streams conformations read from files instead of generating them.
 */
public class ConformationStream implements StructureStream {

    private final MoleculeLoader loader;
    private boolean exited = false;

    public ConformationStream(MoleculeLoader loader) {
        this.loader = loader;
    }

    /**
     * The molecule is taken from the files; the prototype is not used.
     */
    public void setMolecule(Molecule mol) {
    }

    public void setVisible(boolean visible) {
    }

    public boolean isVisible() {
        return false;
    }

    public boolean hasNext() {
        return !exited && loader.hasNext();
    }

    public Molecule next() {
        return loader.next();
    }

    public void exit() {
        exited = true;
    }
}
