/*
 * Models one rotatable torsion A-B-C-D of a molecule as a single optimisation variable. The angle
 * is tracked in a field, and moving it rotates the atoms flagged in the B-side and/or C-side bit
 * sets about the B-C axis. The gradient methods add the derivative of an interaction's energy with
 * respect to this angle into slot pos of a shared gradient vector. Interactions within the
 * molecule go through internalInteractions and those with another molecule through
 * externalInteractions; both end in the chain-rule term of calcDdPerDAngle or a weighted
 * three-Gaussian variant. The tmp scratch vectors belong to each instance, but the scratch bit
 * sets are static and shared by every Dihedral, and setPosition must run before any method that
 * indexes by pos.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.U;

import java.io.Serializable;
import java.util.BitSet;

/**
 *  represents a dihedral whose central bond is freely rotatable (single)
 *   ABCD
 */
class Dihedral implements Serializable, DegreeOfFeedom {

    
    /**
     * Values of rotationSide: B_SIDE moves only atomsOnBside, C_SIDE moves only atomsOnCside, and
     * BOTH_SIDE turns each side by half the requested angle.
     */
    public static final int B_SIDE = 0;
    public static final int C_SIDE = 1;
    public static final int BOTH_SIDE = 2;


    static final double ZERODISTANCELIMIT = 1e-10;

    /**
     * Which side or sides rotateBy moves; set in the constructor and changed by
     * setAtomsToKeepFixed, setOneSideRotation and setRotationSide.
     */
    private int rotationSide  ;
    // dx,dy,dz
    private double[][] tmp = new double[8][3];
    /**
     * When false, gradient and setVariable return without effect, although rotateBy still moves
     * atoms.
     */
    private boolean enabled = true;
    /**
     * When true, maximizeDistance returns without rotating.
     */
    private boolean disableForRandomize = false;

    /**
     * Current torsion in radians. rotateBy adds to it instead of re-measuring, and
     * setVariableValueOnly overwrites it without moving atoms; recalcAngle brings it back in line
     * with the coordinates.
     */
    double angle = 0.;
    Node nA;
    Node nB;
    Node nC;
    Node nD;
    /**
     * Atom indices (compared against getFirstAtomSeq) that each side's rotation moves; the
     * caller's BitSet objects are kept, so later changes to them affect this dihedral.
     */
    BitSet atomsOnCside, atomsOnBside;
    
    
    NodeList nl;

    /**
     * Selects the quaternion branch of rotateDihedralBy; it is false here, so the rotation-matrix
     * branch runs.
     */
    private static boolean quaternion = false;

    //temporary values
    private static BitSet tmpB = new BitSet(), tmpC = new BitSet(), all = new BitSet(), all2 = new BitSet();

    
    //position in degree of feedoms array
    private int pos = -1;

    //groups of functional centers during proxy calculations
    private Node[][] proximitiesOfThisDihedral;
    /**
     * getForceFieldEnergy calls this without a null check, while ffGradient skips it when it is
     * null.
     */
    private ForceFieldInterface ffi;

    
    /**
     * Set by gradient whenever the interaction concerns this dihedral, even if its derivative is
     * zero; proximityGradients reads it after each call.
     */
    private boolean gradientChanged = false;
    /**
     * Target torsion for maximizeDistance; with π the two chosen atoms end up anti. It is public
     * and static, so a change affects every instance.
     */
    public static double MAX_ANGLE = Math.PI;

    /**
     * All four nodes must be real atoms of one molecule, otherwise IllegalStateException. The
     * angle is measured at once, so a linear A-B-C or B-C-D geometry makes construction fail with
     * LinearBondAngleException.
     */
    public Dihedral(int a, int b, int c, int d,BitSet atomsOnBside0,BitSet atomsOnCside0,  NodeList nl, int rotationSide) throws MolGeom.LinearBondAngleException {
        nA = nl.get(a);
        nB = nl.get(b);
        nC = nl.get(c);
        nD = nl.get(d);

        if ((!nA.isRealAtom()) || (!nB.isRealAtom()) || (!nC.isRealAtom()) || (!nD.isRealAtom())) {
            throw new IllegalStateException("Dihedrals must be put only on real atoms.");
        }
        if (nA.getMolID() != nB.getMolID() || nA.getMolID() != nC.getMolID() || nA.getMolID() != nD.getMolID()){
            throw new IllegalStateException("MolIDs must be the same.");
        }
        
        atomsOnCside = atomsOnCside0;
        atomsOnBside = atomsOnBside0;

        this.nl = nl;
        this.rotationSide = rotationSide;

        recalcAngle();
        
    }

