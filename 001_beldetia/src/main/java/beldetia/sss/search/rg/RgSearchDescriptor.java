/*
 * Prepares an R-group query for searching by gathering, from the query and a clone of its root
 * structure, the data the search reads from this object's public fields. The constructor runs
 * init, which first records each R-node atom with its one or two attachments and any cis/trans
 * arrangement across a nearby double bond. It then builds the R-group definitions and decides
 * whether the query is the simple case. Only when it is not simple does init record stereo centers
 * that touch R-nodes and substitution counts, and then strip the R-groups from the root clone.
 */
package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.RgSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;

public class RgSearchDescriptor {

    /**
     * Ends up true only when every R-group definition is plain, the member product is at most 10,
     * an R-node exists, enumeration mode is enabled and RgSearchUtil.rNodesAreUnique accepts the
     * query.
     */
    public boolean isSimpleCase = false;
    /**
     * Product of member counts taken once per R-node atom, so a group on two atoms counts twice:
     * R1 with 3 members on two atoms and R2 with 2 members give 3 * 3 * 2 = 18.
     */
    public int combinations = 1;
    public int maxRGroupId = 0;
    public Molecule root;
    /**
     * Indexed by R-group number minus one; slots of definitions that have no R-node on the root
     * stay null.
     */
    public RgGroup[] rgroups;
    /**
     * One entry per R-node atom in ascending atom index order; chirality entries refer to R-nodes
     * by their position in this list.
     */
    public ArrayList<RgNode> rgnodes;
    /**
     * Indexed by atom ID minus one; only atoms whose s query property was -2 and that touch an
     * R-node get a value.
     */
    public int[] sCounts = null;
    /**
     * One int[10] per stereo center that has an R-node ligand, in ascending atom order.
     */
    public ArrayList<int[]> chirality = null;
    /**
     * Root indices of those centers after stripping, filled in reverse, so element i belongs to
     * chirality entry size - 1 - i.
     */
    public IntVector nonChiral = null;
    public RgMolecule query;
    public boolean queryHasExplicitH;
    public MolSearchOptions searchOptions;

    public RgSearchDescriptor(RgMolecule query, MolSearchOptions options) throws SearchException {
        this.query = query;
        searchOptions = options;
        init(query);
    }


    private void init(RgMolecule query) throws SearchException {
        // Later steps clear bond stereo flags, reset stereo groups and remove atoms; those changes
        // act on root, the clone.
        root = query.getRoot().cloneMolecule();
        // Must run before collectRgroupInformation, which looks up the groups of the recorded
        // R-nodes in rgnodes.
        collectRNodeInformation(this.query);
        if (collectRgroupInformation()) {
            // When collectRgroupInformation returns false it has already cleared isSimpleCase
            // itself.
            if (RgSearch.enumerationModeDisabled || !RgSearchUtil.rNodesAreUnique(query)) {
                isSimpleCase = false;
            } else {
                isSimpleCase = true;
            }
        }
        if (!isSimpleCase) {
            nonChiral = null;
            ArrayList<MolAtom> atoms = null;
            // Chirality is read before removeRgroups because it needs the R-node ligands still
            // attached to each center.
            if (searchOptions.getStereoSearchType() != SearchOptions.STEREO_IGNORE) {
                atoms = collectChiralityInformation(root);
            }
            // Also runs before removeRgroups, since it counts the R-node ligands of each atom.
            collectSStarInfoAndRemoveSStarFromRoot();
            RgSearchUtil.removeRgroups(root);
            if (atoms != null) {
                nonChiral = new IntVector();
                // Atom indices in root are looked up only now, after removal has shifted them.
                for (int atomIndex = atoms.size() - 1; atomIndex >= 0; atomIndex--) {
                    MolAtom atom = atoms.get(atomIndex);
                    int index = root.indexOf(atom);
                    nonChiral.addElement(index);
                }
            }
        }
    }


