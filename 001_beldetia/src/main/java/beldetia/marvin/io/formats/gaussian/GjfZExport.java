/*
 * Writes a molecule as Gaussian input with Z-matrix geometry followed by a connectivity section.
 * convert first joins disconnected fragments with temporary bonds between their closest atoms. It
 * then writes atom 0 and walks the bonds depth-first from it in add, where each newly reached atom
 * gets a line referring to earlier lines by bond length, angle and dihedral. Values for unselected
 * atoms become named variables listed after the geometry, while selected atoms keep literal
 * values. Traversal state lives in fields that convert resets on each call before add runs.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Implements export to Gaussian Z-matrix format.
 */
public class GjfZExport extends MolExportModule {
    private static final String GAUSSIAN_COMMAND = "# opt=z-matrix am1 geom=connectivity\n";
    private static final String SEP = " ";
    private ArrayList<Variable> vars = new ArrayList<Variable>();
    private static DecimalFormat df = new DecimalFormat("0.00000000");
    /**
     * Atom coordinates, indexed like the molecule's atoms.
     */
    private double[][] c;
    /**
     * Neighbour lists of the fragment-joined molecule; rebuilt after the temporary bonds are
     * removed.
     */
    private int[][] ctab;
    /**
     * These three number the B, A and D variables; convert starts each at 1.
     */
    private int bondSeq = 0;
    private int angleSeq = 0;
    private int dihSeq = 0;
    private BitSet visited;
    /**
     * Number of atoms written so far, which is also the line number of the atom being written.
     */
    private int atomSeqInGjf;
    /**
     * Maps a molecule atom index to its 1-based Z-matrix line, with 0 meaning not yet written.
     */
    private int[] mol2gjfPositions;
    private ArrayList<MolBond> addedBonds;

    /**
     * One named parameter: kind letter s ("B", "A" or "D"), a sequence number and a value; its
     * name joins letter and number, e.g. B3.
     */
    private static class Variable {
        private String s;
        private double d;
        private int seq;

        Variable(String s, int seq, double d) {
            this.s = s;
            this.d = d;
            this.seq = seq;
        }

        public String getVariableName() {
            return s + seq;
        }

        public double getD() {
            return d;
        }

        public String toString() {
            return getVariableName() + " " + getDFormatted();
        }

        public boolean isBond() {
            return s.equals("B");
        }

        public boolean isAngle() {
            return s.equals("A");
        }

        public boolean isDih() {
            return s.equals("D");
        }

        public String getDFormatted() {
            return df.format(d);
        }

    }