    /**
     *  finds the dihedral's energy in the ffi force field interface
     * @return the force field energy of this dihedral
     */
    public double getForceFieldEnergy() {

        // Keyed only by the central bond's atom indices; setFfi must have been called first.
        return ffi.dihedralEnergy(nB.getFirstAtomSeq(), nC.getFirstAtomSeq());
    }


    /**
     * Re-measures the torsion from the current coordinates.
     */
    public final void recalcAngle() throws MolGeom.LinearBondAngleException {
       angle = calcAngle( );
    }    

   
    
    

    /**
     *  saves two temporal bitsets, for later use 
     * @param atoms
     * @return
     */
    public boolean canTweakTheseAtoms(BitSet atoms) {
        // True only when the atoms include at least one B-side and one C-side atom, so that the
        // turn changes distances among them. Example: with B side {1,2} and C side {5,6}, atoms
        // {2,5} gives true and atoms {1,2} gives false. The intersections are left in the static
        // tmpB and tmpC.
        tmpB.clear();
        tmpC.clear();

        tmpB.or(atomsOnBside);
        tmpC.or(atomsOnCside);

        tmpB.and(atoms);
        tmpC.and(atoms);
        return (tmpB.cardinality() > 0 && tmpC.cardinality() > 0);

    }
    
   
    /**
     * Marks both nodes' atoms, merges them so that both scratch sets hold the union, then cuts
     * each down to one side; true when the interacting atoms reach both sides.
     */
    public boolean canTweakTheseAtoms(Interaction inter ) {
        
        inter.getNode1().markAtoms(tmpB);
        inter.getNode2().markAtoms(tmpC);
        tmpB.or(tmpC);
        tmpC.or(tmpB);
        tmpB.and(atomsOnBside);
        tmpC.and(atomsOnCside);
     
        // node1 could be vector
        return (tmpB.cardinality() > 0 && tmpC.cardinality() > 0);
    }
    
   
    
    /**
     * Picks the side to move so the given atom stays put: a B-side atom makes the C side rotate
     * and vice versa. Central atoms and atoms listed on both sides leave rotationSide unchanged;
     * an atom on neither side is printed to stderr and throws.
     */
    void setAtomsToKeepFixed(int atomToKeepFixed) {
       if( isCentralAtom(atomToKeepFixed) ) return;
        
        
        boolean bFix = atomsOnBside.get(atomToKeepFixed);
        boolean cFix = atomsOnCside.get(atomToKeepFixed);
        
        
        if( !bFix && !cFix ) {
            System.err.println("Atom to keep fixed: "+atomToKeepFixed);
            System.err.println(bFix+ " "+cFix);
            System.err.println(this.toString());
            throw new IllegalStateException( );
            
        }
        if( bFix && cFix) return;
        if( bFix && !cFix ) rotationSide = C_SIDE;
        else if( !bFix && cFix ) rotationSide =   B_SIDE;
     }
    
    /**
     * True when the index is the first atom of B or of C.
     */
    public boolean isCentralAtom(int atom) {
        return nB.getFirstAtomSeq() == atom || nC.getFirstAtomSeq() == atom;
       
    }
   
    
    /**
     * With one-side rotation the smaller side moves and a tie goes to the C side; e.g. 3 B-side
     * atoms against 10 C-side atoms gives B_SIDE.
     */
    public void setOneSideRotation(boolean oneSide) {
        if( ! oneSide ){
            rotationSide = BOTH_SIDE;
            return;
        }
        
        if( atomsOnBside.cardinality() < atomsOnCside.cardinality() )  rotationSide = B_SIDE;
        else rotationSide = C_SIDE;
    }

    public void setRotationSide(int rotationSide) {
        this.rotationSide = rotationSide;
    }

