/*
 * Wraps the node list of one molecule so that an optimizer can move it as a rigid body and so that
 * the molecule can be rebuilt for display. initVariables must run first: it copies the original
 * coordinates, and when enabled it creates a translation and an Euler-rotation degree of freedom.
 * Each degree of freedom reads and writes three consecutive slots of a shared variables or
 * gradient array. Setting variables moves the node coordinates in place, and the center field
 * serves both as the translation value and as the rotation pivot. Serialization through toData and
 * create backs clone and keeps only the non-transient fields.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class AlignmentMolecule implements Serializable {


    /**
     * Only nodes, mins, maxs and bonds survive serialization. Every transient field comes back as
     * null, zero or false, so a deserialized or cloned instance needs initVariables again before
     * any geometry call.
     */
    NodeList<? extends Node> nodes;
    double[] mins;
    double[] maxs;
    Bond[] bonds;

    /**
     * Copies of the real-atom coordinates taken in initVariables, which resetToOriginalCoordinates
     * writes back.
     */
    transient double[][] crdOrig;
    transient int molID;
    /**
     * Snapshot of every node's coordinates, including non-atom nodes, kept only when translate and
     * rotate are enabled. crdSafeRefresh fills it and crdMolRefresh restores from it.
     */
    transient double[][] crdSafe;
    transient StatusMol status;
    transient DegreeOfFeedom translate;
    transient DegreeOfFeedom rotate;

    /**
     * Holds the translation variable and is also the pivot for rotation. After initVariables it is
     * all zeros until calcMyCenter or setVariableValueOnly fills it.
     */
    transient double[] center;
    /**
     * Scratch buffer for the recomputed centroid; it keeps the value from the last centerDistance
     * call.
     */
    transient double[] centerActual;


    transient Iterator<DegreeOfFeedom> dfIterator;
    /**
     * Shared with the anonymous iterator from createDFIterator, so updateIterator resets that
     * iterator by zeroing this field.
     */
    transient int iteratorPos = 0;
    transient Molecule storeOnly;
    transient Node[] shapeNodes;

    transient boolean enableTranslateAndRotate = false;

    /**
     * Compared against squared distances, so checkProximity rejects node pairs closer than about
     * 0.316 units.
     */
    private static double DIST_LIMIT = 0.1;
    /**
     * Ratio tolerance for checkBondLength, applied in both directions.
     */
    private static double BOND_LIMIT = 1.2;

    AlignmentMolecule(NodeList nodes) {
        this.nodes = nodes;
    }

    /**
     * Pushes the id down to every node as well, because the degree-of-freedom gradients tell this
     * molecule's nodes apart by comparing node ids with molID.
     */
    void setMolID(int molID) {
        this.molID = molID;
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setMolID(molID);
        }
    }

    public NodeList<? extends Node> getNodes() {
        return nodes;
    }
    
   /**
    * Takes the id from the first node, so the list must not be empty. crdOrig covers only the
    * first getAtomCount nodes, while crdSafe covers every node. When disabled, the
    * degree-of-freedom fields are set to null, which later makes setEnableTranslateAndRotate(true)
    * throw.
    */
   public void initVariables(boolean enableTranslateAndRotate) {
        molID = nodes.get(0).getMolID();
        status = new StatusMol(molID);
        status.setStatus(64);
        crdOrig = new double[getAtomCount()][];
        for (int i = 0; i < crdOrig.length; i++) {
            crdOrig[i] = MolGeom.arrayCopy(nodes.get(i).getCrd());
        }
        shapeNodes = nodes.getShapeNodes();

        this.enableTranslateAndRotate = enableTranslateAndRotate;

        if (enableTranslateAndRotate) {
            center = new double[3];
            centerActual = new double[3];
            translate = new DFTrans();
            rotate = new DFEuler();
            crdSafe = new double[nodes.size()][3];
            for (int i = 0; i < nodes.size(); i++) {
                double[] c = nodes.get(i).getCrd();
                crdSafe[i][0] = c[0];
                crdSafe[i][1] = c[1];
                crdSafe[i][2] = c[2];
            }
        } else {
            center = null;
            centerActual = null;
            translate = null;
            rotate = null;
            crdSafe = null;
        }

    }



   public AlignmentProperties.ColoringScheme  getColoringScheme() {
        return nodes.color.getScheme();
    }

   public NodeColor getColors() {
        return nodes.color;
    }

    
   /**
    * Gaussian products are refreshed before the list is handed out, so a viewer sees values that
    * match the current coordinates. Returns null when the node list is not Visualizable.
    */
   public Visualizable getVisualizable() {
        if (nodes instanceof Visualizable) {
            if (nodes instanceof GaussianSum) {
                ((GaussianSum)nodes).updateGaussianProducts();
            }
            return (Visualizable)nodes;
        }
        return null;
    }



    Node[] getShapeNodes() {
        return shapeNodes;
    }

    /**
     * Fails on the first node whose x, y or z does not pass U.isDoubleOK, naming the axis and the
     * node.
     */
    void checkCoordinates() {
        for (Node n : nodes) {
            if (!U.isDoubleOK(n.getCrd()[0])) {
                throw new IllegalStateException("Error in x coordinate of: " + n.toString());
            }
            if (!U.isDoubleOK(n.getCrd()[1])) {
                throw new IllegalStateException("Error in y coordinate of: " + n.toString());
            }
            if (!U.isDoubleOK(n.getCrd()[2])) {
                throw new IllegalStateException("Error in z coordinate of: " + n.toString());
            }

        }
    }

    /**
     * Checks each unordered pair once, so the cost grows with the square of the node count.
     */
    void checkProximity() {
        for (int i = 0; i < (nodes.size() - 1); i++) {
            for (int j = (i + 1); j < nodes.size(); j++) {

                double d = nodes.get(i).getDistSQ(nodes.get(j));
                if (d < DIST_LIMIT) {
                    throw new IllegalStateException("Proximity between nodes:\n" + nodes.get(i) + "\n" + nodes.get(j));
                }

            }

        }
    }

    /**
     * Passes when the current length l and the stored length0 differ by at most a factor of 1.2.
     * For example, with length0 1.5, any l from 1.25 to 1.8 passes, while 1.2 or 1.85 throws. The
     * bond atom indices are used directly as node indices.
     */
    void checkBondLength() throws AlignmentException {
        for (int i = 0; i < bonds.length; i++) {
            double l = Math.sqrt(nodes.get(bonds[i].atom1).getDistSQ(nodes.get(bonds[i].atom2)));
            if (l*BOND_LIMIT < bonds[i].length0 ||  l > bonds[i].length0 *BOND_LIMIT) {
                throw new AlignmentException("Bond length mismatch between: " + bonds[i].atom1 + " " + bonds[i].atom2 + " Expected: " + bonds[i].length0 + " Found: " + l);
            }
        }



    }

    /**
     * Only the atom count is checked. The molecule becomes the cached result of getMoleculeOrig
     * and is replaced by the next getAlignedMolecule call.
     */
    void setMolecule(Molecule m) throws AlignmentException {
        if (m.getAtomCount() != getAtomCount()) {
            throw new AlignmentException("Atomcount mismatch " + m.getAtomCount() + " " + getAtomCount());
        }
        storeOnly = m;
    }

    public int getRotBondCount() {
        return 0;
    }

    /**
     * Bond ends are stored as atom indices within m, which later index both the node list and the
     * atoms of the rebuilt molecule. For that reason m's atom order has to match the node order.
     */
    void extractBondInfo(Molecule m) throws AlignmentException {
        if (m.getAtomCount() != getAtomCount()) {
            throw new AlignmentException("Atomcount mismatch " + m.getAtomCount() + " " + getAtomCount());
        }

        bonds = new Bond[m.getBondCount()];
        for (int i = 0; i < m.getBondCount(); i++) {
            int ma1 = m.indexOf(m.getBond(i).getAtom1());
            int ma2 = m.indexOf(m.getBond(i).getAtom2());
            bonds[i] = new Bond(ma1, ma2, m.getBond(i).getType(), m.getBond(i).getLength());
        }

    }

    static class Bond implements Serializable {

        int atom1;
        int atom2;
        int type;
        double length0;

        public Bond(int atom1, int atom2, int type, double length0) {
            this.atom1 = atom1;
            this.atom2 = atom2;
            this.type = type;
            this.length0 = length0;

        }
    }

    /**
     * Read failures and unknown classes are both rethrown as UnsupportedOperationException. If
     * closing the stream fails, the stack trace is printed and the process exits.
     */
    public static AlignmentMolecule create(byte[] bytes) {
        ObjectInputStream in = null;
        AlignmentMolecule result = null;
        Throwable failure = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            result = (AlignmentMolecule) in.readObject();
        } catch (ClassNotFoundException e) {
            failure = e;
        } catch (IOException io) {
            failure = io;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
                System.exit(0);
            }
            if (failure != null) {
                throw new UnsupportedOperationException(failure);
            }
        }
        return result;

    }

    @Override
    public AlignmentMolecule clone() {
        byte[] b = toData();
        byte[] bnew = new byte[b.length];
        System.arraycopy(b, 0, bnew, 0, b.length);
        return create(bnew);
    }

    /**
     * Closing the ObjectOutputStream flushes its buffered data into bos before toByteArray is
     * read. Write failures are wrapped in UnsupportedOperationException.
     */
    public byte[] toData() {
        ByteArrayOutputStream bos = null;
        ObjectOutput out = null;
        Throwable t = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(this);
        } catch (IOException io) {
            t = io;
        } finally {
            try {

                if (out != null) {
                    out.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
                System.exit(0);
            }
            if (t != null) {
                throw new UnsupportedOperationException(t);
            }
        }
        return bos.toByteArray();
    }

    void setDistanceData(double[] mins, double[] maxs) {
        this.mins = mins;
        this.maxs = maxs;
    }

    /**
     * Returns null when setDistanceData has not supplied ranges, so callers must handle a missing
     * store.
     */
    DistanceRangeStore distanceRangeStore() throws AlignmentException {
        if (mins == null) {
            return null;
        }
        return new DistanceRangeStore(mins, maxs, nodes.color, nodes.getSelectedNodes());
    }

    /**
     * The iterator yields translate and then rotate, and only while translate and rotate are
     * enabled. Once both have been returned, a further next() throws, so updateIterator must be
     * called before each new pass.
     */
    void createDFIterator() {
        dfIterator = new Iterator<DegreeOfFeedom>() {

            @Override
            public boolean hasNext() {
                return isEnableTranslateAndRotate() && (iteratorPos < 2);
            }

            @Override
            public DegreeOfFeedom next() {
                if (iteratorPos == 0) {
                    iteratorPos++;
                    return translate;
                }
                if (iteratorPos == 1) {
                    iteratorPos++;
                    return rotate;
                }
                throw new UnsupportedOperationException();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

    }

    /**
     * Translation contributions from every constraint are added first and rotation contributions
     * second. Each constraint is passed on as the Interaction whose two nodes the degrees of
     * freedom inspect. When disabled, the array is returned untouched.
     */
    double[] gradient(double[] gradient, List<? extends AlignmentConstraint> constr) {
        if (isEnableTranslateAndRotate()) {
            for (AlignmentConstraint ac : constr) {
                gradient = translate.gradient(gradient, ac);
            }
            for (AlignmentConstraint ac : constr) {
                gradient = rotate.gradient(gradient, ac);
            }
        }
        return gradient;

    }

    /**
     * setVariables moves the coordinates and then records the values, while setVariableValueOnly
     * only records them. Translation runs before rotation, so the rotation pivots on the already
     * updated center.
     */
    void setVariables(double[] variables) {
        if (isEnableTranslateAndRotate()) {
            translate.setVariable(variables);
            rotate.setVariable(variables);
        }
    }

    void setVariableValueOnly(double[] variables) {
        if (isEnableTranslateAndRotate()) {
            translate.setVariableValueOnly(variables);
            rotate.setVariableValueOnly(variables);
        }
    }

    /**
     * Writes the three center values and then the three angles into their assigned slots of the
     * shared array, leaving the other slots as they were.
     */
    double[] getVariables(double[] variables) {
        if (isEnableTranslateAndRotate()) {
            variables = translate.getVariable(variables);
            variables = rotate.getVariable(variables);
        }
        return variables;
    }

    Iterator<DegreeOfFeedom> getDfIterator() {
        return dfIterator;
    }

    DegreeOfFeedom getRotate() {
        return rotate;
    }

    DegreeOfFeedom getTranslate() {
        return translate;
    }

    void updateIterator() {
        iteratorPos = 0;
    }

    void updateGaussianProducts() {
        if (nodes instanceof GaussianSum) {
            ((GaussianSum)nodes).updateGaussianProducts();
        }
    }

    void updateRingCenters() {
        if (nodes instanceof GaussianSum) {
            ((GaussianSum) nodes).updateRingCenters();
        }
    }

    /**
     * Reports the Gaussian integral as the volume. Any other node list gives 0.
     */
    public double getVolume() {
        if (nodes instanceof GaussianSum) {
            return ((GaussianSum) nodes).integral();
        } else {
            return 0;
        }

    }

    public int getAtomCount() {
        return nodes.getRealAtomCount();
    }

    /**
     * Copies the current coordinates of every node into crdSafe. This works only when enabled,
     * because otherwise crdSafe is null.
     */
    public void crdSafeRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] c = nodes.get(i).getCrd();
                crdSafe[i][0] = c[0];
                crdSafe[i][1] = c[1];
                crdSafe[i][2] = c[2];
            }
        }
    }

    /**
     * Restores every node from crdSafe and then recomputes center from the restored positions, so
     * the translation variable matches the coordinates again.
     */
    public void crdMolRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] c = nodes.get(i).getCrd();
                c[0] = crdSafe[i][0];
                c[1] = crdSafe[i][1];
                c[2] = crdSafe[i][2];
            }
            calcMyCenter();
        }
    }
    
    /**
     * Base for three-slot degrees of freedom. The position stays -1 until setPosition is called,
     * and each slot read or write uses position, position+1 and position+2.
     */
    abstract class DF3My implements DegreeOfFeedom {

        private int pos = -1;

        @Override
        public void setPosition(int pos) {
            this.pos = pos;
        }

        @Override
        public int getPosition() {
            return pos;
        }

        @Override
        public int getLength() {
            return 3;
        }

        @Override
        public int getMolID() {
            return molID;
        }
    }

    /**
     * Measures how far the present centroid has drifted from the stored translation value, as a
     * Euclidean distance. Returns 0 when translate and rotate are disabled.
     */
    double centerDistance() {
        if (isEnableTranslateAndRotate()) {
            centerActual = calcCenter(centerActual);
            return Math.sqrt(MolGeom.getDistSq(center, centerActual));
        } else {
            return 0.0;
        }

    }

    class DFTrans extends DF3My {

        @Override
        public double[] gradient(double[] gradient, Interaction interaction) {
            Node n1 = interaction.getNode1();
            Node n2 = interaction.getNode2();

            if (((n1.getMolID() != molID) && (n2.getMolID() != molID)) || ((n1.getMolID() == molID) && (n2.getMolID() == molID))) {
                return gradient;
            }
            double d = interaction.derivateDividedByDist();
            if (d == 0.0) {
                return gradient;
            }
            double[] x1 = n1.getCrd();
            double[] x2 = n2.getCrd();
            if (n1.getMolID() != molID) {
                x1 = n2.getCrd();
                x2 = n1.getCrd();
            }

            gradient[getPosition()] += (x1[0] - x2[0]) * d;
            gradient[getPosition() + 1] += (x1[1] - x2[1]) * d;
            gradient[getPosition() + 2] += (x1[2] - x2[2]) * d;


            return gradient;
        }

        @Override
        public double[] getVariable(double[] variables) {
            variables[getPosition()] = center[0];
            variables[getPosition() + 1] = center[1];
            variables[getPosition() + 2] = center[2];
            return variables;
        }

        @Override
        public void setVariable(double[] variables) {
            double dx = variables[getPosition()] - center[0];
            double dy = variables[getPosition() + 1] - center[1];
            double dz = variables[getPosition() + 2] - center[2];

            for (int i = 0; i < nodes.size(); i++) {
                double[] x = nodes.get(i).getCrd();
                x[0] += dx;
                x[1] += dy;
                x[2] += dz;
            }

            setVariableValueOnly(variables);

        }

        @Override
        public void setVariableValueOnly(double[] variables) {
            center[0] = variables[getPosition()];
            center[1] = variables[getPosition() + 1];
            center[2] = variables[getPosition() + 2];

        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isSmallStep(double[] d) {
            double small = 0.05;
            return (Math.abs(center[0] - d[getPosition()]) < small)
                    && (Math.abs(center[1] - d[getPosition() + 1]) < small)
                    && (Math.abs(center[2] - d[getPosition() + 2]) < small);
        }
    }

    void calcMyCenter() {
        if (isEnableTranslateAndRotate()) {
            center = calcCenter(center);
        }
    }

    /**
     * Averages only the nodes flagged as centering members. For example, members at (0, 0, 0) and
     * (2, 4, 0) give (1, 2, 0). Throws when no node is flagged, which also prevents division by
     * zero.
     */
    double[] calcCenter(double[] centerCalcd) {
        centerCalcd[0] = 0;
        centerCalcd[1] = 0;
        centerCalcd[2] = 0;
        int count = 0;

        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).isCenteringMembers()) {
                double[] c = nodes.get(i).getCrd();
                centerCalcd[0] += c[0];
                centerCalcd[1] += c[1];
                centerCalcd[2] += c[2];
                count++;
            }
        }
        if (count == 0) {
            throw new UnsupportedOperationException("No atom selected for center");
        }
        centerCalcd[0] /= count;
        centerCalcd[1] /= count;
        centerCalcd[2] /= count;

        return centerCalcd;
    }

    class DFEuler extends DF3My {

        /**
         * valueX, valueY and valueZ hold the angles last recorded, so setVariable can rotate by
         * the increment rather than the absolute angles.
         */
        private RotationByAngles rot;
        private double valueX = 0;
        private double valueY = 0;
        private double valueZ = 0;

        /**
         * Scratch vectors are reused on every gradient call to avoid allocating per interaction.
         */
        private double[] ubc = new double[3];
        private double[] vab = new double[3];
        private double[] ubcXvab = new double[3];
        private double[] eVec = new double[3];


        public DFEuler() {
            rot = new EulerRotate();
        }

        @Override
        public double[] gradient(double[] gradient, Interaction interaction) {
            Node n1 = interaction.getNode1();
            Node n2 = interaction.getNode2();

            if (((n1.getMolID() != molID) && (n2.getMolID() != molID)) || ((n1.getMolID() == molID) && (n2.getMolID() == molID))) {
                return gradient;
            }
            double der = interaction.derivateDividedByDist();
            if (der == 0.0) {
                return gradient;
            }
            double[] x1 = n1.getCrd();
            double[] x2 = n2.getCrd();
            if (n1.getMolID() != molID) {
                x1 = n2.getCrd();
                x2 = n1.getCrd();
            }
            //eVec = minusVec(x1, x2)

            MolGeom.minusVec(x1, x2, eVec);
            //vab = minusVec(x1, center)
            MolGeom.minusVec(x1, center, vab);
            // The ubc buffer is reused, so each axis must be set in full before its getVector3D
            // call.
            ubc[0] = 1;
            ubc[1] = 0;
            ubc[2] = 0;
            //ubcXvab = getVector3D(ubc, vab)
            MolGeom.getVector3D(ubc, vab, ubcXvab);
            gradient[getPosition()] += MolGeom.dot3D(eVec, ubcXvab) * der;

            ubc[0] = 0;
            ubc[1] = 1;
            ubc[2] = 0;
            //ubcXvab = getVector3D(ubc, vab)
            MolGeom.getVector3D(ubc, vab, ubcXvab);
            gradient[getPosition() + 1] += MolGeom.dot3D(eVec, ubcXvab) * der;

            ubc[0] = 0;
            ubc[1] = 0;
            ubc[2] = 1;
            //ubcXvab = getVector3D(ubc, vab)
            MolGeom.getVector3D(ubc, vab, ubcXvab);
            gradient[getPosition() + 2] += MolGeom.dot3D(eVec, ubcXvab) * der;

            return gradient;
        }

        @Override
        public double[] getVariable(double[] variables) {
            variables[getPosition()] = valueX;
            variables[getPosition() + 1] = valueY;
            variables[getPosition() + 2] = valueZ;
            return variables;
        }

        @Override
        public void setVariable(double[] variables) {
            double ax = MolGeom.dihedralDifference(variables[getPosition()], valueX);
            double ay = MolGeom.dihedralDifference(variables[getPosition() + 1], valueY);
            double az = MolGeom.dihedralDifference(variables[getPosition() + 2], valueZ);

            rot.setEulerXYZ(ax, ay, az);

            for (int i = 0; i < nodes.size(); i++) {
                double[] x = nodes.get(i).getCrd();
                x[0] -= center[0];
                x[1] -= center[1];
                x[2] -= center[2];

                x = rot.rotate(x);

                x[0] += center[0];
                x[1] += center[1];
                x[2] += center[2];

            }

            setVariableValueOnly(variables);

        }

        @Override
        public void setVariableValueOnly(double[] variables) {
            valueX = variables[getPosition()];
            valueY = variables[getPosition() + 1];
            valueZ = variables[getPosition() + 2];

        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isSmallStep(double[] d) {
            double small = Math.PI / 360.0;
            return ((Math.abs(MolGeom.dihedralDifference(d[getPosition()], valueX)) < small)
                    && (Math.abs(MolGeom.dihedralDifference(d[getPosition() + 1], valueY)) < small)
                    && (Math.abs(MolGeom.dihedralDifference(d[getPosition() + 2], valueZ)) < small));
        }
    }

    /**
     * A four-slot rotation parameterized by quaternion parameters u, v, w and s, whose getLength
     * overrides the three-slot base.
     */
    class DFQuaternion extends DF3My {

        Quaternion q = new Quaternion();
        double[] rotatedCoord = new double[3];
        double[] centered1 = new double[3];
        double[] centered2 = new double[3];
        double[] diff = new double[3];

        @Override
        public int getLength() {
            return 4;
        }

        @Override
        public double[] gradient(double[] gradient, Interaction interaction) {
            Node n1 = interaction.getNode1();
            Node n2 = interaction.getNode2();

            if (((n1.getMolID() != molID) && (n2.getMolID() != molID)) || ((n1.getMolID() == molID) && (n2.getMolID() == molID))) {
                return gradient;
            }
            double der = interaction.derivateDividedByDist();
            if (der == 0.0) {
                return gradient;
            }
            double[] x1 = n1.getCrd();
            double[] x2 = n2.getCrd();
            if (n1.getMolID() != molID) {
                x1 = n2.getCrd();
                x2 = n1.getCrd();
            }

            MolGeom.minusVec(x1, center, centered1);
            MolGeom.minusVec(x2, center, centered2);
            rotatedCoord = q.rotate(centered1);
            MolGeom.minusVec(rotatedCoord, centered2, diff);

            double[] g = null;
            q.createGradientMatrixU();
            g = q.dXYZdparam(centered1);

            gradient[getPosition()] += (g[0] * diff[0] + g[1] * diff[1] + g[2] * diff[2]) * der;

            q.createGradientMatrixV();
            g = q.dXYZdparam(centered1);

            gradient[getPosition() + 1] += (g[0] * diff[0] + g[1] * diff[1] + g[2] * diff[2]) * der;

            q.createGradientMatrixW();
            g = q.dXYZdparam(centered1);

            gradient[getPosition() + 2] += (g[0] * diff[0] + g[1] * diff[1] + g[2] * diff[2]) * der;

            q.createGradientMatrixS();
            g = q.dXYZdparam(centered1);

            gradient[getPosition() + 3] += (g[0] * diff[0] + g[1] * diff[1] + g[2] * diff[2]) * der;

            return gradient;
        }

        @Override
        public double[] getVariable(double[] variables) {
            variables[getPosition()] = q.u;
            variables[getPosition() + 1] = q.v;
            variables[getPosition() + 2] = q.w;
            variables[getPosition() + 3] = q.s;
            return variables;
        }

        @Override
        public void setVariable(double[] variables) {
            setVariableValueOnly(variables);

            for (int i = 0; i < nodes.size(); i++) {
                Node n = nodes.get(i);
                MolGeom.minusVec(n.getCrd(), center, centered1);
                q.rotate(centered1);
                MolGeom.plusVec(centered1, center, n.getCrd());
            }

        }

        @Override
        public void setVariableValueOnly(double[] variables) {
            q.setParams(variables[getPosition()], variables[getPosition() + 1], variables[getPosition() + 2], variables[getPosition() + 3]);
            q.updateNorm();
            q.updateRotationMatrix();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isSmallStep(double[] variables) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Totals the slots that translate and rotate need in the shared array, 3 + 3 = 6 with these
     * two, and 0 when disabled.
     */
    int getDFCount() {
        if (isEnableTranslateAndRotate()) {
            return translate.getLength() + rotate.getLength();
        } else {
            return 0;
        }
    }

    /**
     * Assumes the first getAtomCount nodes are real atoms and throws on the first one that is not.
     */
    int[] getTypesAsArray() {
        int[] ret = new int[getAtomCount()];
        for (int i = 0; i < ret.length; i++) {
            if (!nodes.get(i).isRealAtom()) {
                throw new UnsupportedOperationException("not real atom!");
            }
            ret[i] = nodes.get(i).getType();
        }
        return ret;
    }


    public int getMolID() {
        return molID;
    }

    public int getNodeCount() {
        return nodes.size();
    }


    /**
     * Builds a molecule from the cached or freshly built original and the current coordinates, and
     * replaces the cache with it.
     */
    Molecule getAlignedMolecule() {
        storeOnly = MolGeom.putCoordinates(getMoleculeOrig(), getMolCrd());

        return storeOnly;

    }

    boolean isRigidMol() {
        return status.isRigidMol();
    }

    boolean isRigidPath() {
        return status.isRigidPath();
    }

    boolean isRigid() {
        return isRigidMol() || isRigidPath();
    }

    /**
     * Only real atoms are restored. Nodes beyond getAtomCount keep whatever coordinates they have.
     */
    void resetToOriginalCoordinates() {
        for (int i = 0; i < getAtomCount(); i++) {
            double[] c = nodes.get(i).getCrd();
            MolGeom.arrayCopy(crdOrig[i], c);
        }

    }


    StatusMol getStatus() {
        return status;
    }

   /**
    * Each row is the array returned by getCrd for that node, not a copy made here.
    */
   public double[][] getMolCrd() {
        double[][] crd = new double[getAtomCount()][];
        for (int i = 0; i < crd.length; i++) {
            crd[i] = nodes.get(i).getCrd();
        }
        return crd;

    }

    /**
     * The row count must equal the node count, and only the first three values of each row are
     * read.
     */
    void copyAllCrd(double[][] crd) {
        if (crd.length != nodes.size()) {
            throw new UnsupportedOperationException();
        }
        for (int i = 0; i < nodes.size(); i++) {
            double[] c = nodes.get(i).getCrd();

            c[0] = crd[i][0];
            c[1] = crd[i][1];
            c[2] = crd[i][2];

        }

    }


   /**
    * Builds the molecule only when nothing is cached. For a GaussianSum only the leading real-atom
    * nodes become atoms. The bonds come from extractBondInfo, so bonds must be set before this
    * first call.
    */
   public Molecule getMoleculeOrig() {
        if (storeOnly == null) {
            // creating a molecule

            storeOnly = new Molecule();
            storeOnly.setDim(3);

            int atomCount = nodes.size();
            if (nodes instanceof GaussianSum) {
                atomCount = ((GaussianSum) nodes).getRealAtomCount();
            }
            for (int i = 0; i < atomCount; i++) {
                Node n = nodes.get(i);
                if (!n.isRealAtom()) {
                    throw new UnsupportedOperationException();
                }
                storeOnly.add(new MolAtom(n.getOriginalAtomType(), n.getCrd()[0], n.getCrd()[1], n.getCrd()[2]));
            }
            for (int i = 0; i < bonds.length; i++) {
                storeOnly.add(new MolBond(storeOnly.getAtom(bonds[i].atom1), storeOnly.getAtom(bonds[i].atom2), bonds[i].type));
            }
        }
        return storeOnly;
    }

    /**
     * Ring-center nodes are the last getMulticenterNodeCount nodes of the sum. Each becomes one
     * atom appended after the existing atoms, in node order. Its atomic number depends on the ring
     * kind, and 2D output uses R-group atoms instead. Lists other than GaussianSum are returned
     * unchanged.
     */
    Molecule addRingCenterNodes(Molecule m, boolean for2d) {
        if (!(nodes instanceof GaussianSum)) {
            return m;
        }
        GaussianSum s = (GaussianSum) nodes;
        for (int i = s.size() - s.getMulticenterNodeCount(); i < s.size(); i++) {
            MultiCenterGaussian mu = (MultiCenterGaussian) s.get(i);
            int atno = mu.getOriginalAtomType();
            if (NodeColor.isAliphaticRingCenter(mu.getType())) {
                atno = 74;
            }
            if (NodeColor.isAromaticRingCenter(mu.getType())) {
                atno = 42;
            }

            MolAtom ma = null;
            if (for2d) {
                ma = new MolAtom(MolAtom.RGROUP);
            } else {
                ma = new MolAtom(atno);
            }
            ma.setXYZ(mu.getCrd()[0], mu.getCrd()[1], mu.getCrd()[2]);
            m.add(ma);
        }
        return m;

    }


    /**
     * Requires a GaussianSum node list. Every atom starts in set 1 (blue), and selected nodes move
     * to set 2 (yellow). Real atoms are all labelled with index and type, while ring centers are
     * labelled only when selected.
     */
    Molecule getSelectedAtomsColored() {

        Molecule ret = getMoleculeOrig().cloneMolecule();

        addRingCenterNodes(ret, false);

        GaussianSum g = (GaussianSum) nodes;
        MDocument mdoc = new MDocument(ret);

        mdoc.setAtomSetColorMode(1, 1);
        mdoc.setAtomSetRGB(1, Color.BLUE.getRGB());

        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.YELLOW.getRGB());

        for (int i = 0; i < ret.getAtomCount(); i++) {
            ret.getAtom(i).setSetSeq(1);
        }

        for (int i = 0; i < g.getRealAtomCount(); i++) {
            Node n = g.get(i);
            MolAtom atom = ret.getAtom(i);
            atom.setExtraLabel("" + i + nodes.color.typeLabel(n.getType()));
            if (n.isSelected()) {
                atom.setSetSeq(2);
            }
        }

        // Ring-center node i maps to the appended atom at i - pos + realAtomCount. For example,
        // with 12 real atoms and ring nodes starting at 17, node 18 is atom 13.
        int pos = g.size() - g.getMulticenterNodeCount();
        for (int i = pos; i < g.size(); i++) {
            Node n = g.get(i);
            MolAtom atom = ret.getAtom(i - pos + g.getRealAtomCount());

            if (n.isSelected()) {
                atom.setExtraLabel("" + i + nodes.color.typeLabel(n.getType()));
                atom.setSetSeq(2);
            }
        }
        return ret;
    }

    /**
     * Same set layout as the 3D version, with black for all atoms and green for selected ones.
     * Real atoms are labelled only when selected.
     */
    Molecule getSelectedAtomsColored2D() {


        Molecule ret = getMoleculeOrig().cloneMolecule();
        addRingCenterNodes(ret, true);

        GaussianSum g = (GaussianSum) nodes;
        MDocument mdoc = new MDocument(ret);


        mdoc.setAtomSetColorMode(1, 1);
        mdoc.setAtomSetRGB(1, Color.BLACK.getRGB());

        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.GREEN.getRGB());

        for (int i = 0; i < ret.getAtomCount(); i++) {
            ret.getAtom(i).setSetSeq(1);

        }

        for (int i = 0; i < g.getRealAtomCount(); i++) {
            Node n = g.get(i);
            MolAtom atom = ret.getAtom(i);
            if (n.isSelected()) {
                String s = nodes.color.typeLabel(n.getType());
                atom.setExtraLabel("" + i + s);

                atom.setSetSeq(2);
            }
        }

        int pos = g.size() - g.getMulticenterNodeCount();
        for (int i = pos; i < g.size(); i++) {
            Node n = g.get(i);
            MolAtom atom = ret.getAtom(i - pos + g.getRealAtomCount());

            if (n.isSelected()) {
                atom.setExtraLabel("" + i + nodes.color.typeLabel(n.getType()));
                atom.setSetSeq(2);
            }
        }

        // fill up bonds with ring center terminals
        int bc = ret.getBondCount();
        // Temporary bonds join each ring-center atom to its member atoms, so that clean(2, null)
        // runs with the centers attached to their rings. centerAtom starts at getAtomCount because
        // the centers were appended straight after the real atoms.
        GaussianSum s = (GaussianSum) nodes;
        int centerAtom = getAtomCount();
        for (int i = s.size() - s.getMulticenterNodeCount(); i < s.size(); i++) {
            MultiCenterGaussian mu = (MultiCenterGaussian) s.get(i);
            AtomicGaussian[] members = mu.getMembers();

            for (int j = 0; j < members.length; j++) {
                MolAtom a1 = ret.getAtom(centerAtom);
                MolAtom a2 = ret.getAtom(members[j].getFirstAtomSeq());
                MolBond mb = new MolBond(a1, a2);
                ret.add(mb);

            }
            centerAtom++;

        }
        ret.clean(2, null);
        // The temporary bonds were appended last, so removing from the end until the count is back
        // to bc drops exactly those bonds.
        while (ret.getBondCount() > bc) {
            ret.removeBond(ret.getBondCount() - 1);
        }

        return ret;
    }

    /**
     * Adds one atom at the stored center and one at centerActual. centerActual holds whatever the
     * last centerDistance call computed. Returns m unchanged when translate and rotate were never
     * enabled.
     */
    Molecule addMolCenters(Molecule m) {
        if(center==null) {
            return m;
        }
        MolAtom ma = new MolAtom(1);
        ma.setXYZ(center[0], center[1], center[2]);
        m.add(ma);
        ma.setExtraLabel("centerSupposed");

        MolAtom ma2 = new MolAtom(1);
        ma2.setXYZ(centerActual[0], centerActual[1], centerActual[2]);
        m.add(ma2);
        ma2.setExtraLabel("centerActual");
        return m;
    }

    Molecule addGaussProducts(Molecule ret) {
        // The nodes between the real atoms and the multicenter tail are MolecularGaussianProducts.
        // The atomic number depends only on whether the member count is even.
        int stop = nodes instanceof GaussianSum
                ? nodes.size() - ((GaussianSum) nodes).getMulticenterNodeCount() : nodes.size();
        // The cast requires every node from getAtomCount up to stop to be a
        // MolecularGaussianProduct. The atoms are added without coordinates.
        for (int i = getAtomCount(); i < stop; i++) {
            MolecularGaussianProduct n = (MolecularGaussianProduct) nodes.get(i);
            n.update();
            int atomicNumber = 8;
            if ((n.getMemberCount() % 2) == 0) {
                atomicNumber = 7;
            }
            MolAtom ma = new MolAtom(atomicNumber);
            ret.add(ma);
        }
        return ret;
    }

    double[][] getAllCrd() {
        double[][] ret = new double[getNodeCount()][];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = nodes.get(i).getCrd();
        }
        return ret;
    }

    public void setAssigned(int i, boolean b) {
        nodes.setAssigned(i, b);
    }

   public boolean isAssigned(int i) {
        return nodes.isAssigned(i);
    }

    public void clearAssigned() {
        nodes.clearAssigned();
    }

    @Override
    public String toString() {
        String s = "molID: " + molID + "\n";
        s += "Nodes:\n";
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            s += i + " " + node.toString() + "\n";
        }
        if (mins != null) {
            s += "Distance ranges on selected nodes:\n";
            for (int i = 0; i < mins.length; i++) {
                s += "" + mins[i] + " " + maxs[i] + "\n";
            }
        }
        return s;
    }

    /**
     * Accepts an index that holds a real atom, or a node whose first atom sequence equals that
     * index, and throws otherwise.
     */
    Node getAtom(int atomSeq) {
        Node n = nodes.get(atomSeq);
        if (!(n.isRealAtom() || (n.getFirstAtomSeq() == atomSeq))) {
            throw new UnsupportedOperationException();
        }
        return n;
    }

    public boolean isEnableTranslateAndRotate() {
        return enableTranslateAndRotate;
    }
    
    /**
     * Enabling is allowed only if initVariables(true) created translate and rotate; disabling is
     * always allowed.
     */
    public void setEnableTranslateAndRotate(boolean enableTranslateAndRotate) throws AlignmentException {
        if ((translate == null) || (rotate == null)) {
            if(enableTranslateAndRotate) {
                throw new AlignmentException("translate and rotate was not enabled at initVariables");
            }
        }
        this.enableTranslateAndRotate = enableTranslateAndRotate;
    }

    /**
     * Counts real atoms plus the optional Gaussian-product and ring-center nodes. For example, a
     * sum of 20 nodes with 12 real atoms and 3 ring centers has 5 extra nodes, giving 12, 17, 15
     * or 20 depending on the flags.
     */
    int getAtomCountInReturnedMol(boolean withExtraGaussianNodes, boolean withRingCenters) {
        int ringCenterCount = 0;
        int extraGaussCount = 0;
        if (nodes instanceof GaussianSum) {
            GaussianSum g = (GaussianSum) nodes;
            if (withRingCenters) {
                ringCenterCount = g.getMulticenterNodeCount();
            }
            if (withExtraGaussianNodes) {
                extraGaussCount = g.size() - g.getRealAtomCount() - g.getMulticenterNodeCount();
            }
        }
        return getAtomCount() + extraGaussCount + ringCenterCount;
    }

    /**
     * Real atoms map to their own sequence. Other nodes are found by a linear search past the real
     * atoms, and when extra Gaussian nodes are left out, their count is subtracted. For example,
     * with 12 real atoms, 5 extra nodes and a ring center at index 18, the result is 13. A node
     * that is not found keeps -1, minus any subtraction.
     */
    int getAtomSeqInReturnedMol(Node n, boolean withExtraGaussianNodes) {
        if (n.isRealAtom() && !(n instanceof MultiCenterGaussian)) {
            return n.getFirstAtomSeq();
        }

        if (!(nodes instanceof GaussianSum)) {
            throw new UnsupportedOperationException();
        }

        GaussianSum g = (GaussianSum) nodes;
        int pos = -1;
        for (int i = g.getRealAtomCount(); i < g.size(); i++) {
            if (g.get(i).equals(n)) {
                pos = i;
                break;
            }
        }
        if (!withExtraGaussianNodes) {
            int extraGaussCount = g.size() - g.getRealAtomCount() - g.getMulticenterNodeCount();
            pos -= extraGaussCount;

        }
        return pos;

    }

    /**
     * Uses the aligned, current coordinates. All atoms start in set 2 (yellow), and each selected
     * node's atom moves to set 3 (red) with an index and type label.
     */
    public Molecule showSelectedNodes() {
        Molecule ret = getAlignedMolecule().cloneMolecule();
        addRingCenterNodes(ret, false);

        MDocument mdoc = new MDocument(ret);
        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.YELLOW.getRGB());

        mdoc.setAtomSetColorMode(3, 1);
        mdoc.setAtomSetRGB(3, Color.RED.getRGB());

        for (int i = 0; i < ret.getAtomCount(); i++) {
            ret.getAtom(i).setSetSeq(2);
        }

        Node[] sel = nodes.getSelectedNodes();
        for (int i = 0; i < sel.length; i++) {
            Node node = sel[i];
            int atom = getAtomSeqInReturnedMol(node, false);
            ret.getAtom(atom).setSetSeq(3);
            ret.getAtom(atom).setExtraLabel("" + atom + "_" + nodes.color.typeLabel(node.getType()));

        }
        return ret;
    }
}
