package beldetia.markush.graph;

import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A node for one structure: the root of the Markush structure or one alternative of a feature.
 * The structure splits into its fixed part and the features it holds directly: repeating units
 * and link nodes that lie in no other of its parts, defined R-atoms, atom lists and
 * multicenters. The atoms of these features are left out of the fixed part; attachment atoms
 * stay in it.
 */
public class StructureNode extends Node {
    //***********************************************************
    //  DATA MEMBERS

    private MoleculeGraph structure = null;
    private SelectionMolecule fixedPart = null;
    private FeatureNode[] featureNodes = null;

    //***********************************************************
    //  CONSTRUCTORS

    StructureNode(MoleculeGraph structure, ExpansionData data) {
        this.structure = structure;
        init(data);
    }

    //***********************************************************
    //  PRIVATE METHODS

    private void init(ExpansionData data) {
        MoleculeGraph union = data.markush.getGraphUnion();
        int unionCount = union.getAtomCount();
        int count = structure.getAtomCount();

        SelectionMolecule whole = new SelectionMolecule();
        for (int i = 0; i < count; i++) {
            whole.add(structure.getAtom(i));
        }
        for (int i = 0; i < structure.getBondCount(); i++) {
            whole.add(structure.getBond(i));
        }

        // repeating units and link nodes: those whose part neither is this structure nor holds
        // it, and lies in no other such part
        List<MarkushFeature> parts = new ArrayList<MarkushFeature>();
        for (int i = 0; i < count; i++) {
            Set<MarkushFeature> features = data.atom2features.get(structure.getAtom(i));
            if (features != null) {
                for (MarkushFeature f : features) {
                    if (!parts.contains(f) && isInner(data.feature2part.get(f))) {
                        parts.add(f);
                    }
                }
            }
        }
        List<MarkushFeature> top = new ArrayList<MarkushFeature>();
        for (MarkushFeature f : parts) {
            boolean nested = false;
            for (MarkushFeature g : parts) {
                if (g != f && isNested(data.feature2part.get(f), data.feature2part.get(g),
                                       parts.indexOf(f) > parts.indexOf(g))) {
                    nested = true;
                    break;
                }
            }
            if (!nested) {
                top.add(f);
            }
        }

        Set<MolAtom> removed = java.util.Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        List<MarkushFeature> features = new ArrayList<MarkushFeature>();
        for (MarkushFeature f : top) {
            MoleculeGraph part = data.feature2part.get(f);
            for (int i = part.getAtomCount() - 1; i >= 0; i--) {
                removed.add(part.getAtom(i));
            }
        }

        // R-atoms, atom lists and multicenters, in atom order
        for (int i = 0; i < count; i++) {
            MolAtom atom = structure.getAtom(i);
            if (removed.contains(atom)) {
                continue;
            }
            int atno = atom.getAtno();
            if (atno == MolAtom.RGROUP) {
                int rgindex = data.markush.findRgroupIndex(atom.getRgroup());
                if (rgindex != -1) {
                    features.add(new MarkushFeature(MarkushFeature.RGROUP, rgindex));
                    removed.add(atom);
                }
            } else if (atno == MolAtom.LIST && atom.getList() != null && atom.getList().length > 0) {
                features.add(new MarkushFeature(MarkushFeature.ATOMLIST, union.indexOf(atom)));
                removed.add(atom);
            } else if (atno == MolAtom.MULTICENTER) {
                MulticenterSgroup sg = data.markush.findContainingMulticenterSgroup(atom);
                if (sg != null && sg.getCentralAtom() == atom) {
                    for (int j = 0; j < atom.getBondCount(); j++) {
                        MolAtom ligand = atom.getLigand(j);
                        if (!sg.contains(ligand)) {
                            features.add(new MarkushFeature(MarkushFeature.MULTIBOND,
                                MarkushFeature.calcMultiBondData(union.indexOf(atom),
                                                                 union.indexOf(ligand), unionCount)));
                        }
                    }
                    removed.add(atom);
                    for (int j = sg.getAtomCount() - 1; j >= 0; j--) {
                        removed.add(sg.getAtom(j));
                    }
                }
            }
        }
        features.addAll(0, top);

        // fixed part: the atoms left and the bonds between them
        fixedPart = new SelectionMolecule();
        for (int i = 0; i < count; i++) {
            MolAtom atom = structure.getAtom(i);
            if (!removed.contains(atom)) {
                fixedPart.add(atom);
            }
        }
        for (int i = 0; i < structure.getBondCount(); i++) {
            MolBond bond = structure.getBond(i);
            if (!removed.contains(bond.getAtom1()) && !removed.contains(bond.getAtom2())) {
                fixedPart.add(bond);
            }
        }

        // one feature node a feature, shared by every structure that holds it
        featureNodes = new FeatureNode[features.size()];
        for (int i = 0; i < featureNodes.length; i++) {
            MarkushFeature f = features.get(i);
            FeatureNode node = data.feature2node.get(f);
            if (node == null) {
                node = new FeatureNode(f, data, whole);
                data.feature2node.put(f, node);
            }
            featureNodes[i] = node;
        }
    }

    /**
     * True if the part is not this structure and does not hold all of its Markush atoms.
     */
    private boolean isInner(MoleculeGraph part) {
        if (part == null || part == structure) {
            return false;
        }
        for (int i = structure.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = structure.getAtom(i);
            if (atom.getAtno() != MolAtom.RGROUP_ATTACHMENT && !part.contains(atom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if every Markush atom of inner lies in outer; of two parts with the same atoms the
     * later one counts as nested.
     */
    private static boolean isNested(MoleculeGraph inner, MoleculeGraph outer, boolean later) {
        Set<MolAtom> in = new HashSet<MolAtom>();
        for (int i = inner.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = inner.getAtom(i);
            if (atom.getAtno() != MolAtom.RGROUP_ATTACHMENT) {
                if (!outer.contains(atom)) {
                    return false;
                }
                in.add(atom);
            }
        }
        int outerCount = 0;
        for (int i = outer.getAtomCount() - 1; i >= 0; i--) {
            if (outer.getAtom(i).getAtno() != MolAtom.RGROUP_ATTACHMENT) {
                outerCount++;
            }
        }
        return outerCount > in.size() || later;
    }

    //***********************************************************
    //  PUBLIC METHODS

    /**
     * The atoms of the structure that are not in a feature, with the bonds between them.
     */
    public SelectionMolecule getFixedPart() {
        return fixedPart;
    }

    public int getFeatureNodeCount() {
        return featureNodes.length;
    }

    public FeatureNode getFeatureNode(int i) {
        return featureNodes[i];
    }
}
