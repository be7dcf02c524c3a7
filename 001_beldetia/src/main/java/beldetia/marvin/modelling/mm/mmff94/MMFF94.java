/*
 * Builds MMFF94 force-field terms for one molecule or a list of molecules, then sums their energy
 * and Cartesian gradient for a gradient optimizer. init wraps each Molecule in an MMFFMolecule
 * whose terms come from getAllComponents, which walks the internal coordinates, looks up parameter
 * tables and appends the charge and van der Waals terms. calc recomputes energy and gradient only
 * after setVariables, setCrd or copyCoordinatesFrom marks the coordinates changed, and every
 * energy or gradient getter calls it first. calcMol is the current molecule; optimizeAll and
 * getMolecules(true) reassign it as they iterate. The parameter table and the enabled-component
 * BitSet are static and shared by all instances, and each constructor sets both.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

public class MMFF94 implements ForceField {
	public static final int BOND_STRETCHING = 0;
	public static final int ANGLE_BENDING = 1;
	public static final int STRETCH_BENDING = 2;
	public static final int OUT_OF_PLANE = 3;
	public static final int TORSION = 4;
	public static final int COULOMB = 5;
	public static final int VAN_DER_WAALS = 6;
	/**
	 * Multiplies energy and gradient only in getFunctionValue and getFunctionGradient; getEnergy
	 * and getForceFieldGradient stay unscaled.
	 */
	private double SCALE_FOR_OPTIMIZER = 0.0015936001019904065;
	/**
	 * Passed to GradientOptimization on each optimize call, so changing it affects later runs
	 * only.
	 */
	private double gradientRMSLimit = 0.0001;
	/**
	 * Static, and assigned in the constructor, so getAllComponents works only after at least one
	 * MMFF94 has been constructed.
	 */
	private static Parameters MMFF94_PARAMETERS;

	/**
	 * Fills only the molecules list, not calcMol. It returns false at the first molecule that
	 * fails, and the molecules converted before it stay in the list.
	 */
	public boolean init(Molecule mol[]) {
		molecules = new Vector<>();
		for (int i = 0; i < mol.length; i++) {
			try {
				molecules.add(createMMFFMolecule(mol[i]));
			} catch (MMFF94Exception e) {
				return false;
			}
		}
		return true;

	}

	/**
	 * Sets calcMol and leaves molecules untouched, so with molecules still null optimizeAll and
	 * getMolecules act on this single molecule.
	 */
	public boolean init(Molecule mol) {
		try {
			calcMol = createMMFFMolecule(mol);
		} catch (MMFF94Exception e) {

			return false;
		}

		return true;
	}

	private MMFFMolecule createMMFFMolecule(Molecule molecule) throws MMFF94Exception {
		MMFFMolecule mmffMol = new MMFFMolecule(molecule);
		// Components must be set before setUsedComponents, because that call filters allComponents
		// by the enabled BitSet as it stands now; later enable or disable calls do not change this
		// molecule's used terms.
		mmffMol.setAllComponents(getAllComponents(mmffMol));
		mmffMol.setUsedComponents();
		if (mmffMol.isDummy()) {
			System.err.println("Warning!!! Dummy parameters!");
		}
		return mmffMol;
	}

	public static void enableAllEnergyComp() {
		// Sets bits 0 to 6, one for each of the seven component constants above.
		enabledEnergyComponent.set(0, 7);
	}

	public static BitSet getEnabledComponent() {
		// Returns the shared BitSet itself, so changing it changes the state seen by every
		// instance.
		return enabledEnergyComponent;
	}

	public static boolean isEnabled(int component) {
		return enabledEnergyComponent.get(component);
	}

	public static void enable(int component) {
		enabledEnergyComponent.set(component, true);
	}

	public static void disable(int component) {
		enabledEnergyComponent.set(component, false);
	}

	public void disableEnergyComponent(BitSet whatToCalc) {
		throw new UnsupportedOperationException("Not supported!");
	}

	private Vector<MMFFComponent> getAllComponents(MMFFMolecule calcMol) throws MMFF94Exception {

		Vector<MMFFComponent> allComponents = new Vector<>();
		allComponents.clear();
		// The array is fetched once, so the loop keeps going over it while unmatched coordinates
		// are removed from the system.
		InternalCoordinate[] intCoords = calcMol.getIntCoordSystem().getInternalCoordinates();
		for (int i = 0; i < intCoords.length; i++) {
			int[] atomIndeces = intCoords[i].getAtomIndeces();
			int at;
			switch (intCoords[i].getType()) {
				// Bond lookups have no fallback: a missing parameter aborts the whole molecule
				// with an exception.
				case 1:
					if (MMFF94_PARAMETERS.getBondHashMap().getParams(atomIndeces, calcMol) != null) {
						allComponents.add(MMFF94_PARAMETERS.getBondHashMap().getParams(atomIndeces, calcMol)
								.getComponent(intCoords[i], calcMol));
					} else {
						throw new MMFF94Exception("This bond parameter is not specified! Indeces: " + atomIndeces[0] + " " + atomIndeces[1]);
					}
					break;

				case 2:
					at = Tools.getAngleType(atomIndeces, calcMol);
					allComponents.add(MMFF94_PARAMETERS.getAngleHashMap().getParams(at, atomIndeces, calcMol).
							getComponent(intCoords[i], calcMol));
					break;

				// A torsion with no parameters is dropped from the coordinate system instead of
				// failing the molecule.
				case 3:
					int torsType = Tools.getTorsionType(atomIndeces, calcMol);
					if (MMFF94_PARAMETERS.getTorsionHashMap().getParams(torsType, atomIndeces, calcMol) == null) {
						calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
					} else {
						allComponents.add(MMFF94_PARAMETERS.getTorsionHashMap().getParams(torsType, atomIndeces, calcMol).
								getComponent(intCoords[i], calcMol));
					}
					break;

				case 4:
					if (MMFF94_PARAMETERS.getOutOfPlanHashMap().getParams(atomIndeces, calcMol) != null) {
						allComponents.add(MMFF94_PARAMETERS.getOutOfPlanHashMap().
								getParams(atomIndeces, calcMol).getComponent(intCoords[i], calcMol));
					} else {
						// Second try keys the out-of-plane lookup only on the type of the atom at
						// index 1, with zeros for the others; if that also fails, the coordinate
						// is removed.
						if (MMFF94_PARAMETERS.getOutOfPlanHashMap().
								getParams(0, Tools.getAtomType(atomIndeces[1], calcMol), 0, 0) != null) {
							allComponents.add(MMFF94_PARAMETERS.getOutOfPlanHashMap().
									getParams(0, Tools.getAtomType(atomIndeces[1], calcMol),
											0, 0).getComponent(intCoords[i], calcMol));
						} else {
							calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
						}
					}
					break;

				case 6:
					at = Tools.getAngleType(atomIndeces, calcMol);
					allComponents.add(MMFF94_PARAMETERS.getAngleHashMap().getParams(at, atomIndeces, calcMol).
							getComponent(intCoords[i], calcMol));
					break;

				// Any other coordinate type gets no term and is removed from the coordinate
				// system.
				default:
					calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
			}
		}
		// Re-read after the loop, so the stretch-bend terms see the type-2 coordinates that
		// survived the removals above.
		InternalCoordinate[] ic = calcMol.getIntCoordSystem().getInternalsForType(2);
		for (int i = 0; i < ic.length; i++) {

			// The parameter check comes before the ring exclusion, so a missing stretch-bend
			// parameter throws even for an angle that would then be skipped.
			if (MMFF94_PARAMETERS.getStretchBendHashMap().getParams(ic[i].getAtomIndeces(), calcMol) == null) {
				throw new MMFF94Exception("A stretch bend parameter is not specified!");
			}
			// No stretch-bend term for angles in three-membered rings of four-connected carbons
			int[] ai = ic[i].getAtomIndeces();
			int[][] ctab = calcMol.getMolecule().getCtab();
			// Skipped only if the angle's ring has size 3, all three atoms have atomic number 6,
			// and each has four entries in the connection table.
			if (Tools.getRing(ai, calcMol).length == 3 && calcMol.getMolecule().getAtom(ai[0]).getAtno() == 6 && calcMol.getMolecule().getAtom(ai[1]).getAtno() == 6 && calcMol.getMolecule().getAtom(ai[2]).getAtno() == 6 && ctab[ai[0]].length == 4 && ctab[ai[1]].length == 4 && ctab[ai[2]].length == 4) {
				continue;
			}

			int sbt = Tools.getStretchBendType(ic[i].getAtomIndeces(), calcMol);
			allComponents.add(MMFF94_PARAMETERS.getStretchBendHashMap().
					getParams(sbt, ic[i].getAtomIndeces(), calcMol).getComponent(ic[i], calcMol));
		}

		// Charges and van der Waals are each added once as whole-molecule terms, after all
		// internal-coordinate terms.
		allComponents.add(calcMol.getCharges());
		allComponents.add(calcMol.getVanDerWaals());

		return allComponents;
	}

	/**
	 * Energy and gradient are rebuilt from zero by summing every used component. If U.isDoubleOK
	 * rejects the total or any gradient entry, the energy and the whole gradient become NaN.
	 * Clearing the flag lets repeated getter calls reuse the result until the coordinates change.
	 */
	protected void calc() {
		if (calcMol.isCrdChanged()) {
			calcMol.E = 0.0;

			for (int i = 0; i < calcMol.grad.length; i++) {
				calcMol.grad[i] = 0.0;
			}
			for (int i = 0; i < calcMol.getUsedComponents().size(); i++) {
				MMFFComponent comp = calcMol.getUsedComponents().get(i);

				calcMol.E += comp.getEnergy();

				comp.addGradient(calcMol.grad);
			}
			if (!U.isDoubleOK(calcMol.E) || !U.isDoubleOK(calcMol.grad)) {
				calcMol.E = Double.NaN;
				for (int i = 0; i < calcMol.grad.length; i++) {
					calcMol.grad[i] = Double.NaN;
				}
			}

			calcMol.setCrdChanged(false);
		}
	}

	public boolean optimize() throws GradientOptimization.GradientOptimizationException {

		// An empty molecule counts as converged without starting an optimizer.
		if (!calcMol.getMolecule().isEmpty()) {
			GradientOptimization g = new GradientOptimization(this);
			g.setGradientRMSLimit(gradientRMSLimit);
			return g.run();
		} else {
			return true;
		}
	}
	/**
	 * Runs every molecule even after a failure and returns true only if all converged; calcMol is
	 * left on the last molecule.
	 */
	public boolean optimizeAll() throws GradientOptimization.GradientOptimizationException{
		if (molecules == null) {
			return optimize();
		}
		boolean convAll = true;
		for (MMFFMolecule calcMol2 : molecules) {
			this.calcMol = calcMol2;
			if (!optimize()) {
				convAll = false;
			}
		}

		return convAll;
	}


	public double getEnergy() {
		calc();
		return calcMol.E;
	}


	/**
	 * Returns the cached array itself, unscaled, so a caller that writes into it changes the
	 * stored gradient.
	 */
	public double[] getForceFieldGradient() {
		calc();
		return calcMol.grad;
	}

	public Molecule getMoleculeWithLastUsedCoordinates() {
		// Copies x, y, z per atom from the flat coordinate array; atom i reads entries 3i to 3i+2.
		// The Molecule written to and returned is the clone held by the MMFFMolecule.
		double[] crd = calcMol.getIntCoordSystem().getCartesianCoordinates();

		int j = 0;
		Molecule m = calcMol.getMolecule();
		for (int i = 0; i < m.getAtomCount(); i++) {
			m.getAtom(i).setX(crd[j++]);
			m.getAtom(i).setY(crd[j++]);
			m.getAtom(i).setZ(crd[j++]);
		}
		return m;
	}

	/**
	 * With molecules null the flag is ignored and the single current molecule gets its last
	 * coordinates. With false, the stored molecules are returned without writing coordinates back.
	 */
	public Molecule[] getMolecules(boolean withLastUsedCoordinates) {
		if (molecules == null) {
			return new Molecule[]{getMoleculeWithLastUsedCoordinates()};
		}
		Molecule[] ret = new Molecule[molecules.size()];
		if (withLastUsedCoordinates) {
			for (int i = 0; i < ret.length; i++) {
				calcMol = molecules.get(i);
				ret[i] = getMoleculeWithLastUsedCoordinates();
			}
		} else {
			for (int i = 0; i < ret.length; i++) {
				ret[i] = molecules.get(i).getMolecule();
			}
		}
		return ret;
	}

	/**
	 * Filters allComponents, so terms excluded by the enabled set are still returned.
	 */
	public Vector<MMFFComponent> getMMFFComponents(int type) {
		return calcMol.getMMFFComponents(type);
	}

	public MMFFMolecule getMMFFMolecule() {
		return calcMol;
	}

	private Vector<MMFFMolecule> molecules = null;
	private MMFFMolecule calcMol;
	private static BitSet enabledEnergyComponent = new BitSet();
	private SimpleCanceller canceller = null;

	private boolean forceFieldCorrupted = false;

	/**
	 * Each construction re-enables all seven components in the shared BitSet, which undoes any
	 * earlier disable for every instance.
	 */
	public MMFF94() {
		MMFF94_PARAMETERS = Parameters.getMMFFParameters();
		enableAllEnergyComp();
	}

	public double[] getNumericDerivates() {
		return null;
	}

	public double getScaleForOptimizer() {
		return SCALE_FOR_OPTIMIZER;
	}

	public boolean isInit() {
		System.err.println("Not supported!!");
		return false;
	}

	public void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit) {
		throw new UnsupportedOperationException("Not supported!");
	}

	public void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit) {
		throw new UnsupportedOperationException("Not supported!");
	}

	public double getEqulibriumBondLength(int atom1, int atom2) {
		double l = calcMol.getEqBondLength(atom1, atom2);
		System.err.println("INFO - getEqulibriumBondLength: " + atom1 + " " + atom2 + " - " + l);
		return l;
	}

	public boolean isForceFieldCorrupted() {
		return forceFieldCorrupted;
	}

	public void clearForceFieldCorrupted() {
		throw new UnsupportedOperationException("Not supported!");
	}

	public void setCanceller(SimpleCanceller canceller) {
		this.canceller = canceller;
	}

	/**
	 * With no canceller set, the run is never reported as cancelled.
	 */
	public boolean isCancelled() {
		if (canceller == null) {
			return false;
		}
		return canceller.isCancelled();
	}

	public void copyCoordinatesFrom(double[] coordinates) {
		// Marking the change first makes the next energy or gradient request recompute from the
		// copied values.
		calcMol.setCrdChanged(true);
		MolGeom.arrayCopy(coordinates, calcMol.getCoordinates());
	}

	public void setCrd(double[] crd) {
		calcMol.getIntCoordSystem().setCartesianCoordinates(crd);
		calcMol.setCrdChanged(true);
	}

	public void setScaleForOptimizer(double scale) {
		this.SCALE_FOR_OPTIMIZER = scale;
	}

	public void setGradientRMSLimit(double gradientRMSLimit) {
		this.gradientRMSLimit = gradientRMSLimit;
	}

	public double[] getFunctionGradient() {
		calc();
		// The gradient is scaled entry by entry; an entry of 2.0 with scale s becomes 2.0·s, which
		// matches getFunctionValue scaling the energy by the same s.
		return JLinAlg.VectScale(calcMol.grad, SCALE_FOR_OPTIMIZER);
	}

	public double getFunctionValue() {
		calc();
		return calcMol.E * SCALE_FOR_OPTIMIZER;
	}

	public double[] getVariables() {
		return calcMol.getCoordinates();
	}

	public void print() {
	}

	public void print(String comment) {
	}

	public boolean setVariables(double[] variables) {
		calcMol.getIntCoordSystem().setCartesianCoordinates(variables);
		calcMol.setCrdChanged(true);
		return true;
	}
	
	/**
	 * Electrostatic plus van der Waals energy for a single atom pair, taken from the current
	 * molecule.
	 */
	public double getLongRange_E(int atom1,int atom2){
		return calcMol.getElectr_E(atom1, atom2)+calcMol.getVDW_E(atom1, atom2);
	}
	
	public double getLongRange_dE(int atom1,int atom2){
		return calcMol.getElectr_dE(atom1, atom2)+calcMol.getVDW_dE(atom1, atom2);
	}
}
