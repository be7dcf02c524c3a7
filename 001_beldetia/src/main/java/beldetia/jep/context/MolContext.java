package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.struc.Molecule;

/**
 * Evaluation context of Chemical Terms expressions on one molecule: the callback
 * "mol" gives the molecule, "property" the molecule property of the given name.
 */
public class MolContext extends ChemContext {

    private Molecule mol;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    @Override
    public Object callback(String name, Object obj) {
        if ("mol".equals(name)) {
            return mol;
        } else if ("property".equals(name) && mol != null && obj instanceof String) {
            return mol.getPropertyObject((String) obj);
        }
        return super.callback(name, obj);
    }

    @Override
    public void clear() {
        mol = null;
    }
}