    /**
     * Derivative of an intramolecular interaction with respect to this angle. Two real atoms must
     * lie on opposite sides, and the pivot passed first is the central atom of the first node's
     * side. Compound nodes are split by side: one confined to a single side contributes zero,
     * otherwise Gaussians rebuilt from each side's atoms stand in for the original pair.
     */
    private double internalInteractions(Interaction constr) {
       Node n1 = constr.getNode1(),
             n2 = constr.getNode2();
       if( n1.isRealAtom() && n2.isRealAtom()) {
          if( atomsOnBside.get(n1.getFirstAtomSeq()) && atomsOnCside.get(n2.getFirstAtomSeq()) ) return calcDdPerDAngle(nB.getCrd(),nC.getCrd(),n1.getCrd(), n2.getCrd(),constr);
          else if( atomsOnCside.get(n1.getFirstAtomSeq()) && atomsOnBside.get(n2.getFirstAtomSeq()) ) return calcDdPerDAngle(nC.getCrd(),nB.getCrd(),n1.getCrd(), n2.getCrd(),constr);
          else { //n1 and n2 are not on opposite sides
              System.err.println( this);
              System.err.println("against: ");
              System.err.println( constr);
              System.err.println(n1.getFirstAtomSeq()+" "+n2.getFirstAtomSeq());
              throw new IllegalStateException( );
              
          }
       }
       
       // stored bitsets for n1 n2 nodes
       BitSet n1Atoms = n1.markAtoms(all);
       // The union of both nodes' atoms goes into both scratch sets, which are then cut down to
       // one side each.
       BitSet n2Atoms = n2.markAtoms(all2);
       
       tmpB.clear();
       tmpB.or(n1Atoms);        tmpB.or(n2Atoms);
       tmpC.clear();
       tmpC.or(tmpB);
       
       // Central atoms are in neither side set, so their membership is saved here and put back
       // after the cut, letting a side subset equal a node's full atom set.
       boolean  nBInSet = tmpB.get(nB.getFirstAtomSeq());
       boolean  nCInSet = tmpC.get(nC.getFirstAtomSeq());
       
       tmpB.and(atomsOnBside);
       tmpC.and(atomsOnCside);
       
       // Rotation leaves distances within one side unchanged, so a pair confined to one side has
       // zero derivative.
       if( tmpB.cardinality() == 0 && tmpC.cardinality() == 0 )  throw new IllegalStateException( );
        //has a hydrogen on any side
       else if( tmpB.cardinality() == 0 || tmpC.cardinality() == 0) return 0;
       
       tmpB.set(nB.getFirstAtomSeq(), nBInSet);
       tmpC.set(nC.getFirstAtomSeq(), nCInSet);
       //simplest case
       if( tmpB.equals( n1Atoms ) && tmpC.equals( n2Atoms )) {
          // Each node lies wholly on one side, so its own centre is used; the swapped case below
          // passes n2 as the moving point because n2 is the B-side node there.
          return calcDdPerDAngle(nB.getCrd(),nC.getCrd(),n1.getCrd(), n2.getCrd(),constr);
       }
       if( tmpB.equals( n2Atoms ) && tmpC.equals( n1Atoms )) {
           return calcDdPerDAngle(nB.getCrd(),nC.getCrd(),n2.getCrd(), n1.getCrd(),constr);
       }
       
       // build new gaussians from the atoms on each side
       MolecularGaussian n1new = (MolecularGaussian) nl.get(tmpB);
       // nl.get with a bit set gives the node built on those atoms; both results are cast to
       // MolecularGaussian, and constr must be a MolecularGaussianProduct.
       MolecularGaussian n2new = (MolecularGaussian) nl.get(tmpC);
       MolecularGaussianProduct gp = new MolecularGaussianProduct(n1new, n2new, null); 
       MolecularGaussianProduct orig = (MolecularGaussianProduct) constr;
       
       // The rebuilt product takes the original's mmsign factor on both its derivative and its
       // integral.
       gp.derivateDivDist *= orig.mmsign;
       gp.signedIntegral *= orig.mmsign;

       return calcDdPerDAngle(nB.getCrd(), nC.getCrd(),n1new.getCrd(), n2new.getCrd(),gp);
       
        
      
    }

    /**
     * reciprocal length of the middle (BC) bond
     * @return
     */
    private double lengthOfMiddleBondRec() {
        // Reciprocal B-C distance, used to scale the rotation axis to unit length; throws when
        // U.isDoubleOK rejects it.
        double lengthOfMiddleBondRec = 1. / MolGeom.getLength(nB.getCrd(), nC.getCrd());
        if (!U.isDoubleOK(lengthOfMiddleBondRec)) {
            throw new IllegalStateException("lengthOfMiddleBondRec is incorrect! \n" + toString());
        }
        return lengthOfMiddleBondRec;
    }

    
    
