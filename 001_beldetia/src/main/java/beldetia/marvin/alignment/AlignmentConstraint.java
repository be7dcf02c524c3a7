package beldetia.marvin.alignment;

/**
 * Represents an alignment constraint.
 */

class AlignmentConstraint extends Constraint {
    /** Status meaning this Alignment Constraint was found on a per atom basis.
     */
    public static final int MATCH_FOUND = 0;

    /** The constraint was added automatically in the orientation mode.
     */
    public static final int ADDED_BY_ORIENTATION = 1;

    /** The user added this atom constraint by calling a mehod.
     */
    public static final int ADDED_BY_USER = 2;
    /** This constraint is enabled.
     */
    public static final int ENABLED = 3;
    /** This constraint has been automatically disabled. */
    public static final int DISABLED_GAUSS = 4;

    /**
     * Only DISABLED_GAUSS changes behaviour (zero energy and derivative); the other values are
     * labels.
     */
    int status = ENABLED;

    /**
     * Make a constraint.
     * @param atom1 a point
     * @param atom2 a point
     * @param weight  weight of the constraint
     * @param tolerance  tolerance of the constraint in distance
     * @param pot  potential type
     */
    public AlignmentConstraint(Node atom1, Node atom2, double weight, double tolerance, PotentialType pot) throws AlignmentException {
        // The potential is passed as null and set by changePot below.
        super(atom1, atom2, null);
        if (atom1.getMolID() == atom2.getMolID()) {
            throw new AlignmentException("MolIDs for alignment constraint cannot be equal. ");
        }
        // MultiCenterGaussian nodes are allowed even though they are not real atoms.
        if (!atom1.isRealAtom() && !(atom1 instanceof MultiCenterGaussian)) {
            throw new AlignmentException("Alignment constraint can be added only between real atoms. ");
        }
        if (!atom2.isRealAtom() && !(atom2 instanceof MultiCenterGaussian)) {
            throw new AlignmentException("Alignment constraint can be added only between real atoms. ");
        }
        changePot(weight, tolerance, pot);
    }

    /**
     * A type not listed here, such as BOWL, leaves pot unchanged, which is null when called from
     * the constructor. EXPANDING ignores tolerance.
     */
    public final void changePot(double weight, double tolerance, PotentialType potToUse) {
        if (potToUse == PotentialType.QUADRATIC) {
            pot = new QuadraticPotentialZeroR0(weight, tolerance);
        } else if (potToUse == PotentialType.HALF_BOWL) {
            pot = new ExternalHalfBowlPotential(weight, tolerance);
        } else if (potToUse == PotentialType.GAUSSIAN) {
            pot = new GaussianPotential(weight, tolerance);
        } else if (potToUse == PotentialType.GAUSSIAN_DOUBLE) {
            pot = new GaussianPotentialDouble(weight, tolerance);
        } else if (potToUse == PotentialType.EXPANDING) {
            pot = new ExpandingPotential(weight);
        }
    }

    public String toString() {
        return super.toString() + "w: " + pot.getWeight() + " status:" + status;
    }

    public double getEnergy() {
        // A disabled constraint stays in the list but adds no energy.
        if (status != DISABLED_GAUSS) {
            return super.getEnergy();
        } else {
            return 0;
        }
    }

    public double derivateDividedByDist() {
        // A disabled constraint also adds no gradient, so it does not pull its atoms.
        if (status != DISABLED_GAUSS) {
            return super.derivateDividedByDist();
        } else {
            return 0;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getWeight(){
        return pot.getWeight();
    }

    public double getWeightSqrt(){
        // Always 1.0, whatever the weight.
        return 1.0;
    }
}
