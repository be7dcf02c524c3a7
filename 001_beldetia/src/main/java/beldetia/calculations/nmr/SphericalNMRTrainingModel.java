/*
 * Builds a fixed-length numeric descriptor vector around one focus atom of a molecule for NMR
 * training. getDescriptors perceives aromaticity and hybridization, gives each heavy atom a sphere
 * number from its breadth-first bond distance to the focus (bfs), and marks a conjugated region
 * grown from the focus (findPiSystem). It then counts atoms by a type code from getAtomType and
 * its per-element helpers, along with hydrogens and ring closures, into per-sphere blocks. The
 * vector is 14 blocks of 30 slots: for spheres 1 to 7, an all-atom block followed by a pi-system
 * block, where slot 28 counts hydrogens and slot 29 counts rings.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.training.TrainingModel;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.LinkedList;
import java.util.Stack;

/**
 * Creates descriptor vectors from molecules for NMR prediction.
 */
public class SphericalNMRTrainingModel implements TrainingModel<MoleculeWithFocusAtom> {


    /**
     * Farthest distinct sphere; heavy atoms farther away, or unreachable, are pooled into sphere
     * MAX_SPHERE_COUNT + 1 = 7.
     */
    public static final int MAX_SPHERE_COUNT = 6;
    /**
     * Atom type codes 0 to 27 fill slots 0 to 27 of a block, so this value is also the hydrogen
     * slot index in each block.
     */
    public static final int ATOM_TYPE_COUNT = 28;
    /**
     * Block stride: 28 type slots, the hydrogen slot 28 and the ring slot 29.
     */
    public static final int DESCRIPTOR_TYPE_COUNT = 30;
    /**
     * 7 spheres times 2 blocks (all atoms, pi atoms) times 30 slots gives 420.
     */
    public static final int DESCRIPTOR_COUNT = 420;


    private static final int HAtNo = 1;
    /**
     * The heavy-atom constants here are the cases of getAtomType's switch.
     */
    private static final int CAtNo = 6;
    private static final int NAtNo = 7;
    private static final int OAtNo = 8;
    private static final int FAtNo = 9;
    private static final int PAtNo = 15;
    private static final int SAtNo = 16;
    private static final int ClAtNo = 17;
    private static final int BrAtNo = 35;
    private static final int IAtNo = 53;



