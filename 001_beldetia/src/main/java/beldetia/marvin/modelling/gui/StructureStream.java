package beldetia.marvin.modelling.gui;

import beldetia.struc.Molecule;

/**
 * A source of 3D structures of one molecule, read one after the other. setVisible(true) starts
 * the source; it is ready to be read once isVisible() answers false.
 */
public interface StructureStream {

    /**
     * The molecule whose structures are streamed.
     */
    void setMolecule(Molecule mol);

    void setVisible(boolean visible);

    boolean isVisible();

    boolean hasNext();

    Molecule next();

    /**
     * Stops the source; hasNext answers false afterwards.
     */
    void exit();
}