    /**
     * Derivative of an intermolecular alignment or volume-overlap term with respect to this angle;
     * other constraint types throw. The pivot is always nB, and the single-side branches halve the
     * result for BOTH_SIDE through calcExternalDerivate.
     */
    private double externalInteractions(Interaction constr) {
       
        if(! (constr instanceof AlignmentConstraint) &&
                ! (constr instanceof VolumeOverlapConstraint) )  throw new IllegalStateException();
             
        
        Node my = constr.getNode1(),
             other = constr.getNode2();
        // my is whichever node belongs to this molecule, node1 unless node2 matches.
        if( constr.getNode2().getMolID() == getMolID() ) { my = constr.getNode2() ; other = constr.getNode1();}
        
        if (my.isRealAtom() ) {
            
            if( atomsOnBside.get(my.getFirstAtomSeq())  )  {
                // nodeE is atom, its crdes are enough
                return calcExternalDerivate(constr, nB.getCrd(),nC.getCrd(), my.getCrd(), other.getCrd());
            }
            else if( atomsOnCside.get(my.getFirstAtomSeq())) {
                // For a C-side atom the roles swap, so the other molecule's node takes the moving
                // slot about the B pivot.
                return calcExternalDerivate(constr, nB.getCrd(),nC.getCrd(), other.getCrd(),my.getCrd());
            }
            else { //trying to rotate around the central atom
                // A central atom lies on the axis and does not move, so it contributes zero; any
                // other atom on neither side throws.
                if( !isCentralAtom(my.getFirstAtomSeq() )) throw new IllegalStateException( );
                return 0;
            }
        }
        
        
        
        // The values returned by markAtoms are stored back into the static scratch fields.
        tmpB = my.markAtoms(tmpB);
        tmpC = my.markAtoms(tmpC);
        
       
        
        boolean  nBInSet = tmpB.get(nB.getFirstAtomSeq());
        boolean  nCInSet = tmpC.get(nC.getFirstAtomSeq());        
        
        tmpB.and(atomsOnBside);
        tmpC.and(atomsOnCside);
        
        // A node made only of central atoms contributes zero; if its first atom is not central,
        // this throws.
        if( tmpB.cardinality() == 0 && tmpC.cardinality() == 0 ) {
            if( !isCentralAtom(my.getFirstAtomSeq() )) throw new IllegalStateException( );
            else return 0;
        }
        //has a hydrogen on any side
        else if( tmpB.cardinality() == 0) {
            // A node whose side atoms are all on the C side is treated like one C-side atom, and
            // the next branch treats the B-side case the same way.
            return calcExternalDerivate(constr, nB.getCrd(),nC.getCrd() , other.getCrd(),my.getCrd() );
        }
        else if( tmpC.cardinality() == 0) {
            return calcExternalDerivate(constr, nB.getCrd(),nC.getCrd(), my.getCrd(), other.getCrd());
        }
       
       
       tmpB.set(nB.getFirstAtomSeq(), nBInSet);
       tmpC.set(nC.getFirstAtomSeq(), nCInSet);
                
       // The node straddles the bond: gaussA is built from its B-side atoms, gaussD from its
       // C-side atoms, and gaussE is the other molecule's node, which must be a MolecularGaussian.
       MolecularGaussian gaussA = (MolecularGaussian) nl.get(tmpB);
       MolecularGaussian gaussD = (MolecularGaussian) nl.get(tmpC);
       MolecularGaussian gaussE = (MolecularGaussian) other;

       double weightA = gaussA.getA();
       double weightD = gaussD.getA();
       double weightE = gaussE.getA();

       // All eight tmp rows stay in use until der is returned.
       double[] ab = tmp[0], ad = tmp[1], ubc = tmp[2], ae = tmp[3], de = tmp[4], dc = tmp[5], ubcxvab = tmp[6], ubcxvdc = tmp[7];

       // ubc is used alone
       MolGeom.minusVec(nB.getCrd(),nC.getCrd(), ubc);
       // ubc becomes the unit B-C axis, so ubcxvab and ubcxvdc are the velocities of the A and D
       // centres under a unit-rate turn.
       MolGeom.mul(ubc, lengthOfMiddleBondRec());
      
       MolGeom.minusVec(gaussA.getCrd(), gaussD.getCrd(), ad);
       MolGeom.minusVec(gaussA.getCrd(), gaussE.getCrd(), ae);
       MolGeom.minusVec(gaussD.getCrd(), gaussE.getCrd(),de);
       
       MolGeom.minusVec(gaussA.getCrd(), nB.getCrd(), ab);
       MolGeom.minusVec(gaussD.getCrd(), nC.getCrd(), dc);
       
       MolGeom.getVector3D(ubc, ab, ubcxvab);
       MolGeom.getVector3D(ubc,dc, ubcxvdc);
       
       // f is minus the constraint energy over the summed weights. der sums the A–D, A–E and D–E
       // pair terms, each weighted by the pair's two weights and by the dot product of its
       // separation with a moving centre's velocity; the A–D term is doubled and the D–E term
       // subtracted.
       double f = -constr.getEnergy() / (weightA + weightD + weightE);
       double der = weightA * weightD * 2 * MolGeom.dot3D(ad, ubcxvab);
       der += weightA * weightE * MolGeom.dot3D(ae, ubcxvab);
       der -= weightD * weightE * MolGeom.dot3D(de, ubcxvdc);
       

       der *= f;
       return der;
       
        
        
    }



