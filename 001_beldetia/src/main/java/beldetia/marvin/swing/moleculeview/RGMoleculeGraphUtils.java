package beldetia.marvin.swing.moleculeview;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the R-groups a structure refers to through its R-atoms.
 */
public final class RGMoleculeGraphUtils {

    private RGMoleculeGraphUtils() {
    }

    /**
     * Returns the R-groups the R-atoms of a graph refer to, each once, in the order of their first
     * R-atom, with the members defined in the R-group molecule.
     *
     * @param graph the structure with R-atoms
     * @param rgMolecule the R-group molecule holding the definitions
     * @param copyMembers if true the members are copies, which callers may change or take apart
     * @return the R-groups, or null if the graph is null
     */
    public static List<RGroupData> getChildGroups(MoleculeGraph graph, RgMolecule rgMolecule, boolean copyMembers) {
        if (graph == null) {
            return null;
        }
        List<Integer> numbers = new ArrayList<Integer>();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom atom = graph.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP && !numbers.contains(atom.getRgroup())) {
                numbers.add(atom.getRgroup());
            }
        }
        List<RGroupData> result = new ArrayList<RGroupData>();
        for (int number : numbers) {
            int index = rgMolecule == null ? -1 : rgMolecule.findRgroupIndex(number);
            Molecule[] members = null;
            if (index >= 0) {
                members = new Molecule[rgMolecule.getRgroupMemberCount(index)];
                for (int j = 0; j < members.length; j++) {
                    Molecule member = rgMolecule.getRgroupMember(index, j);
                    members[j] = copyMembers ? member.cloneMolecule() : member;
                }
            }
            result.add(new RGroupData(number, members));
        }
        return result;
    }

    /**
     * @return true if the graph has an R-atom whose R-group is defined in the R-group molecule
     */
    public static boolean hasDefinedChildGroups(MoleculeGraph graph, RgMolecule rgMolecule) {
        List<RGroupData> groups = getChildGroups(graph, rgMolecule, false);
        if (groups != null) {
            for (RGroupData group : groups) {
                if (group.getGraphArray() != null && group.getGraphArray().length > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
