/*
 * Builds a B matrix whose rows are internal coordinates and whose columns are the 3N Cartesian
 * components, then projects velocities onto its row space. The coordinate system icsp is shared
 * state: the first calculateBondLengthB call creates and fills it, either from getCoolInternals or
 * from bond lengths plus ring-filtered angles, and later calls only refresh its Cartesians and
 * rebuild rows from it. projectVelocities either solves through the equation sequence solver or
 * multiplies by a pseudo-inverse projector, recording the rank either way. The chkCoordinates
 * helpers print when stored Cartesians drift from the given ones.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Projection of velocities into internal coordinate B matrix subspace.
 * 
 */
public class InternalCoordinateProjection {

	private Molecule mol = null;

	private BMatrix bmat = null;

	/**
	 * Union of all atoms in the smallest set of smallest rings; used to filter bond angles.
	 */
	private BitSet ringAtoms = new BitSet();

	/**
	 * Selects the solver route in projectVelocities over the pseudo-inverse route; nothing in this
	 * class changes it.
	 */
	private boolean useSolver = true;

	private boolean naturals = true;

	private EquationSequenceSolver eSS = null;


	/**
	 * Rank of the last projection, from the solver's coefficient rank or from the rediagonalized
	 * B.
	 */
	private int projectionRank = 0;

	private JLinAlg.Matrix inverse = null;

	/**
	 * Coordinate system reused across calls; null until the first calculateBondLengthB call
	 * creates it.
	 */
	private InternalCoordinateSystem icsp = null;

	int[][] connectionTab;

	private MonitorI numericMonitor = null;

	private Monitor analyticMonitor = null;

	/**
	 * Ring membership is computed once here, so it reflects the molecule's rings at construction
	 * time.
	 */
	InternalCoordinateProjection(Molecule mol) {
		this.mol = mol;
		int[][] sSSR = mol.getSSSR();
		for (int i = 0; i < sSSR.length; i++) {
			for (int j = 0; j < sSSR[i].length; j++) {
				ringAtoms.set(sSSR[i][j]);
			}
		}
		if (useSolver)
			eSS = new EquationSequenceSolver();
	}

