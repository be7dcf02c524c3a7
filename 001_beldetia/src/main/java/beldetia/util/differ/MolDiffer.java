/*
 * Compares two molecules and returns a pair of graphs holding the parts of the first and of the
 * second that differ, or null when nothing differs. Plain molecules go straight to MolGraphDiffer.
 * When both are RgMolecule, the root structures are compared first, then each R-group member with
 * the member at the same group and member index, and the pieces are merged into one pair.
 */
package beldetia.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

public class MolDiffer implements Differ<MoleculeGraph[], Molecule> {

    private MolGraphDiffer graphDiffer = new MolGraphDiffer();

    @Override
    public MoleculeGraph[] diff(Molecule o1, Molecule o2) {
        // Both must be RgMolecule; if only one is, the pair is compared as ordinary graphs.
        if (o1 instanceof RgMolecule && o2 instanceof RgMolecule) {
            return diff((RgMolecule) o1, (RgMolecule) o2);
        } else {
            return graphDiffer.diff(o1, o2);
        }
    }

    private MoleculeGraph[] diff(RgMolecule r1, RgMolecule r2) {
        MoleculeGraph[] result;
        // MolGraphDiffer returns null for identical roots, so an empty pair is created to collect
        // R-group differences.
        result = graphDiffer.diff(r1.getRoot(), r2.getRoot());
        if (result == null) {
            result = new MoleculeGraph[] { new SelectionMolecule(), new SelectionMolecule() };
        }
        int n1 = r1.getRgroupCount();
        int n2 = r2.getRgroupCount();
        // Groups are walked up to the larger count; a group missing on one side counts as having
        // zero members there.
        int n = Math.max(n1, n2);
        for (int i = 0; i < n; i++) {
            int m1 = i < n1 ? r1.getRgroupMemberCount(i) : 0;
            int m2 = i < n2 ? r2.getRgroupMemberCount(i) : 0;
            // Members at the same index are compared pairwise; for example with 3 members in r1
            // and 1 in r2, member 0 is diffed and members 1 and 2 of r1 are fused whole into
            // result[0].
            int m = Math.min(m1, m2);
            for (int j = 0; j < m; j++) {
                MoleculeGraph[] subresult = graphDiffer.diff(
                        r1.getRgroupMember(i, j), r2.getRgroupMember(i, j));
                if (subresult != null) {
                    result[0].fuse(subresult[0]);
                    result[1].fuse(subresult[1]);
                }
            }
            for (int j = m; j < m1; j++) {
                result[0].fuse(r1.getRgroupMember(i, j));
            }
            for (int j = m; j < m2; j++) {
                result[1].fuse(r2.getRgroupMember(i, j));
            }
        }
        // Same null convention as MolGraphDiffer, so callers test one condition whether or not
        // R-groups were involved.
        if (result[0].isEmpty() && result[1].isEmpty()) {
            result = null;
        }
        return result;
    }
}