    /**
     * Adds this constraint's contribution to gradient[pos] and returns the same array. Disabled
     * dihedrals and constraints on other molecules are skipped with gradientChanged false.
     */
    @Override
    public double[] gradient(double[] gradient, Interaction constr) {
        gradientChanged = false;
        if( !enabled ) return gradient;
        
        int id1 = constr.getNode1().getMolID();
        int id2 = constr.getNode2().getMolID();
        int id = getMolID();
        if (id1 != id && id2 != id){
           
            return gradient;
        }
        
        if (id1 == id && id2 == id) { //all belongs to one molecule
            if( ! canTweakTheseAtoms(constr)) return gradient;
            gradientChanged = true;
            // A zero derivative-over-distance gives zero, so the work is skipped while
            // gradientChanged stays true.
            if (constr.derivateDividedByDist() == 0.0) {
                return gradient;
            }
            
            //nodes could be pointconstraints or new metavectors, not nodes
            gradient[pos] += internalInteractions( constr );
            return gradient;
        }
        


         // Exactly one node belongs to this molecule on this path.
         gradientChanged = true;
         if (constr.derivateDividedByDist() == 0.0) {
                return gradient;
         }
        
        gradient[pos] += externalInteractions( constr );
         
         
         return gradient;
    }

    /**
     *
     *param gradient  gradient vector, this dihedral rotation would increment gradient[pos]
     */
    public double[] ffGradient(double[] gradient) {
        // Adds the force field's torsion gradient for this bond when a force field is set.
        if( ffi != null ) {
            gradient[pos] +=  ffi.dihedralGradient(nB.getFirstAtomSeq(), nC.getFirstAtomSeq() );
        }
        return gradient;

    }

    public void setFfi(ForceFieldInterface ffi) {
        this.ffi = ffi;        
    }



    /**
     * Chain rule for the distance between moving point A and point E: turning A about the unit
     * axis through crdB at unit rate gives velocity ubc × (A − B). Dotting that with the A–E
     * separation and scaling by the interaction's derivate-divided-by-distance gives the change
     * per radian. The axis length always comes from nB and nC, whatever the argument order.
     */
    private double calcDdPerDAngle(double[] crdB, double[] crdC, double[] crdA, double[] crdE, Interaction constr) {
        double[] ae = tmp[0], ab = tmp[1], ubc = tmp[2], ubcXab = tmp[3];
        // nB is a vector type
        ubc = MolGeom.minusVec(crdB,crdC, ubc);
        MolGeom.mul(ubc, lengthOfMiddleBondRec());

        // nA is atom, nE is atom or vector
        ab = MolGeom.minusVec(crdA, crdB, ab);
        
        MolGeom.getVector3D(ubc, ab, ubcXab);
        
        ae = MolGeom.minusVec(crdA, crdE, ae);
        
        double der = V.dot(ubcXab, ae) * constr.derivateDividedByDist();
        return der;
    }

    

    /**
     * Halves the result for BOTH_SIDE, matching the half turn each side makes.
     */
    private double calcExternalDerivate(Interaction constr, double[] b, double[] c, double[] a, double[] e) {
        double der = calcDdPerDAngle(b,c, a, e, constr);
        
       if( rotationSide == BOTH_SIDE ) der /= 2;
       return der;
    }
    


