package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.smarts.SmartsPattern;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Type classification of MMFF94 bonds, angles, stretch-bends and torsions from the atom types and
 * rings of a molecule.
 */
public class Tools {

    private static final Map<Molecule, int[][]> RINGS = new WeakHashMap<Molecule, int[][]>();
    private static final Map<Molecule, IAtomContainer> AROMATIC = new WeakHashMap<Molecule, IAtomContainer>();

    private Tools() {
    }

    private static AtomTypeProperties props() {
        return Parameters.getMMFFParameters().getAtomTypeProp();
    }

    public static int getAtomType(int atomIndex, MMFFMolecule mol) {
        return mol.getAtomTypes()[atomIndex];
    }

    /**
     * MMFF periodic table row: 0 for H and He, 1 for Li-Ne, 2 for Na-Ar …
     */
    public static int getRow(int atomIndex, MMFFMolecule mol) {
        return Math.max(0, PeriodicSystem.getRow(mol.getMolecule().getAtom(atomIndex).getAtno()) - 1);
    }

    private static synchronized int[][] rings(Molecule m) {
        int[][] r = RINGS.get(m);
        if (r == null) {
            r = m.getSSSR();
            RINGS.put(m, r);
        }
        return r;
    }

    /**
     * The smallest ring that holds all the given atoms, or an empty array.
     */
    public static int[] getRing(int[] atomIndeces, MMFFMolecule mol) {
        int[] best = new int[0];
        for (int[] ring : rings(mol.getMolecule())) {
            boolean all = true;
            for (int a : atomIndeces) {
                boolean in = false;
                for (int x : ring) {
                    if (x == a) {
                        in = true;
                        break;
                    }
                }
                if (!in) {
                    all = false;
                    break;
                }
            }
            if (all && (best.length == 0 || ring.length < best.length)) {
                best = ring;
            }
        }
        return best;
    }

    private static boolean inAromaticRing(int a, int b, MMFFMolecule mol) {
        AtomTypeProperties p = props();
        for (int[] ring : rings(mol.getMolecule())) {
            boolean hasA = false, hasB = false, arom = true;
            for (int x : ring) {
                hasA |= x == a;
                hasB |= x == b;
                arom &= p.getArom(getAtomType(x, mol)) == 1;
            }
            if (hasA && hasB && arom) {
                return true;
            }
        }
        return false;
    }

    /**
     * MMFF bond type: 1 for a single bond between two atoms that both have a multiple or aromatic
     * bond (and are not in one aromatic ring), else 0.
     */
    public static int getBondType(int[] atomIndeces, MMFFMolecule mol) {
        int a = atomIndeces[0], b = atomIndeces[1];
        Molecule m = mol.getMolecule();
        MolBond bond = m.getAtom(a).getBondTo(m.getAtom(b));
        if (bond == null) {
            return 0;
        }
        AtomTypeProperties p = props();
        int ta = getAtomType(a, mol), tb = getAtomType(b, mol);
        boolean sa = p.getSbmb(ta) == 1 || p.getArom(ta) == 1;
        boolean sb = p.getSbmb(tb) == 1 || p.getArom(tb) == 1;
        if (!sa || !sb) {
            return 0;
        }
        if (p.getArom(ta) == 1 && p.getArom(tb) == 1 && inAromaticRing(a, b, mol)) {
            return 0;
        }
        return bond.getType() == MolBond.SINGLE ? 1 : 0;
    }

    /**
     * MMFF angle type from the bond types of the two bonds and the ring the angle is in: 0 to 2
     * for the bond type sum, 3 and 4 for three- and four-membered rings, 5 to 8 for both.
     */
    public static int getAngleType(int[] atomIndeces, MMFFMolecule mol) {
        int sum = getBondType(new int[] {atomIndeces[0], atomIndeces[1]}, mol)
                + getBondType(new int[] {atomIndeces[1], atomIndeces[2]}, mol);
        int ring = getRing(atomIndeces, mol).length;
        if (ring == 3) {
            return sum == 0 ? 3 : sum + 4;
        }
        if (ring == 4) {
            return sum == 0 ? 4 : sum + 6;
        }
        return sum;
    }

    /**
     * MMFF stretch-bend type: the angle type, split by which bond has bond type 1.
     */
    public static int getStretchBendType(int[] atomIndeces, MMFFMolecule mol) {
        int at = getAngleType(atomIndeces, mol);
        boolean ij = getBondType(new int[] {atomIndeces[0], atomIndeces[1]}, mol) == 1;
        switch (at) {
            case 1:
                return ij ? 1 : 2;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 4;
            case 5:
                return ij ? 6 : 7;
            case 6:
                return 8;
            case 7:
                return ij ? 9 : 10;
            case 8:
                return 11;
            default:
                return 0;
        }
    }

    /**
     * MMFF torsion type: 4 or 5 for torsions within a four- or five-membered ring, 1 for a central
     * bond of type 1, 2 when only an outer bond is of type 1, else 0.
     */
    public static int getTorsionType(int[] atomIndeces, MMFFMolecule mol) {
        int ring = getRing(atomIndeces, mol).length;
        if (ring == 4) {
            return 4;
        }
        if (ring == 5) {
            AtomTypeProperties p = props();
            for (int a : atomIndeces) {
                if (p.getCrd(getAtomType(a, mol)) == 4) {
                    return 5;
                }
            }
        }
        if (getBondType(new int[] {atomIndeces[1], atomIndeces[2]}, mol) == 1) {
            return 1;
        }
        if (getBondType(new int[] {atomIndeces[0], atomIndeces[1]}, mol) == 1
                || getBondType(new int[] {atomIndeces[2], atomIndeces[3]}, mol) == 1) {
            return 2;
        }
        return 0;
    }

    private static synchronized IAtomContainer aromatic(Molecule m) throws CDKException {
        IAtomContainer ac = AROMATIC.get(m);
        if (ac == null) {
            ac = CDKConverter.toCDK(m);
            new Aromaticity(ElectronDonation.daylight(), Cycles.all()).apply(ac);
            AROMATIC.put(m, ac);
        }
        return ac;
    }

    /**
     * Whether the SMARTS matches the molecule (aromaticity perceived) with its first atoms on the
     * given atoms, in their order or reversed.
     */
    public static boolean isMatch(String smarts, int[] atomIndeces, MMFFMolecule mol) {
        try {
            IAtomContainer ac = aromatic(mol.getMolecule());
            Pattern pattern = SmartsPattern.create(smarts);
            for (int[] map : pattern.matchAll(ac)) {
                if (starts(map, atomIndeces, false) || starts(map, atomIndeces, true)) {
                    return true;
                }
            }
        } catch (CDKException | IllegalArgumentException e) {
            return false;
        }
        return false;
    }

    private static boolean starts(int[] map, int[] atoms, boolean reversed) {
        if (map.length < atoms.length) {
            return false;
        }
        for (int i = 0; i < atoms.length; i++) {
            if (map[i] != atoms[reversed ? atoms.length - 1 - i : i]) {
                return false;
            }
        }
        return true;
    }
}