    /**
     * Returns an empty array when the focus index is out of range or a heavy atom has no type
     * code, unless forceData is set; then it returns a 420-slot array, all zero for a bad index,
     * and skips untyped atoms together with their hydrogens.
     */
    @Override
    public double[] getDescriptors(MoleculeWithFocusAtom data, boolean forceData) {
        Molecule mol = data.getMolecule().cloneMolecule();
        int focusAtomIndex = data.getAtomIndex();

        if ((focusAtomIndex < 0) || (focusAtomIndex >= mol.getAtomCount())) {
            return !forceData
                    ? new double[0]
                    : new double[SphericalNMRTrainingModel.DESCRIPTOR_COUNT];
        }

        // Aromaticity and hybridization must be set before the type helpers run, since getCType
        // and getNType read aromatic bonds and hybridization states.
        mol.aromatize(2); // general aromatization
        mol.calcHybridization();

        int atomCount = mol.getAtomCount();
        int[] spheresOfAtoms = bfs(mol, focusAtomIndex);
        boolean[] piSystem = findPiSystem(mol, focusAtomIndex);
        int[][] rings = mol.getCSSR();

        double[] descriptors = new double[SphericalNMRTrainingModel.DESCRIPTOR_COUNT];

        // count hydrogens of the focus atom
        MolAtom focusAtom = mol.getAtom(focusAtomIndex);
        // The focus atom's own hydrogens sit one bond away, so they go to the sphere 1 all-atom
        // block, index 28; a CH3 focus puts 3 there.
        descriptors[SphericalNMRTrainingModel.ATOM_TYPE_COUNT] +=
                focusAtom.getExplicitHcount() + focusAtom.getImplicitHcount();

        // If the focus atom is part of a pi-system, then the hydrogens belonging to this pi-system
        // will be added to pi hydrogens. For this reason the pi hydrogens of the focus atom shouldn't be counted
        if (piSystem[focusAtomIndex]) {
            // Copies that count to index 58, the sphere 1 pi-block hydrogen slot; a CH3 focus
            // bonded to a benzene ring is marked by findPiSystem's neighbour extension, so 58 also
            // gets 3.
            descriptors[SphericalNMRTrainingModel.DESCRIPTOR_TYPE_COUNT + SphericalNMRTrainingModel.ATOM_TYPE_COUNT] =
                    descriptors[SphericalNMRTrainingModel.ATOM_TYPE_COUNT];
            piSystem[focusAtomIndex] = false;
        }

        // add atom to the corresponding spheres and pi-system
        for (int i=0; i<atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            // Hydrogen atoms are never counted as atoms; they enter only through their heavy
            // neighbour's hydrogen count.
            if (atom.getAtno() <= 1) continue;
            if (i == focusAtomIndex) continue;
            int sphere = spheresOfAtoms[i];
            int type = getAtomType(atom);
            int hydrogenCount = atom.getExplicitHcount() + atom.getImplicitHcount();

            int index;
            if (type < 0) {
                if (!forceData) {
                    return new double[0];
                }
                continue;
            } else {
                // Sphere s lands in block 2(s-1); an aromatic CH (type 8) in sphere 2 adds 1 at
                // 2*1*30+8 = 68.
                index = 2*(sphere-1)*SphericalNMRTrainingModel.DESCRIPTOR_TYPE_COUNT + type;
                descriptors[index] += 1.0;

                // Hydrogens are one bond farther out than their atom, so they go to the next
                // sphere's block 2s; the sphere 2 CH adds its 1 at 2*2*30+28 = 148. Spheres 6 and
                // 7 both use block 12, index 388.
                if (sphere < MAX_SPHERE_COUNT) {
                    index = 2 * sphere * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT;
                } else {
                    index = 12 * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT;
                }
                descriptors[index] += hydrogenCount;

                if (piSystem[i]) {
                    // Pi atoms are counted again in the odd block 2s-1, so the same CH adds at
                    // 3*30+8 = 98, and its hydrogen at 5*30+28 = 178.
                    index = (2*sphere-1) * DESCRIPTOR_TYPE_COUNT + type;
                    descriptors[index] += 1.0;

                    if (sphere < MAX_SPHERE_COUNT) {
                        index = (2 * sphere + 1) * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT;
                    } else {
                        index = 13 * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT;
                    }
                    descriptors[index] += hydrogenCount;
                }
            }

        }

        // adjust descriptors based on ring sizes
        for (int i=0; i<rings.length; i++) {
            // The ring's farthest atom from the focus, taken as where the ring closes; the strict
            // comparison keeps the first atom with the highest sphere.
            int ringClosureSphere  = 0;
            int ringClosureAtom = 0;
            for (int j = 0; j < rings[i].length; j++) {
                int ind = rings[i][j];
                if(spheresOfAtoms[ind] > ringClosureSphere) {
                    ringClosureSphere = spheresOfAtoms[ind];
                    ringClosureAtom = ind;
                }
            }
            // Each ring adds 2 to slot 29. An even ring splits it between the closure sphere's
            // block and the block one sphere nearer: a benzene ring containing the focus has
            // spheres 0,1,1,2,2,3, so indices 4*30+29 = 149 and 2*30+29 = 89 each get 1. An odd
            // ring puts both on the closure sphere: cyclopentane with spheres 0,1,1,2,2 adds 2 at
            // 89.
            if (rings[i].length % 2 == 0) {
                // 2-el eltoljuk a piring mindket iranyaba
                descriptors[(ringClosureSphere - 1) * 2 * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT + 1] += 1;
                descriptors[(ringClosureSphere - 2) * 2 * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT + 1] += 1;

                // When the closure atom is in the pi system the same split is repeated in the pi
                // blocks 2s-1 and 2s-3.
                if (piSystem[ringClosureAtom]) {
                    descriptors[(2*ringClosureSphere - 1) * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT + 1] += 1;
                    descriptors[(2*ringClosureSphere - 3) * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT + 1] += 1;
                }
            } else{
                // 1-el eltoljuk a piring mindket iranyaba
                descriptors[(ringClosureSphere - 1) * 2 * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT + 1] += 2;

                // The odd-ring case likewise repeats its 2 in the closure sphere's pi block.
                if (piSystem[ringClosureAtom]) {
                    descriptors[(2*ringClosureSphere - 1) * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT + 1] += 2;
                }
            }
        }

        return descriptors;
    }