    /**rotates around BC st. distances between A and D maximal.
     * ABCD should be a dihedral or it is some triangle.
     * it is used however in the case ABC are in a ring
     * @param aa
     * @param dd
     * @throws MolGeom.LinearBondAngleException
     */
    public void maximizeDistance(Node aa, Node dd)   throws MolGeom.LinearBondAngleException {
        
        // Sets torsion bSide-B-C-cSide to MAX_ANGLE with one rotateBy. aa and dd may come in
        // either order, but one must be on each side, both in this molecule, distinct from each
        // other and not central; otherwise IllegalStateException.
        if( isDisableForRandomize()) return;
        
        if( aa.equals(dd)||aa.equals(nC)||aa.equals(nB)||dd.equals(nC)||dd.equals(nB) ) throw new IllegalStateException("Error selecting atoms: "+aa.getFirstAtomSeq()+" "+dd.getFirstAtomSeq()+ " on dihedral :\n"+this.toString() );
        if( aa.getMolID() != getMolID() || dd.getMolID() != getMolID() ) throw new IllegalStateException("Error selecting atoms: "+aa.getFirstAtomSeq()+" "+dd.getFirstAtomSeq()+ " on dihedral :\n"+this.toString() );
        
       
         Node bSide = null; //an A or a D
         Node cSide = null; //an A or a D
         
        if( atomsOnBside.get(aa.getFirstAtomSeq()) )       bSide = aa;
        else if( atomsOnBside.get(dd.getFirstAtomSeq()) ) {
            if( bSide != null ) throw new IllegalStateException("Error selecting atoms: "+aa.getFirstAtomSeq()+" "+dd.getFirstAtomSeq()+ " on dihedral :\n"+this.toString() );
            bSide =dd;
        }
        if( atomsOnCside.get(aa.getFirstAtomSeq()) )       cSide = aa;
        else if( atomsOnCside.get(dd.getFirstAtomSeq()) ) {
            if( cSide != null ) throw new IllegalStateException("Error selecting atoms: "+aa.getFirstAtomSeq()+" "+dd.getFirstAtomSeq()+ " on dihedral :\n"+this.toString() );
            cSide =dd;
        }
        if( bSide == null || cSide == null ) throw new IllegalStateException("Error selecting atoms: "+aa.getFirstAtomSeq()+" "+dd.getFirstAtomSeq()+ " on dihedral :\n"+this.toString() );
        
        
         // rotateBy shifts every torsion about this bond by the same amount, so the stored A-B-C-D
         // angle stays in step although a different pair is measured.
         double currAngle = calcAngle(bSide,nB, nC, cSide);
        double diff = MolGeom.dihedralDifference( MAX_ANGLE, currAngle);
        rotateBy(diff);
       
    }


    public double getAngle() {
        return angle;
    }

    /**
     * Measures A-B-C-D without storing the result.
     */
    double calcAngle( )   throws MolGeom.LinearBondAngleException {
       return calcAngle(nA, nB, nC, nD);
    }    
    
    /**
     * Signed torsion between −π and π by the atan2 form, with unit bonds b1, b2, b3: y = |b2|
     * b1·(b2×b3) and x = (b1×b2)·(b2×b3). Example: planar trans A(0,1,0) B(0,0,0) C(1,0,0)
     * D(1,−1,0) gives y = 0 and x = −1, hence π.
     */
    private double calcAngle(Node nA, Node nB, Node nC, Node nD)   throws MolGeom.LinearBondAngleException {
        double[] b1 = tmp[0],
                  b2 = tmp[1],
                  b3 = tmp[2],
                  b1xb2 = tmp[3],
                  b2xb3 = tmp[4];
       
        b1 = MolGeom.minusVec(nB.getCrd(), nA.getCrd(), b1);
        b2 = MolGeom.minusVec(nC.getCrd(), nB.getCrd(), b2);
        b3 = MolGeom.minusVec(nD.getCrd(), nC.getCrd(), b3);
        
        // Each reciprocal is checked with U.isDoubleOK; a failure prints the three values and
        // throws IllegalStateException.
        double b1r  = 1 / MolGeom.getLength(b1);
        double b2r  = 1 / MolGeom.getLength(b2);
        double b3r  = 1 / MolGeom.getLength(b3);
        if ( !U.isDoubleOK(b1r) || !U.isDoubleOK(b2r) || !U.isDoubleOK(b3r) ) {
            System.err.println(b1r);
            System.err.println(b2r);
            System.err.println(b3r);
            throw new IllegalStateException("Bond length mismatch " + toString());
        }

            MolGeom.mul(b1, b1r);
            MolGeom.mul(b2, b2r);
            MolGeom.mul(b3, b3r);

            double a1 = V.dot(b1, b2);
            double a2 = V.dot(b2, b3);
            // a1 and a2 are cosines between consecutive unit bonds; when MolGeom.ifLinear flags
            // one, the torsion is undefined and this throws.
            if (MolGeom.ifLinear(a1)) {
                throw new MolGeom.LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.\n" + this);
            }
            if (MolGeom.ifLinear(a2)) {
                throw new MolGeom.LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.\n" + this);
            }


            MolGeom.getVector3D(b2, b3, b2xb3);
            MolGeom.getVector3D(b1, b2, b1xb2);


            double y = MolGeom.getLength(b2) * MolGeom.dot3D(b1, b2xb3);       
            double x = MolGeom.dot3D(b1xb2, b2xb3);     

        return Math.atan2(y,x );
    }




    /**
     * The turn is measured from the stored angle, not from a fresh reading of the coordinates.
     */
    public void rotateTo(double angleNew) throws MolGeom.LinearBondAngleException {
                  
      double diff = MolGeom.dihedralDifference(angleNew, getAngle()  );
      rotateBy( diff );
    }

