/*
 * Produces up to two orientations that pair the one to three shape nodes of two molecules. The
 * first addConstraints call pairs nodes index by index. The second call crosses the first two
 * nodes, or pairs a lone node with the other side's second node. After that, or on the second call
 * when both sides have one node, it returns false. reset sets the counter back to the first
 * orientation.
 */
package beldetia.marvin.alignment;

/**
 * just three atoms/two atoms/one atom are aligned.
 * The combinations are:
 *   (1,2)(1,2)(1,2)
 * 1x(1)  (2)
 *      x(2)  (1)
 */
class OrientationSimple extends Orientation {
    private int count;
    private Node[] shapeNodes1;
    private Node[] shapeNodes2;

    public
            OrientationSimple(AlignmentMolecule am1, AlignmentMolecule am2)
            throws AlignmentException {
        super(am1, am2);
        shapeNodes1 = am1.getShapeNodes();
        shapeNodes2 = am2.getShapeNodes();
        // The two checks limit each side to between one and three shape nodes, so the indexes 0 to
        // 2 used below stay in range.
        if(shapeNodes1.length > 3 || shapeNodes2.length > 3) {
            throw new AlignmentException("Simple orientation is only for or three two selected atoms "
                                         + shapeNodes1.length + " " +
                                         shapeNodes2.length);
        }
        if(shapeNodes1.length < 1 || shapeNodes2.length < 1) {
            throw new AlignmentException("Simple orientation is only for or three two selected atoms "
                                         + shapeNodes1.length + " " +
                                         shapeNodes2.length);
        }
        count = 0;
    }

    @Override
    public boolean
            addConstraints() throws AlignmentException {
        int l1 = shapeNodes1.length;
        int l2 = shapeNodes2.length;
        // With three nodes in the first molecule and two in the second, this pairs nodes 0-0 and
        // 1-1. The third node is skipped because both sides must have three.
        if(count == 0) {
            constr.add(new AlignmentConstraint(
                    shapeNodes2[0], shapeNodes1[0],
                    WEIGHT, 0, PotentialType.QUADRATIC));
            if(l1 > 1 && l2 > 1) {
                constr.add(new AlignmentConstraint(
                        shapeNodes2[1], shapeNodes1[1],
                        WEIGHT, 0, PotentialType.QUADRATIC));
            }
            if(l1 == 3 && l2 == 3) {
                constr.add(new AlignmentConstraint(
                        shapeNodes2[2], shapeNodes1[2],
                        WEIGHT, 0, PotentialType.QUADRATIC));
            }
        } else if(count == 1) {
            // A single node on each side admits only one pairing, so the second call ends here
            // without advancing count.
            if(l1 == 1 && l2 == 1) {
                return false;
            }
            if(l1 == 1 && l2 != 1) {
                constr.add(new AlignmentConstraint(
                        shapeNodes2[1], shapeNodes1[0],
                        WEIGHT, 0, PotentialType.QUADRATIC));
            }
            // Here the first molecule's node is the first argument of the constraint, the reverse
            // of the other branches.
            if(l1 != 1 && l2 == 1) {
                constr.add(new AlignmentConstraint(
                        shapeNodes1[1], shapeNodes2[0],
                        WEIGHT, 0, PotentialType.QUADRATIC));
            }
            // With two nodes in the first molecule and three in the second, this pairs
            // second-molecule node 0 with first-molecule node 1, and node 1 with node 0. Node 2
            // stays unpaired.
            if(l1 > 1 && l2 > 1) {
                constr.add(new AlignmentConstraint(
                        shapeNodes2[0], shapeNodes1[1],
                        WEIGHT, 0, PotentialType.QUADRATIC));
                constr.add(new AlignmentConstraint(
                        shapeNodes2[1], shapeNodes1[0],
                        WEIGHT, 0, PotentialType.QUADRATIC));
            }
            if(l1 == 3 && l2 == 3) {
                constr.add(new AlignmentConstraint(
                        shapeNodes2[2], shapeNodes1[2],
                        WEIGHT, 0, PotentialType.QUADRATIC));
            }
        } else {
            // Every call after the second reports that no orientation is left.
            return false;
        }
        count++;
        return true;
    }

    @Override
    public void reset() {
        count = 0;
    }

    @Override
    public boolean areConstraintsAddable() {
        return false;
    }

    @Override
    public int getOrientationCount() {
        return 2;
    }
}
