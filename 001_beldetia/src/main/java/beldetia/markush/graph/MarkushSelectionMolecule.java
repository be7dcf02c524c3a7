/*
 * A SelectionMolecule that tracks whether it holds foreign bonds, meaning bonds whose parent
 * differs from the parent of either end atom. getBonds then also returns selection bonds that
 * touch an atom but are missing from that atom's own bond list. The state is -1 for unknown, 0 for
 * none and 1 for found; it changes as bonds are added or set, and after deserialization it is
 * reset to unknown.
 */
package beldetia.markush.graph;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class MarkushSelectionMolecule extends SelectionMolecule {

    private transient int foreign = -1;

    @Override
    public void setBond(int i, MolBond bond) {
        super.setBond(i, bond);
        // Once a foreign bond has been seen, the state cannot change, so no further checks are
        // needed.
        if (foreign != 1) {
            updateForeign(bond);
        }
    }

    @Override
    protected void addBond0(MolBond bond) {
        super.addBond0(bond);
        if (foreign != 1) {
            updateForeign(bond);
        }
    }

    @Override
    protected MolBond[] getBonds(MolAtom atom) {
        // Starts from the atom's own bonds. While foreign bonds are possible, it also scans every
        // bond in the selection for ones touching the atom and adds any not already listed.
        List<MolBond> list = new ArrayList<MolBond>();

        // atom
        int count = atom.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond bond = atom.getBond(i);
            list.add(bond);
        }

        // foreign
        if (foreign != 0) {
            for (int i = 0; i < bondCount; i++) {
                MolBond bond = theBonds[i];

                // In the unknown state, the scan also classifies each bond, so a single full pass
                // settles the state.
                if (foreign == -1) {
                    updateForeign(bond);
                }

                if ((bond.getAtom1() == atom || bond.getAtom2() == atom) &&
                    !list.contains(bond)) {
                    list.add(bond);
                }
            }
            // If the pass found no foreign bond, the state becomes 0, and later calls skip the
            // selection scan.
            if (foreign == -1) {
                foreign = 0;
            }
        }

        return list.toArray(new MolBond[list.size()]);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A transient int comes back from deserialization as 0, which would wrongly mean "no
        // foreign bonds", so it is set back to unknown.
        foreign = -1;
    }

    @Override
    public Object clone() {
        // Creating this subclass keeps foreign tracking in the clone, which starts in the unknown
        // state.
        MarkushSelectionMolecule g = new MarkushSelectionMolecule();
        clonecopy(g);
        return g;
    }

    private void updateForeign(MolBond bond) {
        // This only ever sets the state to 1; nothing here sets it back once it is 1.
        if (bond.getParent() != bond.getAtom1().getParent() ||
            bond.getParent() != bond.getAtom2().getParent()) {
            foreign = 1;
        }
    }
}