    /**
     * Moves atoms, then adds diff to angle. For BOTH_SIDE each side turns by diff/2; the C side
     * uses the reversed axis, so both half turns change the torsion in the same sense and add up
     * to diff.
     */
    public void rotateBy(double diff) {
       

        if( rotationSide == B_SIDE ) rotateBside( diff );
        else if( rotationSide == C_SIDE )        rotateCside( diff );
        else {
            double half = diff / 2;
            rotateBside( half );
            rotateCside( half );
            
        }
        
        angle += diff;
        
    }

    /**
     * The B side turns about the axis pointing from C to B, pivoting on nB; the C side uses the
     * opposite axis and pivots on nC.
     */
    private void rotateBside( double theta) {
          rotateDihedralBy(theta,nB,nC,   atomsOnBside);
    }
    private void rotateCside( double theta) {
          rotateDihedralBy(theta,nC,nB,atomsOnCside);
    }

    

    /**
     * Rotates each flagged atom in place by theta about the unit axis through the pivot; the
     * parameters nB and nC shadow the fields. The axis occupies tmp[0].
     */
    private void rotateDihedralBy(double theta,Node nB, Node nC, BitSet atomsToRotate){
        double[] axis = tmp[0];
          MolGeom.minusVec(nB.getCrd(),nC.getCrd(), axis);
          MolGeom.mul(axis, lengthOfMiddleBondRec());

          double costheta = 0;
          double sintheta = 0;
          double s1=0;
          // The quaternion path scales the axis by sin(θ/2) and uses s1 = cos(θ/2) as the scalar
          // part.
          if(! quaternion){
               costheta = MolGeom.cos(theta);
               sintheta = MolGeom.sin(theta);
          }
          else{
              //rotate: A = cos (theta/2)+ sin(theta/2)*(aX i + aY j + aZ k)
             double mult = MolGeom.sin(theta/2);
             s1 = MolGeom.cos(theta/2);
             MolGeom.mul(axis, mult);         
          }

          double oneMinuscostheta = (1 - costheta);

          // size() is the bit capacity, not the count of set bits; only indices whose bit is set
          // are moved.
          for (int i = 0; i < atomsToRotate.size(); ++i) {
              if( atomsToRotate.get( i )) {
                  
                    double[] crd = nl.get(i).getCrd();
                  double[] origin = nB.getCrd() ;

                  // Coordinates are taken relative to the pivot, rotated, then shifted back, so an
                  // atom at the pivot stays fixed.
                  double x = (crd[0] - origin[0]), y = (crd[1] - origin[1]), z = (crd[2] - origin[2]);
                  if (quaternion) {

                      //q^2 = qq^*
                      //rotate: A = cos (theta/2)+ sin(theta/2)*(aX i + aY j + aZ k)
                      double s2 = -axis[0] * x - axis[1] * y - axis[2] * z;

                      double rx = s1 * x + axis[1] * z - axis[2] * y;
                      double ry = s1 * y + axis[2] * x - axis[0] * z;
                      double rz = s1 * z + axis[0] * y - axis[1] * x;

                      crd[0] = -s2 * axis[0] + s1 * rx - (ry) * axis[2] + rz * axis[1];
                      crd[1] = -s2 * axis[1] + s1 * ry - (rz) * axis[0] + rx * axis[2];
                      crd[2] = -s2 * axis[2] + s1 * rz - (rx) * axis[1] + ry * axis[0];

                  } else {
                  // Rodrigues matrix cos θ I + (1 − cos θ) a aᵀ + sin θ [a]×. Example: with axis
                  // (0,0,1) and θ = π/2, relative point (1,0,0) becomes (0,1,0).
                  crd[0] = (costheta + oneMinuscostheta * axis[0] * axis[0]) * x + ((oneMinuscostheta * axis[0] * axis[1]) - axis[2] * sintheta) * y+
                  (oneMinuscostheta * axis[0] * axis[2] + axis[1] * sintheta) * z;
                  crd[1] = (oneMinuscostheta * axis[0] * axis[1] + axis[2] * sintheta) * x + (costheta + oneMinuscostheta * axis[1] * axis[1]) * y+
                  (oneMinuscostheta * axis[1] * axis[2] - axis[0] * sintheta) * z;
                  crd[2] = (oneMinuscostheta * axis[0] * axis[2] - axis[1] * sintheta) * x + (oneMinuscostheta * axis[1] * axis[2] + axis[0] * sintheta) * y+
                  (costheta + oneMinuscostheta * axis[2] * axis[2]) * z;
              }

              // move center back
              crd[0] += origin[0];
              crd[1] += origin[1];
              crd[2] += origin[2];
                   
              }
       
           }


          
    }




    public boolean isDisableForRandomize() {
        return disableForRandomize;
    }