    /**
     * This method collects all the necessary information about the
     * R-nodes in the query
     *
     * @param mol molecule to collect information for
     * @throws SearchException if more than 2 bonds leave the R-node on the query
     */
    private void collectRNodeInformation(Molecule mol) throws SearchException {
        int atomCount = mol.getAtomCount();
        int[] rgIndex = new int[atomCount];

        rgnodes = new ArrayList<RgNode>();
        sCounts = new int[atomCount];

        // rgIndex gives each R atom its 1-based rank, zero for other atoms: R atoms at indices 2
        // and 5 get 1 and 2.
        int found = 0;
        for (int atomIdx = 0; atomIdx < atomCount; atomIdx++) {
            MolAtom atom = mol.getAtom(atomIdx);
            if (atom.getAtno() == MolAtom.RGROUP) {
                maxRGroupId = Math.max(maxRGroupId, atom.getRgroup());
                found++;
                rgIndex[atomIdx] = found;
            }
        }
        // A second pass is needed because collectRNodeAtomInformation reads the rank of
        // neighbouring R atoms, so all ranks must exist first.
        for (int atomIdx = 0; atomIdx < atomCount; atomIdx++) {
            if (rgIndex[atomIdx] > 0) {
                collectRNodeAtomInformation(mol, atomIdx, rgIndex);
            }
        }
    }


