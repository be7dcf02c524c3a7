/*
 * Builds the expansion-graph node for a single Markush feature, holding one structure node for
 * each alternative that the feature allows. The constructor creates every alternative at once from
 * the ExpansionData (its markush molecule and its feature2part map) and the selection part. Each
 * alternative gets attachment atoms through ExpansionGraphUtil, tagged with this feature, so it
 * can be joined back to its neighbouring parts. A feature type with no matching case produces no
 * structure nodes.
 */
package beldetia.markush.graph;

import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;

public class FeatureNode extends Node {
    //***********************************************************
    //  DATA MEMBERS

    private MarkushFeature feature = null;
    /**
     * Filled once by init and not changed afterwards; the accessors index straight into it.
     */
    private StructureNode[] structureNodes = null;

    //***********************************************************
    //  CONSTRUCTORS

    FeatureNode(MarkushFeature feature, ExpansionData data, SelectionMolecule part) {
        this.feature = feature;
        init(data, part);
    }

    //***********************************************************
    //  PRIVATE METHODS

    /**
     * Zero or more structure nodes.
     */
    private void init(ExpansionData data, SelectionMolecule part) {
        ArrayList<Node> v = new ArrayList<Node>();
        // The type value selects the case; the label comments give the meaning the code treats
        // each one as having.
        switch (feature.getType()) {
            case 1: {
                // atom list: one structure per listed element
                int index = feature.getData();
                // For an atom list, the feature data is the list atom's index in the Markush graph
                // union.
                MolAtom atom = data.markush.getGraphUnion().getAtom(index);
                MolBond[] bonds = ExpansionGraphUtil.getBonds(part, atom);
                int[] atnos = atom.getList();
                for (int atno : atnos) {
                    Molecule structure = new Molecule();

                    // Each listed element gets its own atom built from a clone of the list atom
                    // with the element reset, so a list of two elements yields two structure
                    // nodes.
                    MolAtom la = (MolAtom)atom.clone();
                    la.setAtno(atno);
                    structure.add(la);

                    for (int i = 0; i < bonds.length; i++) {
                        MolBond bond = bonds[i];
                        // The neighbour across the bond is passed as the reference atom, which
                        // sets the attachment's position and IS_H state.
                        MolAtom refatom = bond.getOtherAtom(atom);
                        ExpansionGraphUtil.addAttachment(la, bond, structure, data.markush, feature, refatom);
                    }

                    v.add(new StructureNode(structure, data));
                }
                break;
            }

            case 3: {
                // link node
                MoleculeGraph linkpart = data.feature2part.get(feature);
                int index = feature.getData();
                MolAtom atom = data.markush.getGraphUnion().getAtom(index);

                for (int i = 0; i < 2; i++) {
                    int idx = atom.getLinkNodeOuterAtom(i);
                    if (idx != -1) {
                        MolBond bond = atom.getBond(idx);
                        ExpansionGraphUtil.addAttachment(atom, bond, linkpart, data.markush, feature);
                    }
                }
                v.add(new StructureNode(linkpart, data));
                break;
            }

            case 4: {
                // multicenter: one structure per possible center atom
                int d = feature.getData();
                int atomCount = data.markush.getGraphUnion().getAtomCount();
                // Both atom indices are decoded from the feature data by MarkushFeature, using the
                // union atom count.
                int variableIndex = MarkushFeature.calcVariableAtomIndex(d, atomCount);
                int fixedIndex = MarkushFeature.calcFixedAtomIndex(d, atomCount);

                MolAtom variableAtom = data.markush.getGraphUnion().getAtom(variableIndex);
                MolAtom fixedAtom = data.markush.getGraphUnion().getAtom(fixedIndex);
                MolBond bond = variableAtom.getBondTo(fixedAtom);
                MulticenterSgroup sgroup = data.markush.findContainingMulticenterSgroup(variableAtom);

                MarkushSelectionMolecule baseStructure = new MarkushSelectionMolecule();
                // Every atom of the multicenter s-group becomes a candidate center. For example,
                // an s-group with six atoms yields six structure nodes.
                MolAtom[] atoms = sgroup.getSgroupGraph().getAtomArray();
                baseStructure.fuse(sgroup.getSgroupGraph());

                for (MolAtom atom : atoms) {
                    MarkushSelectionMolecule structure = new MarkushSelectionMolecule();
                    structure.fuse(baseStructure);
                    // Each copy first gets attachments for its bonds that leave the s-group. It
                    // then gets the multicenter bond, attached to the candidate atom and
                    // positioned at the fixed atom.
                    addAttachments(structure, data.markush, feature);
                    ExpansionGraphUtil.addAttachment(atom, bond, structure, data.markush, feature, fixedAtom);
                    v.add(new StructureNode(structure, data));
                }
                break;
            }

            case 5: {
                // repeating unit
                MoleculeGraph reppart = data.feature2part.get(feature);
                int index = feature.getData();
                Sgroup sgroup = data.markush.getSgroup(index);
                MolBond[] bonds = sgroup.findCrossingBonds();

                for (MolBond bond : bonds) {
                    // The crossing bond's end that lies inside the repeating part gets the
                    // attachment.
                    MolAtom atom =
                        reppart.contains(bond.getAtom1()) ? bond.getAtom1() : bond.getAtom2();
                    ExpansionGraphUtil.addAttachment(atom, bond, reppart, data.markush, feature);
                }

                v.add(new StructureNode(reppart, data));
                break;
            }

            case 6: {
                // R-group: one structure per member
                int rgindex = feature.getData();
                int count = data.markush.getRgroupMemberCount(rgindex);
                for (int i = 0; i < count; i++) {
                    // R-group members are used as they are, not copied, so tagging their
                    // attachments changes the stored members.
                    MoleculeGraph structure = data.markush.getRgroupMember(rgindex, i);
                    ExpansionGraphUtil.setFeatureInAttachments(structure, feature);
                    v.add(new StructureNode(structure, data));
                }
                break;
            }
        }
        structureNodes = v.toArray(new StructureNode[v.size()]);
    }

    private static void addAttachments(MoleculeGraph structure, RgMolecule markush, 
                                       MarkushFeature feature) {

        // The loop starts from the atom count taken before any attachment is added, so new
        // attachment atoms appended at the end are never visited.
        for (int i = structure.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = structure.getAtom(i);
            for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                MolAtom ligand = atom.getLigand(j);
                // Only bonds to atoms outside the structure get an attachment; bonds inside it are
                // kept as they are.
                if (!structure.contains(ligand)) {
                    MolBond bond = atom.getBond(j);
                    ExpansionGraphUtil.addAttachment(atom, bond, structure, markush, feature);
                }
            }
        }
    }

    //***********************************************************
    //  PUBLIC METHODS

    public MarkushFeature getFeature() {
        return feature;
    }

    public int getStructureNodeCount() {
        return structureNodes.length;
    }

    public StructureNode getStructureNode(int i) {
        return structureNodes[i];
    }
}