    public void setDisableForRandomize(boolean disableForRandomize) {
        this.disableForRandomize = disableForRandomize;
    }


    /**
     * Diagnostic dump used in exception messages; atom indices are printed with an offset of zero.
     */
    @Override
     public String toString() {
        int offset = 0;
        String s = "DIHEDRAL " + (nA.getFirstAtomSeq()+ offset) + " ";
        s += (nB.getFirstAtomSeq()+ offset) + " ";
        s += (nC.getFirstAtomSeq()+ offset) + " ";
        s += (nD.getFirstAtomSeq()+ offset);
        s += " \n";        
        s += "Angle=" + MolGeom.forHumans(getAngle()) + " \n";
        
        s += " Rotate: "+rotationSide+"\n";
        s += " MolID: "+nA.getMolID()+"\n";
        s += " DisableForRandomize(in ring): "+disableForRandomize +"\n";
        s += " Enabled: "+enabled+"\n";
        s += " b side atoms :  "+atomsOnBside+"\n";
        s += " c side atoms :  "+atomsOnCside+"\n";
      
        s += "pos: "+pos+"\n";
        s +=	 " Constraints:" + "\n";

        return s;
    }

   
    //should be true by default
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
 

    

    /**
     * The constructor ensures all four atoms share this molecule id.
     */
    @Override
    public int getMolID() {
        return nA.getMolID();
    }

    /**
     * Writes the tracked angle, not a fresh measurement.
     */
    @Override
    public double[] getVariable(double[] variables) {
        variables[pos] = getAngle()  ;
        return variables;
    }

    /**
     * rotateTo's checked exception is rethrown as IllegalStateException.
     */
    @Override
    public void setVariable(double[] variables) {
        if( !enabled ) return;
            try {
                rotateTo(variables[pos]);
            } catch (MolGeom.LinearBondAngleException ex) {
                throw new IllegalStateException(ex); //should not happen
            }
        

    }

    /**
     * Slot of this dihedral in the variable and gradient arrays; -1 until set.
     */
    @Override
    public void setPosition(int pos) {
        this.pos = pos;
    }

    @Override
    public int getPosition() {
        return pos;
    }

    /**
     * Each dihedral takes one slot in the shared vector.
     */
    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public void setVariableValueOnly(double[] variables) {
        // Replaces the angle without moving any atom.
        angle = variables[pos];
    }


    // proxy

    public double[] proximityGradients(double[] gradient, ProximityConstraint proximityConstraint, Node[][] p) {
      // Caches the proximity pairs that affect this dihedral in three phases, each adding
      // gradients. The first call counts relevant pairs and sizes the array, the second fills it,
      // and later calls loop only over cached pairs through internalInteractions, bypassing
      // gradient's checks. The second pass must find as many relevant pairs as the first; if there
      // are none, later calls add nothing.
      if( proximitiesOfThisDihedral == null ) {
          int active = 0;
          //first call
          for (int i = 0; i < p.length; i++) {
              proximityConstraint.setNode1( p[i][0] );
              proximityConstraint.setNode2( p[i][1] );
              gradient = gradient(gradient, proximityConstraint);
              if(gradientChanged) ++active;
          }
          proximitiesOfThisDihedral = new Node[  active][];
      }

        else if( proximitiesOfThisDihedral.length > 0  ) {
            // at least one
            // first active is null
            if(proximitiesOfThisDihedral[0] == null) {
                int active = 0;
                for (int i = 0; i < p.length; i++) {
                    proximityConstraint.setNode1(p[i][0]);
                    proximityConstraint.setNode2(p[i][1]);
                    gradient = gradient(gradient, proximityConstraint);
                    if (gradientChanged) {
                        proximitiesOfThisDihedral[active++] =  p[i];
                    }
                }
            }
            else {
                 for (int i = 0; i < proximitiesOfThisDihedral .length; i++) {
                    proximityConstraint.setNode1( proximitiesOfThisDihedral [ i][0] );
                    proximityConstraint.setNode2( proximitiesOfThisDihedral [ i][1] );
                    gradient[pos] += internalInteractions( proximityConstraint   );
                 }
            }

        }


        return gradient;
    }

    /**
     * Makes the next proximityGradients call rebuild the cache from the first phase.
     */
    public void resetMyProximities() {
       proximitiesOfThisDihedral = null;
    }



    /**
     * it is used normalize slow optimization
     * @param d
     * @return
     */
    @Override
    public boolean isSmallStep(double[] d) {
        // A step counts as small when it differs from the tracked angle by under π/360, i.e. half
        // a degree.
        return Math.abs(MolGeom.dihedralDifference(d[pos], getAngle() )) < Math.PI/360 ;

    }
}