	/**
	 * Evaluates the internal 'Cartesian' matrix B on the current geometry.
	 * 
	 * @param coords current Cartesian coordinates
	 * @return the B matrix on the current geometry
	 */
	public JLinAlg.Matrix calculateBondLengthB(double[] coords) {
		ArrayList bLines = new ArrayList();
		double a[];
		int idx[];
		double bLine[] = null;
		JLinAlg.Matrix matrixB = null;
		// Fast path once icsp exists: refreshed Cartesians, a drift check, then one row per stored
		// coordinate in icsp's order.
		if (icsp != null) {
			icsp.setCartesianCoordinates(coords);
			chkCoordinates(coords, icsp);
			InternalCoordinate[] q = icsp.getInternalCoordinates();

			for (int i = 0; i < q.length; i++) {
				InternalCoordinate.BMatrixLine bl = q[i].getBMatrixLine();
				a = bl.getLineArray();
				idx = bl.getAtomIndeces();
				bLine = new double[mol.getAtomCount() * 3];
				int j = 0;
				int ij = 0;
				// Each line array holds three entries per atom in getAtomIndeces order; atom n
				// maps to columns 3n to 3n+2, e.g. a bond between atoms 2 and 5 fills columns 6-8
				// and 15-17 and leaves the rest zero.
				for (int it = 0; it < idx.length; it++) {
					ij = idx[it] * 3;
					for (int k = 0; k < 3; k++) {
						bLine[ij] = a[j];
						j++;
						ij++;
					}
				}
				bLines.add(bLine);
			}
			matrixB = new JLinAlg.Matrix(bLines.size(), mol.getAtomCount() * 3);
			for (int i = 0; i < bLines.size(); i++) {
				matrixB.setRow(i, (double[]) bLines.get(i), 0);
			}
			return matrixB;

		} else {
			System.err.println("icsp is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			// Created here, the system is filled by one of the branches below, so later calls take
			// the fast path.
			icsp = new InternalCoordinateSystem(mol);
		}

		bLine = new double[mol.getAtomCount() * 3];

		if (naturals) {
			icsp.setInternalCoordinates(InternalCoordinateSystem.getCoolInternals(mol));
			InternalCoordinate.BMatrixLine bMat[] = icsp.getBMatrix();
			matrixB = new JLinAlg.Matrix(bMat.length, mol.getAtomCount() * 3);

			for (int i = 0; i < bMat.length; i++) {
				idx = bMat[i].getAtomIndeces();
				double[] val = bMat[i].getLineArray();

				// bLine is reused for every row, so it is cleared to drop the previous
				// coordinate's entries before scattering.
				JLinAlg.VectClear(bLine);

				for (int j = 0; j < idx.length; j++) {
					int iv = j * 3;
					int id = 3 * idx[j];
					JLinAlg.VectCopy(3, val, iv, bLine, id);

				}
				matrixB.setRow(i, bLine, 0);
			}
			return matrixB;
		}

		boolean doAngles = true;
		// A separate full system is generated; only coordinates that reach bLines are also added
		// to icsp, keeping icsp's order equal to the row order.
		InternalCoordinateSystem ics = new InternalCoordinateSystem(mol);
		ics.setBondAngleEnabled(true);
		ics.setDihedralEnabled(true);
		ics.setOutOfPlaneEnabled(true);
		ics.setCosAngleEnabled(true);
		ics.run();

		// type 1: bond lengths
		InternalCoordinate[] bb = ics.getInternalsForType(1);
		mol.getCtab();
		for (int i = 0; i < bb.length; i++) {
			icsp.addInternalCoordinate(bb[i]);
			bLine = new double[mol.getAtomCount() * 3];

			idx = bb[i].getAtomIndeces();
			double[] r = bb[i].getBMatrixLine().getLineArray();
			bLine[idx[0] * 3] = r[0];
			bLine[idx[0] * 3 + 1] = r[1];
			bLine[idx[0] * 3 + 2] = r[2];
			bLine[idx[1] * 3] = r[3];
			bLine[idx[1] * 3 + 1] = r[4];
			bLine[idx[1] * 3 + 2] = r[5];
			bLines.add(bLine);
		}

		if (doAngles) {
			// type 2: bond angles
			InternalCoordinate[] ba = ics.getInternalsForType(2);
			if (ba.length < 2) {
				System.err.println("Too few bond angles...");
			}
			for (int i = 0; i < ba.length; i++) {
				idx = ba[i].getAtomIndeces();
				int idx1 = idx[0] * 3, idx2 = idx[1] * 3, idx3 = idx[2] * 3;
				int iA1 = idx[0], iA2 = idx[1], iA3 = idx[2];
				// skip angles centred on a ring atom whose end atoms are both in or both out of rings
				if (ringAtoms.get(iA2) && (ringAtoms.get(iA1) == ringAtoms.get(iA3))) {
					continue;
				}

				// Angles reaching this point are kept, e.g. a ring-centred angle with one ring and
				// one exocyclic end atom, or any angle centred on a non-ring atom.
				icsp.addInternalCoordinate(ba[i]);
				a = ba[i].getBMatrixLine().getLineArray();
				bLine = new double[mol.getAtomCount() * 3];
				bLine[idx1] = a[0];
				bLine[idx1 + 1] = a[1];
				bLine[idx1 + 2] = a[2];
				bLine[idx2] = a[3];
				bLine[idx2 + 1] = a[4];
				bLine[idx2 + 2] = a[5];
				bLine[idx3] = a[6];
				bLine[idx3 + 1] = a[7];
				bLine[idx3 + 2] = a[8];
				bLines.add(bLine);
			}
			// type 3: dihedrals
			InternalCoordinate[] d = ics.getInternalsForType(3);
			if (!doAngles) {
				for (int i = 0; i < d.length; i++) {
					icsp.addInternalCoordinate(d[i]);
					idx = d[i].getAtomIndeces();
					MolAtom a1 = mol.getAtom(idx[1]), a2 = mol.getAtom(idx[2]);
					if (a1.getBondTo(a2).getType() == MolBond.AROMATIC) {
						a = d[i].getBMatrixLine().getLineArray();
						bLine = new double[mol.getAtomCount() * 3];
						int j = 0;
						int ij = 0;
						for (int it = 0; it < idx.length; it++) {
							ij = idx[it] * 3;
							for (int k = 0; k < 3; k++) {
								bLine[ij] = a[j];
								j++;
								ij++;
							}
						}
						bLines.add(bLine);
					}
				}
			}

		}
		matrixB = new JLinAlg.Matrix(bLines.size(), mol.getAtomCount() * 3);
		for (int i = 0; i < bLines.size(); i++) {
			matrixB.setRow(i, (double[]) bLines.get(i), 0);
		}

		// Bit value 4 of Debug.debuglevel prints B row by row.
		if ((Debug.debuglevel & 4) > 0) {
			Debug.debugstream.println("B matrix:");
			for (int j = 0; j < matrixB.nRows; j++) {
				Debug.debugstream.print(j + ". row ");
				for (int k = 0; k < matrixB.nCols; k++) {
					Debug.debugstream.print(matrixB.getElement(j, k) + ", ");
				}
				Debug.debugstream.println();
			}
		}
		return matrixB;
	}

	/**
	 * Creates projection of velocities into the currently evaluated B
	 * subspace.<br>
	 * By default the projection is obtained with an equation sequence solver;
	 * otherwise the B matrix is rediagonalized and its pseudo-inverse is used
	 * to build the projector.
	 * 
	 * @param matrixB the B matrix
	 * @param velocities
	 * @return projection of velocities into the B subspace
	 */
	public double[] projectVelocities(JLinAlg.Matrix matrixB, double velocities[]) {
		if (useSolver) {
			if (eSS == null) {
				eSS = new EquationSequenceSolver();
				eSS.setAnalyticMonitor(analyticMonitor);
				eSS.setNumericMonitor(numericMonitor);
			}
			// Solves B x = B v, so the returned x has the same internal-coordinate rates B v as
			// the input; non-finite results are only reported on stderr, not replaced.
			double[] ret = eSS.solve(matrixB, JLinAlg.mVMultiply(matrixB, velocities));
			setProjectionRank(eSS.getCoeffRank());

			if (!U.isDoubleOK(ret)) {
				System.err.println("Double NaN error found in equation solver.");
			}
			return ret;
		}

		// Eigenvalue solution...
		double zLimit = 1.0e-6;
		
		// zLimit is the cutoff for both rediagonalization and the pseudo-inverse; P = B+ B then
		// maps velocities into B's row space.
		matrixB.reDiagonalize(zLimit);
		setProjectionRank(matrixB.nRank);
		System.err.println("Projection rank is: " + getProjectionRank());
		JLinAlg.Matrix matrixBinv = matrixB.getInverse(zLimit);

		JLinAlg.Matrix projectorP = JLinAlg.mMMultiply(matrixBinv, matrixB);
		double[] pSpeeds = JLinAlg.mVMultiply(projectorP, velocities);
		double[] pDiag = new double[projectorP.nRows];
		// Symmetry of P is checked entry by entry and mismatches above 1e-6 are only printed;
		// pSpeeds is returned regardless.
		for (int i = 0; i < projectorP.nRows; i++) {
			pDiag[i] = projectorP.getElement(i, i);
			for (int j = 0; j <= i; j++) {
				double vij = projectorP.getElement(i, j);
				double vji = projectorP.getElement(j, i);
				if (Math.abs(vij - vji) > 1e-6) {
					System.err.println("Symmetry error in the projector: " + i + "," + j + " is " + vij + " " + vji);
				}
			}
		}
		return pSpeeds;

	}

	/**
	 * true: cool along the bond lengths and angles of getCoolInternals; false: along the bond
	 * lengths and the angles kept by the ring filter.
	 */
	public void setNaturals(boolean naturals) {
		this.naturals = naturals;
	}

	public int getProjectionRank() {
		return projectionRank;
	}

	private void setProjectionRank(int projectionRank) {
		this.projectionRank = projectionRank;
	}

	public void setNumericMonitor(MonitorI numericMonitor) {
		this.numericMonitor = numericMonitor;
	}

	public MonitorI getNumericMonitor() {
		return numericMonitor;
	}

	public void setAnalyticMonitor(Monitor analyticMonitor) {
		this.analyticMonitor = analyticMonitor;
	}

	public Monitor getAnalyticMonitor() {
		return analyticMonitor;
	}

	/**
	 * Combined coordinates (type 8) are checked through their component internals recursively;
	 * others compare their stored Cartesians with coords via JLinAlg.press and print when it
	 * exceeds 1e-12, without throwing.
	 */
	public static void chkCoordinates(double coords[], InternalCoordinate q) {
		double c[] = null;
		// type 8: combined internal coordinate
		if (q.getType() == 8) {
			Internals.GeneralCombinedInternal bq = (Internals.GeneralCombinedInternal) q;
			InternalCoordinate[] qs = bq.getComponentInternals();
			for (int i = 0; i < qs.length; i++) {
				chkCoordinates(coords, qs[i]);
			}
			return;
		}
		c = q.getCartesianCoordinates();
		double s2 = JLinAlg.press(coords, c);
		if (s2 > 1.0e-12)
			System.err.println("Cartesians does not match for coordinate " + "(" + s2 + ") " + q.toString());
	}

	/**
	 * Runs the single-coordinate check over every coordinate of the system.
	 */
	public static void chkCoordinates(double coords[], InternalCoordinateSystem qs) {
		InternalCoordinate q[] = qs.getInternalCoordinates();
		for (int i = 0; i < q.length; i++) {
			chkCoordinates(coords, q[i]);
		}
	}
}