    /**
     * Level-by-level breadth-first search over the connection table that returns a sphere per
     * atom: the focus and all hydrogens keep 0, and heavy atoms get their bond distance capped at
     * 7.
     */
    private int[] bfs(Molecule mol, int focusAtomIndex) {
        int molAtomCount = mol.getAtomCount();
        int[] spheresOfAtoms = new int[molAtomCount];
        int[][] cTab = mol.getCtab();

        boolean[] atomsExamined = new boolean[molAtomCount];
        LinkedList<Integer> neighbors = new LinkedList<Integer>();
        neighbors.add(new Integer(focusAtomIndex));
        atomsExamined[focusAtomIndex] = true;

        int count = 0;
        while (!neighbors.isEmpty()) {
            // count rises once per level, so the focus's neighbours get 1; once it reaches 7 it
            // stays there, so every deeper level also gets 7.
            if (count <= MAX_SPHERE_COUNT) {
                count++;
            }
            // The queue size is taken before polling so that exactly one level is processed per
            // pass while the next level is appended.
            int atomCount = neighbors.size();
            for (int i = 0; i < atomCount; i++) {
                int atomInd = neighbors.poll();
                for (int j = 0; j < cTab[atomInd].length; j++) {
                    int ind = cTab[atomInd][j];
                    // Hydrogens are neither numbered nor expanded, so paths never run through
                    // them.
                    if (!atomsExamined[ind] && mol.getAtom(ind).getAtno() > 1) {
                        atomsExamined[ind] = true;
                        spheresOfAtoms[ind] = count;
                        neighbors.add(new Integer(ind));
                    }
                }
            }
        }

        // Heavy atoms the search never reached, such as those in another fragment, still hold 0
        // and are moved to sphere 7 so they cannot be mistaken for the focus.
        for (int i=0; i<spheresOfAtoms.length; i++) {
            if (spheresOfAtoms[i] == 0 && mol.getAtom(i).getAtno() > 1 && i != focusAtomIndex) {
                spheresOfAtoms[i] = MAX_SPHERE_COUNT + 1;
            }
        }
        return spheresOfAtoms;
    }


    /**
     * Iterative depth-first search from the focus through atoms having at least one conjugated
     * bond, followed by a one-bond extension of the marked set. The focus is always expanded
     * first, so a saturated focus still reaches a neighbouring conjugated system.
     */
    private boolean[] findPiSystem(Molecule mol, int focusAtomIndex) {
        boolean[] piSystem = new boolean[mol.getAtomCount()];
        int[][] cTab = mol.getCtab();
        Stack<Integer> dfs = new Stack<Integer>();
        piSystem[focusAtomIndex] = true;
        dfs.add(new Integer(focusAtomIndex));
        while(!dfs.empty()) {
            // The top atom stays on the stack until it has no unmarked conjugated neighbour; each
            // pass pushes at most one new atom, and every atom is pushed at most once because it
            // is marked on push.
            int atom = dfs.peek();
            boolean stepFurther = false;
            for (int i=0; i<cTab[atom].length; i++) {
                int index = cTab[atom][i];
                if (!piSystem[index] && hasConjugatedBond(mol.getAtom(index))) {
                    dfs.add(new Integer(index));
                    piSystem[index] = true;
                    stepFurther = true;
                    break;
                }
            }
            if (!stepFurther) {
                dfs.pop();
            }
        }

        // The focus was marked only to seed the search; it stays marked only if it has a
        // conjugated bond itself.
        if (!hasConjugatedBond(mol.getAtom(focusAtomIndex))) {
            piSystem[focusAtomIndex] = false;
        }

        boolean[] extendedPiSystem = piSystem.clone();   // atoms bound to a pi system atom are also part of the pi system

        // Only the marks made by the search are scanned; new marks go into the clone, so the
        // extension reaches one bond out and does not cascade.
        for (int i=0; i<piSystem.length; i++) {
            if (piSystem[i]) {
                for (int j = 0; j < cTab[i].length; j++) {
                    int index = cTab[i][j];
                    // Hydrogen neighbours are not added, except when the focus itself is the
                    // neighbour, so a focus bonded to a conjugated atom counts as a pi atom.
                    if (mol.getAtom(index).getAtno() > 1 || index == focusAtomIndex) {
                        extendedPiSystem[index] = true;
                    }
                }
            }
        }
        return extendedPiSystem;
    }


