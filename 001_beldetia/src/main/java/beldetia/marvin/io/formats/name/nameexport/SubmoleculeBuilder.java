package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Builds the molecules of the parts of a structure and remembers which atom of the structure
 * being named (the global molecule) each part atom stands for.
 */
class SubmoleculeBuilder {

    static Molecule globalMolecule;
    private static final Map<MolAtom, MolAtom> originals = new IdentityHashMap<MolAtom, MolAtom>();
    private static Molecule mappedGlobal;

    private SubmoleculeBuilder() {
    }

    /**
     * A copy of the given atoms of the global molecule with the bonds among them.
     */
    static Molecule build(int[] atomIndices) {
        if (mappedGlobal != globalMolecule) {
            originals.clear();
            mappedGlobal = globalMolecule;
        }
        Molecule sub = new Molecule();
        globalMolecule.clonecopy(atomIndices, sub);
        for (int i = 0; i < atomIndices.length; i++) {
            originals.put(sub.getAtom(i), globalMolecule.getAtom(atomIndices[i]));
        }
        return sub;
    }

    /**
     * The atom of the global molecule that the part atom stands for.
     */
    static MolAtom originalAtom(MolAtom a) {
        MolAtom o = originals.get(a);
        return o == null ? a : o;
    }

    /**
     * The index in the global molecule of the atom the part atom stands for.
     */
    static int indexOf(MolAtom a) {
        return globalMolecule.indexOf(originalAtom(a));
    }

    /**
     * The atom of the part that stands for the same global atom as the given one, or null.
     */
    static MolAtom localAtom(MolAtom a, Molecule part) {
        MolAtom original = originalAtom(a);
        for (int i = 0; i < part.getAtomCount(); i++) {
            if (originalAtom(part.getAtom(i)) == original) {
                return part.getAtom(i);
            }
        }
        return null;
    }
}