    private int charge(Molecule m) {
        double charge = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            charge += m.getAtom(i).getCharge();
        }
        // The cast truncates toward zero, so a total of -1.5 gives -1.
        return (int) charge;

    }


    // orders variables: bonds first, then angles, then dihedrals, each by sequence number
    private static class VariableComparator implements Comparator<Variable> {


        public int compare(Variable o1, Variable o2) {
            if (o1.isBond() && (o2.isAngle() || o2.isDih())) {
                return -1;
            }
            if (o1.isAngle() && o2.isDih()) {
                return -1;
            }
            if (o1.isAngle() && o2.isBond()) {
                return 1;
            }
            if (o1.isDih() && (o2.isBond() || o2.isAngle())) {
                return 1;
            }
            // Same-kind pairs fall through to seq order; an unknown letter paired with a different
            // kind throws.
            if (!o1.s.equals(o2.s)) {
                throw new IllegalStateException();
            }
            return o1.seq - o2.seq;
        }
    }


    // depth-first traversal writing one Z-matrix line per newly visited atom
    private void add(int prev, Molecule mol) throws MolGeom.LinearBondAngleException {
        if (ctab[prev] == null && ctab[prev].length == 0) {
            return;
        }
        for (int j = 0; j < ctab[prev].length; j++) {
            int n = ctab[prev][j];
            boolean selected = mol.getAtom(n).isSelected();
            // The visited check places each atom once, so ring closures do not write an atom
            // again.
            if (!visited.get(n)) {

                stringBuffer.append(beldetia.struc.PeriodicSystem.getSymbol(mol.getAtom(n).getAtno()));
                // Bond length to prev, the atom this one hangs from.
                double d = MolGeom.getLength(c[prev], c[n]);

                Variable bond = new Variable("B", bondSeq, d);
                atomSeqInGjf++;

                mol2gjfPositions[n] = atomSeqInGjf;
                stringBuffer.append(SEP);
                stringBuffer.append(getGjf(prev));
                stringBuffer.append(SEP);

                // Selected atoms keep literal values inline and add no variable to the list.
                if (!selected) {
                    stringBuffer.append(bond.getVariableName());
                    vars.add(bond);
                } else {
                    stringBuffer.append(bond.getDFormatted());
                }
                // bondSeq is 1 for the second written atom and grows by one per atom, so angles
                // start with the third atom and dihedrals with the fourth.
                if (bondSeq > 1) {
                    // The angle's third atom is the first written neighbour of prev other than n.
                    int anglePos = visitedButNotCurrent(n, prev);
                    double a = Math.toDegrees(MolGeom.getAngle(n, prev, anglePos, c));
                    Variable angle = new Variable("A", angleSeq, a);
                    stringBuffer.append(SEP);
                    stringBuffer.append(getGjf(anglePos));
                    stringBuffer.append(SEP);
                    angleSeq++;
                    if (!selected) {
                        stringBuffer.append(angle.getVariableName());
                        vars.add(angle);
                    } else {
                        stringBuffer.append(angle.getDFormatted());
                    }


                    if (bondSeq > 2) {

                        // Prefers a written neighbour of anglePos other than prev; failing that,
                        // it takes a written neighbour of prev other than n and anglePos.
                        int dihedPos = visitedButNotCurrent(prev, anglePos);
                        if (dihedPos == -1) {
                            dihedPos = visitedButNotCurrent(anglePos, n, prev);
                        }
                        double dih = Math.toDegrees(MolGeom.getDihedral(n, prev, anglePos, dihedPos, c, false));
                        Variable dihed = new Variable("D", dihSeq, dih);
                        stringBuffer.append(SEP);
                        stringBuffer.append(getGjf(dihedPos));
                        stringBuffer.append(SEP);
                        dihSeq++;
                        if (!selected) {
                            stringBuffer.append(dihed.getVariableName());
                            vars.add(dihed);
                        } else {
                            stringBuffer.append(dihed.getDFormatted());
                        }
                        stringBuffer.append(SEP);
                        stringBuffer.append("0");
                    }

                }
                stringBuffer.append("\n");
                bondSeq += 1;
                // Marked visited before recursing so the walk continues depth-first from the new
                // atom.
                visited.set(n, true);
                add(n, mol);
            }
        }
    }

    /**
     * Reference atoms must already be written: 0 means not yet placed, and a value not below
     * atomSeqInGjf would be the atom on the current line, so both throw.
     */
    private int getGjf(int pos) {
        if (mol2gjfPositions[pos] == 0) {
            throw new IllegalStateException("Zero returned");
        }
        if (mol2gjfPositions[pos] >= atomSeqInGjf) {
            throw new IllegalStateException(mol2gjfPositions[pos]+" should not exceed "+atomSeqInGjf);
        }

        return mol2gjfPositions[pos];
    }

    /**
     * Returns the first neighbour of center in ctab order that is already written and is not
     * current, or -1 if there is none.
     */
    private int visitedButNotCurrent(int current, int center) {
        for (int i = 0; i < ctab[center].length; i++) {
            if (ctab[center][i] != current) {
                if (visited.get(ctab[center][i])) {
                    return ctab[center][i];
                }
            }
        }
        return -1;
    }


    private int visitedButNotCurrent(int current1, int current2, int center) {
        for (int i = 0; i < ctab[center].length; i++) {
            if (ctab[center][i] != current1 && ctab[center][i] != current2) {
                if (visited.get(ctab[center][i])) {
                    return ctab[center][i];
                }
            }
        }
        return -1;
    }

    // joins fragments by temporary bonds between their closest atoms
    private Molecule connectFragments(Molecule mol, double[][] crds) {
        if (mol.getFragCount() <= 1) {
            return mol;
        }

        Molecule ret = mol.cloneMolecule();
        // Each pass bonds the closest pair of atoms in different fragments, repeating until one
        // fragment remains; three fragments take two passes.
        while (ret.getFragCount() > 1) {
            int imin = -1;
            int jmin = -1;
            double dmin = 0;

            int[] frags = ret.getFragIds();
            for (int i = 0; i < ret.getAtomCount() - 1; i++) {
                for (int j = i + 1; j < ret.getAtomCount(); j++) {
                    if (frags[i] != frags[j]) {
                        double d = MolGeom.getLength(crds[i], crds[j]);
                        // imin == -1 marks the first candidate, so the initial dmin of 0 is never
                        // used for comparison.
                        if (imin == -1 || dmin > d) {
                            imin = i;
                            jmin = j;
                            dmin = d;
                        }
                    }
                }
            }
            MolBond mb = new MolBond(ret.getAtom(imin), ret.getAtom(jmin));
            // Recorded so that removeAddedBonds can take them out after the geometry is written.
            addedBonds.add(mb);
            ret.add(mb);
        }

        return ret;
    }


    private void removeAddedBonds(Molecule m) {
        for (Iterator<MolBond> o = addedBonds.iterator(); o.hasNext();) {
            MolBond molBond = o.next();
            m.removeBond(molBond);
        }

    }

    public Object convert(Molecule mol) throws MolExportException {

        // Resets state shared with add and the helpers so each call starts fresh.
        visited = new BitSet();
        atomSeqInGjf = 0;
        bondSeq = 1;
        angleSeq = 1;
        dihSeq = 1;
        addedBonds = new ArrayList<MolBond>();

        c = MolGeom.getCoordniates(mol);

        // Without one connected molecule, atoms outside atom 0's fragment would never be reached
        // by add.
        Molecule oneFrag = connectFragments(mol, c);
        ctab = oneFrag.getCtab();
        mol2gjfPositions = new int[oneFrag.getAtomCount()];

        vars.clear();
        stringBuffer.setLength(0);
        stringBuffer.append(GAUSSIAN_COMMAND);
        stringBuffer.append("\n");


        stringBuffer.append("Gaussian Z matrix generated by Marvin ");
        boolean sel = false;
        // Selected atoms are listed by 1-based molecule index on the title line.
        for (int idx = 0; idx < oneFrag.getAtomCount(); idx++) {
            MolAtom a = oneFrag.getAtom(idx);
            if (a.isSelected()) {
                if (!sel) {
                    stringBuffer.append("selected atoms: ");
                    sel = true;
                }
                stringBuffer.append(idx + 1).append(" ");
            }
        }
        stringBuffer.append("\n");
        stringBuffer.append("\n");
        // Charge line: the total charge, then a multiplicity that is written as 1 in every case.
        stringBuffer.append(charge(oneFrag));
        stringBuffer.append(" 1\n");


        if (oneFrag.getAtomCount() > 0) {
            stringBuffer.append(beldetia.struc.PeriodicSystem.getSymbol(oneFrag.getAtom(0).getAtno())).append("\n");
            visited.set(0, true);
            atomSeqInGjf++;
            mol2gjfPositions[0] = atomSeqInGjf;
            if (oneFrag.getAtomCount() > 1) {


                try {
                    add(0, oneFrag);
                    // The temporary bonds come out after the geometry is written and ctab is
                    // rebuilt, so the connectivity section lists only the molecule's own bonds.
                    removeAddedBonds(oneFrag);
                    ctab = oneFrag.getCtab();

                } catch (MolGeom.LinearBondAngleException li) {
                    throw new RuntimeException(li);
                }

            }
            stringBuffer.append("\n");

            Collections.sort(vars, new VariableComparator());
            for (Iterator it = vars.iterator(); it.hasNext();) {
                Variable variable = (Variable) it.next();
                stringBuffer.append(variable);
                stringBuffer.append("\n");
            }

            stringBuffer.append("\n");
            // connectivity section
            BitSet wasBond = new BitSet(oneFrag.getBondCount());
            // Inverse of mol2gjfPositions, from Z-matrix line to atom index; slot 0 is unused, so
            // the loop below starts at 1.
            int[] inverted = new int[mol2gjfPositions.length + 1];
            for (int i = 0; i < mol2gjfPositions.length; i++) {
                inverted[mol2gjfPositions[i]] = i;
            }


            for (int i = 1; i < inverted.length; i++) {
                stringBuffer.append(i);
                stringBuffer.append(" ");
                int m = inverted[i];
                for (int j = 0; j < ctab[m].length; j++) {

                    int k = ctab[m][j];

                    int bi = oneFrag.getBondTable().getBondIndex(m, k);
                    if (!wasBond.get(bi)) {
                        stringBuffer.append(mol2gjfPositions[k]);
                        stringBuffer.append(" ");

                        MolBond mb = oneFrag.getBond(bi);
                        // Double, triple and aromatic bonds map to 2.0, 3.0 and 1.5; any other
                        // type is written as 1.0.
                        String bondType = "1.0";
                        if (mb.getType() == MolBond.DOUBLE) {
                            bondType = "2.0";
                        }
                        if (mb.getType() == MolBond.TRIPLE) {
                            bondType = "3.0";
                        }
                        if (mb.getType() == MolBond.AROMATIC) {
                            bondType = "1.5";
                        }
                        stringBuffer.append(bondType);
                        stringBuffer.append(" ");
                        wasBond.set(bi, true);
                    }

                }


                stringBuffer.append("\n");
            }


        }

        return stringBuffer.toString();
    }

    private int getFirstNonVisitedAtom() {
        for (int i = 0; i < visited.size(); i++) {
            if (!visited.get(i)) {
                return i;

            }
        }
        return -1;
    }
}