    // returns the atom type index used in the descriptor vector, or -1 for unsupported atoms
    private int getAtomType(MolAtom atom) {
        int atomicNumber = atom.getAtno();
        switch(atomicNumber) {
            case SphericalNMRTrainingModel.CAtNo:
                return getCType(atom);
            case SphericalNMRTrainingModel.NAtNo:
                return getNType(atom);
            case SphericalNMRTrainingModel.OAtNo:
                return getOType(atom);
            case SphericalNMRTrainingModel.PAtNo:
                return getPType(atom);
            case SphericalNMRTrainingModel.SAtNo:
                return getSType(atom);
            case SphericalNMRTrainingModel.FAtNo:
                return getFType(atom);
            case SphericalNMRTrainingModel.ClAtNo:
                return getClType(atom);
            case SphericalNMRTrainingModel.BrAtNo:
                return getBrType(atom);
            case SphericalNMRTrainingModel.IAtNo:
                return getIType(atom);
            default:
                return -1;
        }
    }


    // getCType expect aromaticity already set before
    private int getCType(MolAtom atom) {
        // Carbon codes: aromatic 7 (no H) or 8 (one H); sp3 0 to 3 by hydrogen count; sp2 4 with
        // no H, 5 with one or two; sp 6. Any other case gives -1.
        if (atom.getAtno() != SphericalNMRTrainingModel.CAtNo)
            return -1;
        int hybridization = atom.getHybridizationState();
        int hydrogens = atom.getImplicitHcount() + atom.getExplicitHcount();
        if (atom.hasAromaticBond()) {
            switch (hydrogens) {
                case 0: return 7;
                case 1: return 8;
                // there is no multi-ring aromatic carbon with more than 1 hydrogen
                default: return -1;
            }
        } else {
            switch (hybridization) {
                case MolAtom.HS_SP3: // SP3
                    switch (hydrogens) {
                        case 0: return 0;
                        case 1: return 1;
                        case 2: return 2;
                        case 3: return 3;
                        default: return -1;
                    }
                case MolAtom.HS_SP2: // SP2
                    switch (hydrogens) {
                        case 0: return 4;
                        case 1: return 5;
                        case 2: return 5;
                        default: return -1;
                    }
                case MolAtom.HS_SP: // SP
                    return 6;
                default: return -1;
            }
        }
    }

    // getNType expect aromaticity already set before
    private int getNType(MolAtom atom) {
        // Nitrogen codes: aromatic 15; sp3 9, 10, 11 for 0, 1, 2 hydrogens; sp2 14 when exactly
        // two ligands are oxygen, else 12; sp 13.
        if (atom.getAtno() != SphericalNMRTrainingModel.NAtNo)
            return -1;
        int hybridization = atom.getHybridizationState();
        int hydrogens = atom.getImplicitHcount() + atom.getExplicitHcount();
        int oxygenCount = 0;
        MolAtom[] ligands = atom.getLigands();
        if (atom.hasAromaticBond()) {
            return 15;
        } else {
            switch (hybridization) {
                case MolAtom.HS_SP3: // sp3
                    switch (hydrogens) {
                        case 0: return 9;
                        case 1: return 10;
                        case 2: return 11;
                        default: return -1;
                    }
                case MolAtom.HS_SP2: // sp2
                    for (MolAtom ligand : ligands) {
                        if (ligand.getAtno() == 8) {
                            oxygenCount++;
                        }
                    }
                    if (oxygenCount == 2) {
                        return 14;
                    } else {
                        return 12;
                    }
                case MolAtom.HS_SP: // sp
                    return 13;
                default: return -1;
            }
        }
    }


    /**
     * Oxygen codes: sp2 18; sp3 16 without hydrogens, 17 with any; other hybridizations -1.
     */
    private int getOType(MolAtom atom) {
        if (atom.getAtno() != SphericalNMRTrainingModel.OAtNo)
            return -1;
        int hybridization = atom.getHybridizationState();
        int hydrogens = atom.getImplicitHcount() + atom.getExplicitHcount();
        if (hybridization == MolAtom.HS_SP2) {
            return 18;
        } else if (hybridization == MolAtom.HS_SP3) {
            if (hydrogens == 0) {
                return 16;
            } else {
                return 17;
            }
        } else {
            return -1;
        }
    }


    /**
     * Phosphorus codes: sp3 19; sp2 20 only when exactly one oxygen is double-bonded to it;
     * anything else -1.
     */
    private int getPType(MolAtom atom) {
        if (atom.getAtno() != SphericalNMRTrainingModel.PAtNo)
            return -1;
        int hybridization = atom.getHybridizationState();
        int oxygenCount = 0;
        MolAtom[] ligands = atom.getLigands();
        if (hybridization == MolAtom.HS_SP2) { // sp2
            for (MolAtom ligand : ligands) {
                int bondType = atom.getBondTo(ligand).getType();
                if (ligand.getAtno() == 8 && bondType == MolBond.DOUBLE) {
                    oxygenCount++;
                }
            }
            if (oxygenCount == 1) {
                return 20;
            }
        } else if (hybridization == MolAtom.HS_SP3) { // sp3
            return 19;
        }
        return -1;
    }