    private void collectRNodeAtomInformation(Molecule mol, int atomIdx, int[] rgIndex) throws SearchException {

        MolAtom rgAtom = mol.getAtom(atomIdx);
        int edgeCount = rgAtom.getBondCount();
        if (edgeCount > 2) {
            throw new SearchException("Too many connections on R-group.");
        }
        RgNode rgnode = new RgNode(rgAtom.getRgroup());
        rgnode.idx = atomIdx;
        rgnode.map = RgSearchUtil.getAtomID(rgAtom);
        rgnode.connections = edgeCount;

        // Ligand indices are never negative, so starting at 0 still finds the highest one.
        int maxIndex = 0; // the highest ligand index on this R-node
        for (int i = 0; i < edgeCount; i++) {
            int index = mol.indexOf(rgAtom.getLigand(i));
            if (index > maxIndex) {
                maxIndex = index;
            }
        }

        for (int i = 0; i < edgeCount; i++) {
            MolBond rgBond = rgAtom.getBond(i);
            MolAtom rgLigand = rgAtom.getLigand(i);
            int bondType = rgBond.getType();
            int mapId = RgSearchUtil.getAtomID(rgLigand);
            int index = mol.indexOf(rgLigand);
            // A neighbouring R-node is stored as its negative rank, e.g. -2 for the second R atom,
            // so it cannot clash with an atom ID.
            if (rgLigand.getAtno() == MolAtom.RGROUP) {
                mapId = -rgIndex[mol.indexOf(rgLigand)];
            }
            int prisec = 0;
            // With two attachments the higher-indexed ligand fills slot 1 and the other slot 0:
            // ligands at 3 and 7 put 7 in slot 1 and 3 in slot 0. A single attachment always goes
            // to slot 0.
            if (edgeCount > 1 && index == maxIndex) {
                prisec = 1;
                rgnode.setConnection(1, mapId, bondType);
            } else {
                rgnode.setConnection(0, mapId, bondType);
            }
            // Cis/trans data is gathered only when stereo is searched and double bond stereo
            // matching is not switched off.
            if (searchOptions.getStereoSearchType() != SearchOptions.STEREO_IGNORE &&
                    SearchOptions.DBS_NONE != searchOptions.getDoubleBondStereoMatchingMode()) {
                if (bondType == MolBond.SINGLE) {
                    int ligandIdx = index;
                    // Follows the path R-node, single bond, ligand, double bond, ligand2, single
                    // bond, ligand3, where ligand and ligand2 must not be R atoms.
                    if (rgIndex[ligandIdx] <= 0) {
                        for (int j = 0; j < rgLigand.getBondCount(); j++) {
                            MolBond bond2 = rgLigand.getBond(j);
                            if (bond2.getType() == MolBond.DOUBLE) {
                                // In marked mode a double bond counts only if it carries
                                // STEREO_CARE or CTUNSPEC.
                                if (SearchOptions.DBS_MARKED == searchOptions.getDoubleBondStereoMatchingMode()) {
                                    int flags = bond2.getFlags();
                                    if ((flags & MolBond.STEREO_CARE) == 0 && (flags & MolBond.CTUNSPEC) == 0) {
                                        // skip double bonds without these stereo flags
                                        continue;
                                    }
                                }
                                MolAtom ligand2 = rgLigand.getLigand(j);
                                int ligand2Idx = mol.indexOf(ligand2);
                                if (rgIndex[ligand2Idx] <= 0) {
                                    for (int k = 0; k < ligand2.getBondCount(); k++) {
                                        MolBond bond3 = ligand2.getBond(k);
                                        if (bond3.getType() == MolBond.SINGLE) {
                                            MolAtom ligand3 = ligand2.getLigand(k);
                                            int ligand3Idx = mol.indexOf(ligand3);
                                            // Reads the cis/trans relation of the R-node and
                                            // ligand3 across the ligand to ligand2 double bond.
                                            int ct = mol.getStereo2(atomIdx, ligandIdx, ligand2Idx, ligand3Idx);
                                            if (RgSearchUtil.isRelevantCT(ct)) {
                                                // Layout: [0] relation, [1] ligand ID, [2] ligand2
                                                // ID, [3] ligand3 rank or ID, [4] ligand3 slot
                                                // toward ligand2.
                                                int[] ctInfo = new int[5];
                                                ctInfo[0] = ct;
                                                ctInfo[1] = RgSearchUtil.getAtomID(mol.getAtom(ligandIdx));
                                                ctInfo[2] = RgSearchUtil.getAtomID(mol.getAtom(ligand2Idx));
                                                int prisecOther = 0;
                                                // Uses the same slot rule from ligand3's side: slot
                                                // 1 when ligand3 has more than one bond and ligand2
                                                // is its highest ligand.
                                                if (mol.getAtom(ligand3Idx).getBondCount() > 1 && RgSearchUtil.getHighestLigand(mol, ligand3Idx) == ligand2Idx) {
                                                    prisecOther = 1;
                                                }
                                                ctInfo[4] = prisecOther;
                                                // A far end that is another R-node is kept apart
                                                // from one on the root, under the slot of this
                                                // R-node's attachment.
                                                if (rgIndex[ligand3Idx] > 0) {
                                                    ctInfo[3] = rgIndex[ligand3Idx];
                                                    rgnode.rNodeCT[prisec].add(ctInfo);
                                                } else {
                                                    ctInfo[3] = RgSearchUtil.getAtomID(mol.getAtom(ligand3Idx));
                                                    rgnode.rootCT[prisec].add(ctInfo);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        rgnodes.add(rgnode);
    }


    /**
     * This method collects all the information we need to know about the
     * R-groups
     *
     * @return true, if the query can be handled as the simple case
     */
    private boolean collectRgroupInformation() throws SearchException {
        // Starts true; each condition below can only clear it.
        isSimpleCase = true;
        rgroups = new RgGroup[maxRGroupId + 1];
        int rCount = query.getRgroupCount();
        boolean hasRNode = false;

        for (int rgroupIndex = 0; rgroupIndex < rCount; rgroupIndex++) {
            int id = query.getRgroupId(rgroupIndex);
            // Definitions with no R-node on the root are skipped and leave their slot null.
            if (isRGroupFoundOnRoot(id)) {
                hasRNode = true;
                RgGroup r = new RgGroup();
                String occurence = query.getRlogicRange(rgroupIndex);
                // The top bit of the R logic value is the rest-H flag and bits 16 to 30 hold the
                // dependency: 0x80030000 gives restH true and dependency 3.
                boolean restH = (query.getRlogic(rgroupIndex) & 0x80000000) != 0;
                int dependency = (query.getRlogic(rgroupIndex) & 0x7fff0000) >> 16;

                r.occurence = occurence;
                r.restH = restH;
                r.dependency = dependency;
                // Anything but the occurrence range ">0", rest-H or a dependency rules out the
                // simple case.
                if (!occurence.equals(">0") || restH || dependency > 0) {
                    isSimpleCase = false;
                }

                int mCount = query.getRgroupMemberCount(rgroupIndex);
                for (int y = 0; y < mCount; y++) {
                    Molecule memberMol = query.getRgroupMember(rgroupIndex, y);
                    r.addMember(new RgMember(memberMol.cloneMolecule()));
                }
                // A second definition with the same number fails the whole query.
                if (rgroups[id - 1] != null) {
                    throw new SearchException("Duplicate R-group definition.");
                } else {
                    rgroups[id - 1] = r;
                }
            }
        }

        MolAtom[] atoms = query.getAtomArray();
        // Multiplies once for every R atom, not once per group.
        for (int atomIndex = atoms.length - 1; atomIndex >= 0; atomIndex--) {
            if (atoms[atomIndex].getAtno() == MolAtom.RGROUP) {
                int id = atoms[atomIndex].getRgroup();
                combinations *= rgroups[id - 1].members.size();
            }
        }


        if (combinations > 10) {
            isSimpleCase = false;
        }

        if (!hasRNode) {
            isSimpleCase = false;
        }


        return isSimpleCase;

    }

    /**
     * Linear scan over rgnodes, so it needs collectRNodeInformation to have run.
     */
    private boolean isRGroupFoundOnRoot(int id) {
        for (int i = 0; i < rgnodes.size(); i++) {
            RgNode node = rgnodes.get(i);
            if (node.group == id) {
                return true;
            }
        }
        return false;
    }


    /**
     * This method collects all necessary information about the stereo
     * configuration.
     *
     * @param query the query molecule flagged with R-node atom IDs
     * @return - atoms belonging to stereo centers, where an R-node is among
     *         their ligands
     */
    private ArrayList<MolAtom> collectChiralityInformation(Molecule query) {
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        chirality = new ArrayList<int[]>();

        int atomCount = query.getAtomCount();

        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = query.getAtom(atomIndex);
            int par = query.getLocalParity(atomIndex);
            int atomStereo = RgSearchDescriptor.getAtomStereo(atom, par);
            // Only centers whose parity gives a nonzero code from getAtomStereo are looked at.
            if (atomStereo != 0) {
                boolean hasRligand = false;
                int bondCount = atom.getBondCount();
                // chiralAtomIndex holds ligand indices for the parity sign; chiralInfo holds the
                // stored entry.
                int[] chiralAtomIndex = new int[4];
                int[] chiralInfo = new int[10];
                for (int y = 0; y < bondCount; y++) {
                    MolAtom ligand = atom.getLigand(y);
                    int atno = ligand.getAtno();
                    chiralAtomIndex[y] = query.indexOf(ligand);

                    if (atno == MolAtom.RGROUP) {
                        hasRligand = true;
                        // An R-node ligand is stored as the negated position in rgnodes, and 1000
                        // more is subtracted when the center is its highest ligand: position 2
                        // gives -2, or -1002.
                        chiralInfo[y + 1] = -getRNodeIndex(chiralAtomIndex[y]);
                        if (query.getAtom(chiralAtomIndex[y]).getBondCount() > 1 &&
                                RgSearchUtil.getHighestLigand(query, chiralAtomIndex[y]) == atomIndex
                                ) {
                            // the stereo center is the highest-indexed ligand of the R-node
                            chiralInfo[y + 1] -= 1000;
                        }
                    } else {
                        // An explicit hydrogen gets Integer.MAX_VALUE so it ranks last in the
                        // parity sign.
                        if (atno == 1) {
                            chiralAtomIndex[y] = Integer.MAX_VALUE;
                        }
                        chiralInfo[y + 1] = RgSearchUtil.getAtomID(ligand);
                    }
                }

                if (hasRligand) {
                    // An implicit hydrogen takes the fourth place, also ranked last.
                    if (atom.getImplicitHcount() > 0) {
                        chiralAtomIndex[3] = Integer.MAX_VALUE;
                        chiralInfo[4] = Integer.MAX_VALUE;
                    }
                    // The sign of the ligand index order is kept with the parity so the center can
                    // be compared after atom indices change.
                    int parSign = MolAtom.paritySign(chiralAtomIndex[0], chiralAtomIndex[1], chiralAtomIndex[2], chiralAtomIndex[3]);
                    // clear the stereo flags 0x30 on the bonds of the center
                    for (int y = 0; y < bondCount; y++) {
                        MolBond bond = atom.getBond(y);
                        bond.setFlags(bond.getFlags() & ~MolBond.STEREO1_MASK);
                    }

                    chiralInfo[5] = par;
                    chiralInfo[6] = parSign;
                    chiralInfo[7] = atomStereo;
                    chiralInfo[8] = atom.getStereoGroupType();
                    chiralInfo[9] = atom.getStereoGroupNumber();
                    // After its type and number are saved, the center is taken out of its stereo
                    // group in the root.
                    atom.setStereoGroupType(MolAtom.STGRP_NONE);
                    chiralInfo[0] = RgSearchUtil.getAtomID(atom);
                    atoms.add(atom);
                    chirality.add(chiralInfo);
                }
            }
        }
        return atoms;
    }

    /**
     * Returns the position in rgnodes of the node recorded at this atom index, or -1 if none is.
     */
    private int getRNodeIndex(int idx) {
        int rgnodeCount = rgnodes.size();
        for (int rgnodeIndex = 0; rgnodeIndex < rgnodeCount; rgnodeIndex++) {
            if ((rgnodes.get(rgnodeIndex)).idx == idx) {
                return rgnodeIndex;
            }
        }
        return -1;
    }

    private void collectSStarInfoAndRemoveSStarFromRoot() {
        int atomCount = root.getAtomCount();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = root.getAtom(atomIndex);
            int rNodeLigands = RgSearchUtil.getRNodeLigandsCount(atom);
            // Only atoms bonded to an R-node with s equal to -2 are handled; s is then set to -1.
            if (rNodeLigands != 0 && atom.getQPropAsInt("s") == -2) {
                atom.setQProp("s", -1);
                // Counts heavy neighbours other than R-nodes: 4 bonds, 1 explicit H and 1 R-node
                // ligand give 2.
                int sCount = atom.getBondCount() - atom.getExplicitHcount();
                sCount = sCount - rNodeLigands;
                sCounts[RgSearchUtil.getAtomID(atom) - 1] = sCount;
            }
        }
    }

    /**
     * Returns 32 for parities 1, 2, 5 and 6, 64 for parity 3 only when a bond from the atom is
     * wavy, and 0 otherwise.
     */
    private static int getAtomStereo(MolAtom atom, int parity) {
        switch (parity) {
            case 1:
            case 2:
            case 5:
            case 6:
                return 32;
            case 3:
                int c = atom.getBondCount();
                int i;
                for (i = 0; i < c; i++) {
                    if (atom.getBond(i).getStereo1(atom) == MolBond.WAVY) {
                        break;
                    }
                }
                // No wavy bond was found, so the break leaves the switch and 0 is returned.
                if (i == c) {
                    break;
                }

                return 64;
        }
        return 0;
    }
}
