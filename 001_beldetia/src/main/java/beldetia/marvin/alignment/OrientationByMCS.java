/*
 * Aligns two molecules by their common substructures, with one orientation for each substructure
 * as large as the first one found. The constructor colours both original molecules by atom type
 * and asks MCS for all common substructures. It throws NoMCSException if none reaches the minimum
 * size, then counts how many leading results share the first result's size. Each addConstraints
 * call takes the next substructure and adds quadratic constraints between matched atoms. reset
 * sends the next call back to the first substructure.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCS;

class OrientationByMCS extends Orientation {
    MCS mcs;
    int seq = 0;
    int tryCountMax = -1;
    int maxMCSSize = -1;
    int maxCount = 0;

    public OrientationByMCS(AlignmentMolecule am1, AlignmentMolecule am2,
                            int minimumCommonSize) throws NoMCSException,
                                                          AlignmentException {
        super(am1, am2);
        int[] color1 = am1.getTypesAsArray();
        int[] color2 = am2.getTypesAsArray();
        mcs = new MCS();
        mcs.setMolecules(am1.getMoleculeOrig(), color1, am2.getMoleculeOrig(),
                         color2);
        mcs.setAllCS(true);
        mcs.setMode(3);
        mcs.setDontBreakRingBonds(false);
        mcs.setMinimumCommonSize(minimumCommonSize);
        boolean mcsFound = mcs.findFirst();
        if(!mcsFound) {
            throw new NoMCSException(minimumCommonSize);
        }
        // The reference size is that of the first substructure returned (index 0).
        maxMCSSize = mcs.getCSSize(seq);
        // count the common substructures having the maximal size
        while(true) {
            if(seq == tryCountMax) {
                break;
            }
            if(seq == mcs.getCSCount()) {
                break;
            }
            if(maxMCSSize != mcs.getCSSize(seq)) {
                break;
            }
            seq++;
        }
        // With substructure sizes 7, 7, 5 the loop stops at seq 2, so maxCount is 2. seq then goes
        // back to 0 so that addConstraints starts from the first substructure.
        maxCount = seq;
        seq = 0;
    }

    @Override
    public boolean
            addConstraints() throws AlignmentException {
        if(seq == tryCountMax) {
            return false;
        }
        if(seq == mcs.getCSCount()) {
            return false;
        }
        // Stops as soon as a substructure is smaller than the first one, so only the leading run
        // of equal-size substructures yields orientations.
        if(maxMCSSize > mcs.getCSSize(seq)) {
            return false;
        }
        // Index j is an atom of am1 and the value is the matched atom of am2, or -1 when j is
        // unmatched. seq advances here, so each call consumes one substructure.
        int[] csMap = mcs.getCS(seq++);
        int c = 0;
        for(int j = 0; j < csMap.length; j++) {
            if(csMap[j] != -1) {
                // A pair gets no new constraint if either of its atoms is already assigned in its
                // molecule.
                if(!am1.isAssigned(j) && !am2.isAssigned(csMap[j])) {
                    constr.add(new AlignmentConstraint(
                            am1.getAtom(j), am2.getAtom(csMap[j]),
                            WEIGHT, 0, PotentialType.QUADRATIC));
                }
                c++;
            }
        }
        return true;
    }

    @Override
    public void reset() {
        seq = 0;
    }

    @Override
    public boolean areConstraintsAddable() {
        return true;
    }

    @Override
    public int getOrientationCount() {
        return maxCount;
    }
}