    /**
     * Sulfur codes: sp with exactly two double-bonded oxygens 23; sp2 with a single bond 22; sp3
     * with at most two bonds 21; otherwise -1.
     */
    private int getSType(MolAtom atom) {
        if (atom.getAtno() != SphericalNMRTrainingModel.SAtNo)
            return -1;
        int hybridization = atom.getHybridizationState();
        int bondCount = atom.getBondCount();
        int oxygenCount = 0;
        MolAtom[] ligands = atom.getLigands();
        if (hybridization == MolAtom.HS_SP) { // sp
            for (MolAtom ligand : ligands) {
                int bondType = atom.getBondTo(ligand).getType();
                if (ligand.getAtno() == 8 && bondType == MolBond.DOUBLE) {
                    oxygenCount++;
                }
            }
            if (oxygenCount == 2) {
                return 23;
            }
        } else if (hybridization == MolAtom.HS_SP2) { // sp2
            if (bondCount == 1) {
                return 22;
            } else {
                return -1;
            }
        } else if (hybridization == MolAtom.HS_SP3) { // sp3
            if (bondCount <= 2){
                return 21;
            } else {
                return -1;
            }
        }
        return -1;
    }
    /**
     * Halogens map to the fixed codes 24 to 27 with no further checks.
     */
    private int getFType(MolAtom atom) {
        if (atom.getAtno() != SphericalNMRTrainingModel.FAtNo)
            return -1;
        return 24;
    }

    private int getClType(MolAtom atom) {
        if (atom.getAtno() != SphericalNMRTrainingModel.ClAtNo)
            return -1;
        return 25;
    }

    private int getBrType(MolAtom atom) {
        if (atom.getAtno() != SphericalNMRTrainingModel.BrAtNo)
            return -1;
        return 26;
    }

    private int getIType(MolAtom atom) {
        if (atom.getAtno() != SphericalNMRTrainingModel.IAtNo)
            return -1;
        return 27;
    }


    /**
     * True when any bond of the atom passes isConjugatedBond; an atom with no bonds gives false.
     */
    private boolean hasConjugatedBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (isConjugatedBond(atom.getBond(i)))
                return true;
        }
        return false;
    }

    /**
     * Aromatic bonds always count. A double bond counts only when each end has exactly one double
     * bond, so the central double bonds of an allene-like C=C=C do not. A single bond counts
     * between two atoms that both carry a double bond, between a double-bonded atom and an
     * aromatic one, or between two aromatic atoms. Triple bonds never count.
     */
    private boolean isConjugatedBond(MolBond bond) {
        if (bond.getType() == MolBond.AROMATIC) {
            return true;
        }
        if (bond.getType() == MolBond.DOUBLE) {
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int doubleBondCount1 = 0;
            int doubleBondCount2 = 0;
            for (int i = 0; i < atom1.getBondCount(); i++){
                if (atom1.getBond(i).getType() == MolBond.DOUBLE)
                    doubleBondCount1++;
            }
            for (int i = 0; i < atom2.getBondCount(); i++){
                if (atom2.getBond(i).getType() == MolBond.DOUBLE)
                    doubleBondCount2++;
            }
            if (doubleBondCount1 == 1 && doubleBondCount2 == 1) {
                return true;
            } else {
                return false;
            }
        }
        if (bond.getType() == MolBond.SINGLE) {
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            boolean doubleBond1 = false;
            boolean doubleBond2 = false;
            for (int i = 0; i < atom1.getBondCount(); i++){
                if (atom1.getBond(i).getType() == MolBond.DOUBLE) {
                    doubleBond1 = true;
                    break;
                }
            }
            for (int i = 0; i < atom2.getBondCount(); i++){
                if (atom2.getBond(i).getType() == MolBond.DOUBLE) {
                    doubleBond2 = true;
                    break;
                }
            }
            if (doubleBond1 && doubleBond2) {
                return true;
            } else if (doubleBond1 && !doubleBond2) {
                return atom2.hasAromaticBond();
            } else if (!doubleBond1 && doubleBond2) {
                return atom1.hasAromaticBond();
            } else if (!doubleBond1 && !doubleBond2) {
                return atom1.hasAromaticBond() && atom2.hasAromaticBond();
            } else {
                return false;
            }
        }
        return false;
    }

}
